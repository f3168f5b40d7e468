package com.garbenia.verbox.core;

/**
 * Sends the operator's queued messages.
 */
public class MessagesSender
{
    public static void Start()
    {
        throw new UnsupportedOperationException("gap");
    }
}
