package com.garbenia.verbox.core.db.uicollection;

/**
 * A messenger that visitors can write from instead of a website (its key, e.g. "telegram").
 */
public class Messenger
{
    public String key;

    public Messenger(String key)
    {
        this.key = key;
    }
}
