package com.garbenia.verbox.core.listner;

import com.garbenia.verbox.core.service.PushService;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * The push connection over OkHttp's websocket: one PushListnerCore at a time, for the service
 * listener that started it, to which its socket's events go.
 */
class PushListner
{
    static String instanceHash = "";
    private static PushListnerCore core = null;
    private static PushService.Listener owner = null;

    private static class Events extends WebSocketListener
    {
        private PushListnerCore core;

        @Override
        public void onOpen(WebSocket webSocket, Response response)
        {
            core.eventOnOpen();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text)
        {
            core.eventOnMessage(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason)
        {
            // Answers the server's close, so that onClosed follows.
            webSocket.close(1000, null);
            core.eventOnClosing();
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason)
        {
            core.eventOnClosed(code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response)
        {
            core.eventOnFailure(t.toString());
        }
    }

    static boolean IsInit()
    {
        return core != null;
    }

    static void Start(PushService.Listener listener)
    {
        core(listener).init();
    }

    static void Reconnect(PushService.Listener listener)
    {
        core(listener).init(1);
    }

    /**
     * Closes the socket; the core stays for the next Start.
     */
    static void Pause()
    {
        if (core != null)
            core.init(2);
    }

    static void Stop()
    {
        if (core != null)
            core.release();
        core = null;
        owner = null;
        instanceHash = "";
    }

    static boolean isConnected()
    {
        return core != null && core.isConnected;
    }

    static int Status()
    {
        return core == null ? 2 : core.status();
    }

    static List<String> GetStat()
    {
        return core == null ? new ArrayList<>() : core.getStatistic();
    }

    /**
     * A service started anew brings another listener: its core replaces the old one.
     */
    private static PushListnerCore core(PushService.Listener listener)
    {
        if (core == null || owner != listener)
        {
            Stop();
            Events events = new Events();
            core = events.core = new PushListnerCore(listener, events, null);
            owner = listener;
            instanceHash = core.hash;
        }
        return core;
    }
}
