package com.garbenia.verbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garbenia.verbox.core.service.PushService;

/**
 * Starts the push service again: on the alarm of the push connection and on the
 * com.garbenia.verbox.start broadcast that PushService sends when it is destroyed.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        PushService.Start();
    }
}
