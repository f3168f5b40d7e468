package com.garbenia.verbox.core;

/**
 * Joins strings; the instance form reuses one builder.
 */
public class StrGen
{
    private final StringBuilder sb = new StringBuilder();

    public static String G(String... parts)
    {
        return new StrGen().g(parts);
    }

    public String g(String... parts)
    {
        sb.setLength(0);
        for (String s : parts)
            sb.append(s);
        return sb.toString();
    }
}
