/*
 * Holds one WebSocket, either from OkHttp or from the com.neovisionaries client, chosen in
 * clientInit by BuildVars.USE_NEW_WEBSOCKET, and gives PushListnerCore one interface to open, send
 * to, cancel and drop it. Socket callbacks go to the listener objects passed to the constructor.
 */
package com.garbenia.verbox.core.listner;

import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketState;
import com.garbenia.verbox.App;
import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.main.struct.StructAuthData;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

class WebSocketWrapper {

    private WebSocket webSocketClient;
    private WebSocketListener listener;
    private OkHttpClient client;

    private com.neovisionaries.ws.client.WebSocket webSocketClientApi19;
    private com.neovisionaries.ws.client.WebSocketListener listenerApi19;

    WebSocketWrapper(WebSocketListener listener, com.neovisionaries.ws.client.WebSocketListener listenerApi19) {
        this.listener = listener;
        this.listenerApi19 = listenerApi19;
    }

    boolean isInitClient() {
        // && binds tighter than ||, so this is true when both OkHttp objects exist or when the
        // legacy socket exists.
        return client != null && webSocketClient != null || webSocketClientApi19 != null;
    }

    void clientCancel() {
        if (webSocketClient != null) {
            webSocketClient.cancel();
        }
        if (webSocketClientApi19 != null) {
            webSocketClientApi19.disconnect();
        }
    }

    /**
     * Only the socket references are dropped; the OkHttpClient is kept and reused by the next
     * clientInit.
     */
    void clientRelease() {
        if (webSocketClient != null) {
            webSocketClient = null;
        }
        if (webSocketClientApi19 != null) {
            webSocketClientApi19 = null;
        }
    }

    void clientInit() {

        StructAuthData d = Config.getInstance().GetAuthData();
        String[] sl = Config.getInstance().GetTagTime(d);
        // The URL joins App.push with the operator channel plus the time and tag from GetTagTime,
        // using index 1 as time and index 0 as tag.
        String urlString = String.format("%sWS_cometListen?cid=%s&time=%s&tag=%s", App.push, d.operatorChannelGCM, sl[1], sl[0]);
        if (BuildVars.USE_NEW_WEBSOCKET) {
            if (client == null) {
                client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(300, TimeUnit.SECONDS)
                        .build();
            }
            // newWebSocket starts connecting asynchronously; an existing socket is kept, so
            // repeated calls open at most one.
            if (webSocketClient == null) {
                Request request = new Request.Builder()
                        .url(urlString)
                        .build();
                webSocketClient = client.newWebSocket(request, listener);
            }
        } else {
            try {
                // This branch creates a new socket on every call, replacing any earlier reference;
                // errors while creating it are only logged, and connect results arrive through
                // listenerApi19.
                WebSocketFactory factory = new WebSocketFactory();
                factory.setConnectionTimeout(30 * 1000);
                webSocketClientApi19 = factory.createSocket(urlString);
                webSocketClientApi19.addListener(listenerApi19);
                webSocketClientApi19.connectAsynchronously();
            } catch (Exception e) {
                FileLog.d("webSocketClientApi19 : connect : error : " + e.toString());
            }
        }
    }

    void send(final String pong) {
        if (webSocketClient != null) {
            webSocketClient.send(pong);
        }
        if (webSocketClientApi19 != null) {
            webSocketClientApi19.sendText(pong);
        }
    }

    /**
     * Simulates a close with code 0 and reason "Start reconnect"; the OkHttp listener is used
     * whenever it is non-null, and exceptions from the legacy listener are ignored.
     */
    void eventOnClosed() {
        if (listener != null) {
            listener.onClosed(webSocketClient, 0, "Start reconnect");
        } else if(listenerApi19 != null) {
            try {
                listenerApi19.onStateChanged(webSocketClientApi19, WebSocketState.CLOSED);
            } catch (Exception e) {

            }
        }
    }
}
