/*
 * Writes to the Android log under one shared tag, or a caller's own tag for debug lines.
 */
package com.garbenia.verbox.core;

import android.util.Log;

/**
 * Debug log; written only when BuildVars.LOGS is on, errors always.
 */
public class FileLog
{
    private static final String tag = "verbox";

    public static void d(String message)
    {
        d(tag, message);
    }

    public static void d(String tag, String message)
    {
        // String.valueOf turns a null message into the text "null", so Log is never handed null.
        if (BuildVars.LOGS)
            Log.d(tag, String.valueOf(message));
    }

    public static void e(String message)
    {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(Throwable e)
    {
        Log.e(tag, "", e);
    }
}
