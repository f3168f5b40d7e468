package com.garbenia.verbox.core;

import com.garbenia.verbox.G;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleDateFormat with the patterns the app uses.
 */
public class MySimpleDateFormat extends SimpleDateFormat
{
    /**
     * Clock time, e.g. 14:05:09.
     */
    public static final String patternTime = "HH:mm:ss";
    /**
     * The server's date format for dtFrom, e.g. 2024-03-01 14:05:09.
     */
    public static final String patternDateTime = "yyyy-MM-dd HH:mm:ss";

    public MySimpleDateFormat()
    {
        this(patternDateTime);
    }

    public MySimpleDateFormat(String pattern)
    {
        super(pattern, Locale.US);
    }

    public String Format(long ms, String pattern)
    {
        applyPattern(pattern);
        return format(new Date(ms));
    }

    /**
     * serverTime shifts a local time by the difference to the server's clock.
     */
    public String Format(long ms, boolean serverTime)
    {
        return format(new Date(serverTime ? ms + G.timeDiff : ms));
    }
}
