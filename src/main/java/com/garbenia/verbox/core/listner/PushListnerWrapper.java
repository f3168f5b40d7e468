/*
 * Forwards push service commands to PushListner or PushListnerApi19, chosen by
 * BuildVars.USE_NEW_WEBSOCKET. Each command is synchronized on the wrapper class, so commands do
 * not interleave, and Status and GetStat return the selected implementation's values.
 */
package com.garbenia.verbox.core.listner;

import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.service.PushService;

import java.util.List;

public class PushListnerWrapper {

    /**
     * Unlike the commands, IsInit and isConnected query both implementations and report true if
     * either does.
     */
    public synchronized static boolean IsInit() {
        return PushListner.IsInit() || PushListnerApi19.IsInit();
    }

    public synchronized static void Start(PushService.Listener listener) {
        if (BuildVars.USE_NEW_WEBSOCKET)
            PushListner.Start(listener);
        else
            PushListnerApi19.Start(listener);
    }

    public synchronized static void Reconnect(PushService.Listener listener) {
        if (BuildVars.USE_NEW_WEBSOCKET)
            PushListner.Reconnect(listener);
        else
            PushListnerApi19.Reconnect(listener);
    }

    public synchronized static void Pause() {
        if (BuildVars.USE_NEW_WEBSOCKET)
            PushListner.Pause();
        else
            PushListnerApi19.Pause();
    }

    public synchronized static void Stop() {
        if (BuildVars.USE_NEW_WEBSOCKET)
            PushListner.Stop();
        else
            PushListnerApi19.Stop();
    }

    public synchronized static boolean isConnected() {
        return PushListner.isConnected() || PushListnerApi19.isConnected();
    }

    public synchronized static int Status() {
        if (BuildVars.USE_NEW_WEBSOCKET)
            return PushListner.Status();
        else
            return PushListnerApi19.Status();
    }

    /**
     * GetStat is the only method that does not take the class lock.
     */
    public static List<String> GetStat() {
        if (BuildVars.USE_NEW_WEBSOCKET)
            return PushListner.GetStat();
        else
            return PushListnerApi19.GetStat();
    }
}
