package com.garbenia.verbox.icons;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

/**
 * Iconify font registered next to the light one. The app uses none of its icons, so it
 * declares none.
 */
public class FontAwesome5BrandsModule implements IconFontDescriptor
{
    @Override
    public String ttfFileName()
    {
        return "fonts/fa-brands-400.ttf";
    }

    @Override
    public Icon[] characters()
    {
        return new Icon[0];
    }
}
