package com.garbenia.verbox.core.notif;

import com.garbenia.verbox.core.MyJSONObject;

/**
 * Turns the events that arrive through the push socket into notifications.
 */
public class NotifDump
{
    public String notifTag = "";

    public void Main(MyJSONObject pushText)
    {
        throw new UnsupportedOperationException("gap");
    }
}
