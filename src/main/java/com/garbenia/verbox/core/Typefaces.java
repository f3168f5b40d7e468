/*
 * Holds a process-wide map from asset path to typeface; the map is also its own lock, and reset
 * empties it.
 */
package com.garbenia.verbox.core;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of loaded typefaces by asset path.
 */
public class Typefaces
{
    private static final Map<String, Typeface> cache = new HashMap<>();

    public static void reset()
    {
        synchronized (cache)
        {
            cache.clear();
        }
    }
}
