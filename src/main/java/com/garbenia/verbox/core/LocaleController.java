package com.garbenia.verbox.core;

import com.garbenia.verbox.App;

public class LocaleController
{
    /**
     * The string resource; the key stands in only before the application exists.
     */
    public static String getString(String key, int resId)
    {
        if (App.applicationContext == null)
            return key;
        return App.applicationContext.getString(resId);
    }
}
