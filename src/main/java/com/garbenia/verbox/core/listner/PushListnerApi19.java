package com.garbenia.verbox.core.listner;

import com.garbenia.verbox.core.service.PushService;

import java.util.List;

/**
 * The push connection over nv-websocket's websocket.
 */
class PushListnerApi19
{
    static String instanceHash = "";

    static boolean IsInit()
    {
        throw new UnsupportedOperationException("gap");
    }

    static void Start(PushService.Listener listener)
    {
        throw new UnsupportedOperationException("gap");
    }

    static void Reconnect(PushService.Listener listener)
    {
        throw new UnsupportedOperationException("gap");
    }

    static void Pause()
    {
        throw new UnsupportedOperationException("gap");
    }

    static void Stop()
    {
        throw new UnsupportedOperationException("gap");
    }

    static boolean isConnected()
    {
        throw new UnsupportedOperationException("gap");
    }

    static int Status()
    {
        throw new UnsupportedOperationException("gap");
    }

    static List<String> GetStat()
    {
        throw new UnsupportedOperationException("gap");
    }
}
