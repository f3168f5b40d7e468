package com.garbenia.verbox.icons;

import com.joanzapata.iconify.Icon;

/**
 * Icons of {@link FontAwesome5LightModule}. The key is the constant name with '_' replaced by
 * '-', e.g. fa_light_reply is "{fa-light-reply}" in text. Each character is a glyph that the
 * bundled font (assets/fonts/fa-light-300.ttf, a copy of DejaVu Sans) really has.
 */
public enum FontAwesome5LightIcons implements Icon
{
    fa_light_reply('\u21a9'),           // leftwards arrow with hook
    fa_light_angle_down('\u25be'),      // small down triangle
    fa_light_angle_right('\u25b8'),     // small right triangle
    fa_light_sign_in('\u21e5'),         // rightwards arrow to bar
    fa_light_eye('\u25c9'),             // fisheye
    fa_light_clock_o('\u25f7'),         // circle with upper right quadrant
    fa_light_map_marker('\u26b2'),      // neuter sign, a pin
    fa_light_question_circle('?'),      // question mark
    fa_light_comment_dots('\u2709'),    // envelope
    fa_light_ellipsis_v('\u22ee');      // vertical ellipsis

    private final char character;

    FontAwesome5LightIcons(char character)
    {
        this.character = character;
    }

    @Override
    public String key()
    {
        return name().replace('_', '-');
    }

    @Override
    public char character()
    {
        return character;
    }
}
