package com.garbenia.verbox.main.struct;

import com.garbenia.verbox.core.MyJSONObject;

/**
 * What is saved per operator between sessions.
 */
public class StructPrefFields
{
    /**
     * Collapsed groups of the last-chats and all-visitors lists, site id to state.
     */
    public MyJSONObject jsonGCULast = null;
    public MyJSONObject jsonGCUAll = null;
    public int operStatus = 1;
    /**
     * When the app last stopped, epoch ms as a string.
     */
    public String stopTime = "";
}
