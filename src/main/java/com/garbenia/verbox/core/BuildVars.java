package com.garbenia.verbox.core;

public class BuildVars
{
    public static boolean LOGS = true;
    /**
     * True uses the OkHttp push socket (PushListner), false the nv-websocket one
     * (PushListnerApi19).
     */
    public static boolean USE_NEW_WEBSOCKET = true;
    /**
     * Image previews in the chat, loaded with Glide.
     */
    public static boolean IMAGE_PREVIEW = true;
}
