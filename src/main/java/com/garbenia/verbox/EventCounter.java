/*
 * Add counts events in memory under a shared lock, and Save adds those counts to the totals
 * already stored and starts again from zero, so the stored totals grow across saves.
 */
package com.garbenia.verbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts named events of the push connection; Save adds the counts to the "events" preferences.
 */
public class EventCounter
{
    private static final Map<String, Integer> counts = new HashMap<>();

    public static void Add(String event)
    {
        synchronized (counts)
        {
            Integer n = counts.get(event);
            counts.put(event, n == null ? 1 : n + 1);
        }
    }

    public static void Save()
    {
        // Without a context the counts stay in memory for a later Save.
        if (App.applicationContext == null)
            return;

        SharedPreferences prefs = App.applicationContext.getSharedPreferences("events", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        synchronized (counts)
        {
            for (Map.Entry<String, Integer> e : counts.entrySet())
                editor.putInt(e.getKey(), prefs.getInt(e.getKey(), 0) + e.getValue());
            // Cleared under the same lock as the reads, so an Add racing with Save lands either in
            // this batch or the next.
            counts.clear();
        }
        editor.apply();
    }
}
