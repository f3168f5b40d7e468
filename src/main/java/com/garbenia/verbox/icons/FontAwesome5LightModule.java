package com.garbenia.verbox.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify font with the "fa-light-*" icons the app uses.
 */
public class FontAwesome5LightModule implements IconFontDescriptor
{
    @Override
    public String ttfFileName()
    {
        return "fonts/fa-light-300.ttf";
    }

    @Override
    public Icon[] characters()
    {
        return FontAwesome5LightIcons.values();
    }
}
