package com.garbenia.verbox.core.listner;

import com.garbenia.verbox.core.service.PushService;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The push connection over nv-websocket's websocket: one PushListnerCore at a time, for the
 * service listener that started it, to which its socket's events go.
 */
class PushListnerApi19
{
    static String instanceHash = "";
    private static PushListnerCore core = null;
    private static PushService.Listener owner = null;

    private static class Events extends WebSocketAdapter
    {
        private PushListnerCore core;

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers)
        {
            core.eventOnOpen();
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text)
        {
            core.eventOnMessage(text);
        }

        /**
         * A failed connect ends in CLOSED too.
         */
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState)
        {
            if (newState == WebSocketState.CLOSING)
                core.eventOnClosing();
            else if (newState == WebSocketState.CLOSED)
                core.eventOnClosed(0, "closed");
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
            core = events.core = new PushListnerCore(listener, null, events);
            owner = listener;
            instanceHash = core.hash;
        }
        return core;
    }
}
