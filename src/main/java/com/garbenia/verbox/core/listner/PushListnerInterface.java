/*
 * Shares status codes, the pong deadline, dispatch singletons and one lock object across all push
 * listener implementations.
 */
package com.garbenia.verbox.core.listner;

import com.garbenia.verbox.core.notif.NotifDump;
import com.garbenia.verbox.main.DumpMain;

interface PushListnerInterface {

    int status_connecting = 0;
    int status_check = 1;
    int status_connected = 2;

    long pongDedline = -100000;

    DumpMain main = new DumpMain();

    NotifDump notif = new NotifDump();

    Object sync = new Object();
}
