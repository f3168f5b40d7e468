/*
 * Keeps a background push WebSocket alive through a timer-driven state machine. A connector
 * executor calls init at a fixed period, init debounces onto the UI thread, and p_init then opens
 * the socket, sends pong requests, or decides to reconnect, wait or disconnect based on status,
 * timeStatus, lastMessageTime and connectorDelay. Socket callbacks arrive through the eventOn
 * methods, which update the same fields, pass incoming JSON to the shared notif and main objects,
 * and notify the external listener. Socket state is guarded by the interface-wide sync lock. Every
 * entry point first checks whether this instance was released or replaced by one with a different
 * instance hash.
 */
package com.garbenia.verbox.core.listner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garbenia.verbox.AlarmReceiver;
import com.garbenia.verbox.App;
import com.garbenia.verbox.EventCounter;
import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.ConnectionsManager;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.face.ForegroundDetector;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.service.PushService;
import com.garbenia.verbox.main.struct.StructAuthData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.WebSocketListener;

class PushListnerCore implements PushListnerInterface {

    /**
     * Created together in startConnector and cleared together in stopConnector.
     */
    private ScheduledFuture connector;
    private ScheduledExecutorService connectorExecutor;
    private Runnable runnableConnector = null;
    private Runnable runnablePong = null;
    private Runnable runnableInit = null;
    /**
     * Written and read under sync; once true, p_init and every event handler that checks it return
     * early.
     */
    private boolean released = false;
    /**
     * -1 when idle, otherwise status_connecting, status_check or status_connected; timeStatus is
     * when it was last set, or -1, and drives the 3 s and 15 s timeouts in p_init.
     */
    private int status = -1;
    private long timeStatus = -1;
    /**
     * lastMessageTime is when the last message arrived; onMessageTime is the gap between the two
     * most recent processed messages, reported by getStatistic.
     */
    private long lastMessageTime = 0;
    private long onMessageTime = 0;
    /**
     * Period of the running connector in ms, 0 when none runs; p_init treats 0 as needing a
     * restart and 1000 as fast polling.
     */
    private int connectorDelay = 0;
    private final PushService.Listener externalListner;
    private final AlarmManager alarmManager;
    private final JobScheduler jobScheduler;
    private final PushNotif pn;
    boolean isConnected = false;

    /**
     * Random 32-character id; once it differs from the active implementation's instanceHash,
     * confirmRelease releases this object.
     */
    final String hash;
    private final WebSocketWrapper webSocketWrapper;

    PushListnerCore(PushService.Listener externalListner, WebSocketListener listener, com.neovisionaries.ws.client.WebSocketListener listenerApi19) {
        this.pn = new PushNotif(App.applicationContext);
        this.hash = AndroidUtilities.generateHash("", 32);
        this.externalListner = externalListner;
        // From Lollipop the JobScheduler is kept and alarmManager is null, below it the reverse,
        // so stopConnector cancels whichever one exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.alarmManager = null;
            this.jobScheduler = (JobScheduler) App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } else {
            this.alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
            this.jobScheduler = null;
        }
        this.webSocketWrapper = new WebSocketWrapper(listener, listenerApi19);
    }

    /**
     * After delay ms this starts a fresh single-thread executor that runs init at once and then
     * every delay ms, so the first init comes about delay ms after this call; stopConnector shuts
     * it down. p_init compares connectorDelay against 1000 and 0.
     */
    private void startConnector(final int delay) {
        // Cancels any earlier executor or pending start before a new one is set up.
        stopConnector();
        this.connectorDelay = delay;
        AndroidUtilities.runOnUIThread(runnableConnector = () -> connector = (connectorExecutor = Executors.newSingleThreadScheduledExecutor())
                .scheduleWithFixedDelay(this::init, 0, delay, TimeUnit.MILLISECONDS), delay);
    }

    private void stopConnector() {

        // Besides the in-process timer, cancels job id 1 or the AlarmReceiver broadcast alarm,
        // whichever scheduler this device uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (jobScheduler != null) jobScheduler.cancel(1);
        } else if (alarmManager != null) {
            Intent intent = new Intent(App.applicationContext, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(App.applicationContext, 0, intent, 0);
            alarmManager.cancel(pi);
        }
        try {
            if (runnableConnector != null) {
                AndroidUtilities.cancelRunOnUIThread(runnableConnector);
                runnableConnector = null;
            }
            if (connector != null) {
                connector.cancel(true);
                connector = null;
                connectorExecutor.shutdown();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        // Resetting to 0 marks that no connector runs, so the next p_init forces a restart at 1000
        // ms.
        this.connectorDelay = 0;
    }

    /**
     * Returns an empty string for -1 or any value outside the three constants.
     */
    String getStatus() {
        switch (status) {
            case status_connecting:
                return "connecting";
            case status_check:
                return "check";
            case status_connected:
                return "connected";
            default:
                return "";
        }
    }

    /**
     * The delay line shows the clock time one connector period from now, then the raw period in
     * ms; ping_pong is always reported as 0.
     */
    List<String> getStatistic() {
        List<String> stat = new ArrayList<>();
        stat.add(String.format("%s%s (%s)" , "delay : "
                , new MySimpleDateFormat().Format(System.currentTimeMillis() + connectorDelay, MySimpleDateFormat.patternTime), connectorDelay));
        long pingPong = 0;
        stat.add(String.format("%s%s" , "ping_pong : " , pingPong));
        stat.add(String.format("%s%s" , "onMessage : " , onMessageTime));
        return stat;
    }

    /**
     * Unknown command numbers come back as their decimal text.
     */
    private String getCmdDescr(int cmd) {
        String descr = String.valueOf(cmd);
        switch (cmd) {
            case 0: descr = "start"; break;
            case 1: descr = "reconnect"; break;
            case 2: descr = "disconnect"; break;
            case 3: descr = "sendPong"; break;
        }
        return descr;
    }

    // cmd: 0 - start, 1 - reconnect, 2 - disconnect, 3 - sendPong
    private void p_init(int input_cmd) {
        EventCounter.Add(String.format("PushListener - p_init - external - %s", getCmdDescr(input_cmd)));
        try {

            // Returns at once, after releasing, when this instance was released or replaced.
            if(confirmRelease()) return;

            int cmd = 0;
            boolean neeRestart = false;
            // Work happens only while online with the app in the background; otherwise cmd 2
            // disconnects and stops the connector.
            if (ConnectionsManager.getInstance().isNetworkOnline()
                    && !ForegroundDetector.isForeground()) {
                synchronized (PushListnerInterface.sync) {
                    // Opens the socket lazily, so after a disconnect the next tick starts a new
                    // connection attempt.
                    if (!webSocketWrapper.isInitClient()) {
                        webSocketWrapper.clientInit();
                    }
                    if (status > -1) FileLog.d("push listner status : " + getStatus() + " ; int status = " + status);
                    // cmd 0 is the "start" command. Nothing runs besides a connector restart, since
                    // the client was just initialised above.
                    if (!isConnected && status == -1) {
                        neeRestart = true;
                        status = status_connecting;
                        timeStatus = System.currentTimeMillis();
                        cmd = 0;
                    } else if (status == status_connecting) {
                        cmd = 3;
                    } else if (status == status_connected && System.currentTimeMillis() - timeStatus > 3000) {
                        status = -1;
                        timeStatus = -1;
                    } else if (timeStatus > -1 && System.currentTimeMillis() - timeStatus > 15000) {
                        FileLog.d("time status : " + (System.currentTimeMillis() - timeStatus) + " ; " + (System.currentTimeMillis() - timeStatus > 15000));
                        cmd = 1;
                    } else {
                        // When idle and NextPong returns less than pongDedline (-100000), it
                        // reconnects if no message came for over 10 s, otherwise it only switches
                        // to 1000 ms polling.
                        long nextPong = Config.getInstance().NextPong(Config.getInstance().GetDelayMsecAfterPong()
                                , App.applicationContext, Config.getInstance().GetAuthData().login);
                        if (nextPong < pongDedline && status == -1) {
                            if (System.currentTimeMillis() - lastMessageTime > 10000) {
                                cmd = 1;
                            } else if (connectorDelay != 1000) {
                                neeRestart = true;
                            }
                        }
                        FileLog.d("nextPong : " + nextPong);
                    }
                    // A stopped connector is always restarted so polling continues.
                    if (connectorDelay == 0) {
                        neeRestart = true;
                    }
                }
            } else {
                cmd = 2;
            }
            // A caller-supplied command replaces the computed one, so init(2) disconnects even
            // when online and init(1) reconnects whatever the status.
            if (input_cmd > 0) cmd = input_cmd;
            else EventCounter.Add(String.format("PushListener - p_init - %s", getCmdDescr(cmd)));
            if (cmd == 1) {
                neeRestart = true;
                // Reconnect reports a synthetic close to the socket listener and restarts the
                // connector at 1000 ms.
                webSocketWrapper.eventOnClosed();
            } else if (cmd == 2) {
                disconnect();
                stopConnector();
            } else if (cmd == 3) {
                neeRestart = true;
                // status_check is set only when a pong was actually scheduled.
                if(sendPongToWebSocket()) {
                    status = status_check;
                    timeStatus = System.currentTimeMillis();
                }
            }
            // Skipping the restart when the period is already 1000 ms avoids resetting the timer
            // and postponing its next tick.
            if(neeRestart && connectorDelay != 1000) {
                FileLog.d("startConnector : 1 : 1000");
                startConnector(1_000);
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    private String getInstanceHash() {
        if(BuildVars.USE_NEW_WEBSOCKET) return PushListner.instanceHash;
        return PushListnerApi19.instanceHash;
    }

    /**
     * Returns true after calling release when the flag is set or the hash differs from the active
     * instanceHash; release can therefore run many times, stopping the connector and disconnecting
     * each time.
     */
    private boolean confirmRelease() {
        boolean b = false;
        synchronized (sync) {
            b = this.released;
        }
        if(!b) b = !hash.equals(getInstanceHash());
        if(b) release();
        return b;
    }

    void release() {
        FileLog.d("push listner release");
        try {
            synchronized (sync) {
                released = true;
            }
            stopConnector();
            disconnect();
        }catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Clears status even when no client exists; only a connected socket is cancelled, but the
     * socket references are always dropped under the lock.
     */
    void disconnect() {
        FileLog.d("push listner disconnect");
        status = -1;
        timeStatus = -1;
        try {
            synchronized (sync) {
                if(!webSocketWrapper.isInitClient()) return;
                if (isConnected) {
                    webSocketWrapper.clientCancel();
                    isConnected = false;
                }
                webSocketWrapper.clientRelease();
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Returns true once the pong is scheduled, not when it is sent; sending happens 1 s later on
     * the UI thread and replaces any pong still pending.
     */
    private boolean sendPongToWebSocket() {
        EventCounter.Add("PushListener - sendPongToWebSocket");
        try {
            synchronized (PushListnerInterface.sync) {
                if(!webSocketWrapper.isInitClient()) return false;
                else if(!isConnected) return false;
            }
            if (runnablePong != null) {
                AndroidUtilities.cancelRunOnUIThread(runnablePong);
            }
            AndroidUtilities.runOnUIThread(runnablePong = () -> {
                synchronized (PushListnerInterface.sync) {
                    // Checked again because the socket may have closed during the 1 s wait.
                    if(!webSocketWrapper.isInitClient()) return;
                    else if(!isConnected) return;
                    FileLog.d("sendPong to websocket");
                    // The callbackID "pong" is what getPongRes looks for in the server's reply.
                    String pong = String.format("{\"action\":\"ajax\",\"data\":{\"url\":\"/tokenPong\",\"data\":\"{\\\"token\\\":\\\"%s\\\"}\",\"method\":\"POST\",\"callbackID\":\"%s\",\"channel\":\"main\"}}"
                            , pn.GetToken(), "pong");
                    webSocketWrapper.send(pong);
                }
            }, 1000);
            return true;
        } catch (Exception e) {
            EventCounter.Add("PushListener - sendPongToWebSocket - error - " + e.toString());
            FileLog.e(e);
            return false;
        }
    }

    void init() {
        init(0);
    }

    /**
     * Each call cancels the previous pending run, so several calls within 1 s collapse into one
     * p_init with the last cmd; the connector thread itself never runs p_init.
     */
    void init(final int cmd) {
        if(runnableInit != null) {
            AndroidUtilities.cancelRunOnUIThread(runnableInit);
        }
        AndroidUtilities.runOnUIThread(runnableInit = () -> p_init(cmd), 1_000);
    }

    /**
     * Returns 0 when healthy or when in the foreground and online, 2 when offline or on an
     * exception, 3 while a pong check is pending, and 1 otherwise, e.g. connecting or not
     * connected in the background.
     */
    int status() {
        try {
            synchronized (PushListnerInterface.sync) {
                if (ForegroundDetector.isForeground()) {
                    if(!ConnectionsManager.getInstance().isNetworkOnline()) return 2;
                    return 0;
                } else if(!ConnectionsManager.getInstance().isNetworkOnline()) return 2;
                else if(webSocketWrapper.isInitClient() && isConnected
                        && (status <= -1 || status == status_connected)) return 0;
                else if(status == status_check) return 3;
                return 1;
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
        return 2;
    }

    /**
     * True only when the text object's action is ajaxResponse and its callbackID is pong, the
     * reply to sendPongToWebSocket.
     */
    private boolean getPongRes(MyJSONObject json) {
        boolean pongRes = false;
        MyJSONObject jsonText = json.Get_obj("text");
        if(jsonText != null && jsonText.length() != 0){
            String action = jsonText.Get_str("action");
            String cbid = jsonText.Get_str("callbackID");
            if(!action.isEmpty() && !cbid.isEmpty()) {
                if (action.equals("ajaxResponse") && cbid.equals("pong")) {
                    pongRes = true;
                }
            }
        }
        return pongRes;
    }

    void eventOnOpen() {
        EventCounter.Add(String.format("PushListener - onOpen - %s", ConnectionsManager.getInstance().getNetworkType()));
        if(confirmRelease()) return;
        // Marks the link as connected and requests a pong at once, so the server's reply can
        // confirm it.
        isConnected = true;
        if(sendPongToWebSocket()) {
            status = status_check;
            timeStatus = System.currentTimeMillis();
        }
        FileLog.e("Connected to websocket");
    }

    void eventOnClosing() {
        EventCounter.Add(String.format("PushListener - onClosing - %s", ConnectionsManager.getInstance().getNetworkType()));
    }

    void eventOnClosed(int code, String reason) {
        EventCounter.Add(String.format("PushListener - onClosed - %s", ConnectionsManager.getInstance().getNetworkType()));
        if(confirmRelease()) return;
        FileLog.e(String.format("Disconnected! Code: %s Reason: %s", code, reason));
        // Disconnecting drops the client, so the next p_init tick opens a fresh socket; the
        // external listener is told about the change.
        disconnect();
        if (externalListner != null) {
            externalListner.onUpdate();
        }
    }

    void eventOnFailure(String t) {
        // Removes every occurrence of the substring that starts at "ssl=" and is at most 14
        // characters long before the message is counted.
        if (t != null && !t.isEmpty()) {
            int index = t.indexOf("ssl=");
            FileLog.d("indexOf : " + index);
            if (index > -1) {
                String ssl = t.substring(index, Math.min(index + 14, t.length()));
                if (!ssl.isEmpty()) t = t.replace(ssl, "");
            }
        }
        EventCounter.Add(String.format("PushListener - OnFailure - %s - %s", t, ConnectionsManager.getInstance().getNetworkType()));
        if(confirmRelease()) return;
        disconnect();
        if (externalListner != null) {
            externalListner.onUpdate();
        }
    }

    void eventOnMessage(String text) {
        EventCounter.Add(String.format("PushListener - OnMessage - %s", ConnectionsManager.getInstance().getNetworkType()));
        // PushService reconnect bookkeeping is updated before the release check, so it runs even
        // on a replaced instance.
        PushService.reconnectStopTime = System.currentTimeMillis();
        PushService.StopDelayedReconnect();
        if(confirmRelease()) return;
        lastMessageTime = System.currentTimeMillis();
        StructAuthData data = Config.getInstance().GetAuthData();
        // Messages are processed only when online, in the background and authorized; otherwise the
        // socket is closed.
        if (ConnectionsManager.getInstance().isNetworkOnline() && !ForegroundDetector.isForeground()
                && Config.getInstance().IsAuthorized()) {
            MyJSONObject object = MyJSONObject.create(text);
            if(object != null && object.length() != 0) {
                // Any non-empty message while connecting or checking proves a live link: the
                // listener is notified, status returns to idle, the pong time is saved and the
                // connector period becomes NextPong + 101000 ms, e.g. NextPong 60000 gives 161000
                // ms.
                if (status > -1) {
                    FileLog.e("Connection success");
                    status = status_connected;
                    timeStatus = System.currentTimeMillis();
                    if (externalListner != null) {
                        externalListner.onUpdate();
                    }
                    status = -1;
                    timeStatus = -1;
                    Config.getInstance().SavePongRes(App.applicationContext, data.login, System.currentTimeMillis());
                    startConnector((int) (Config.getInstance().NextPong(Config.getInstance().GetDelayMsecAfterPong()
                            , App.applicationContext, Config.getInstance().GetAuthData().login) + 101000));
                }
                // Pong replies stop here; other messages need a non-empty time field and a
                // non-empty text object.
                if (getPongRes(object)) return;
                String time = object.Get_str("time");
                if(time.isEmpty()) return;
                notif.notifTag = " PUSH ";
                MyJSONObject json = object.Get_obj("text");
                if(json.length() == 0) return;
                // A missing or empty tag becomes "0"; time and tag are copied into the text object
                // that gets dispatched.
                String tag = object.Get_str("tag", "0");
                if(tag.isEmpty()) tag = "0";
                json.Put("time", time);
                json.Put("tag", tag);
                String action = json.Get_str("action");
                if (action.equals("operatorStatusChangedInAnotherApp")) {
                    // This local status shadows the field; any value except 100, including the
                    // -100 default for a missing key, is saved.
                    int status = json.Get_int("status", -100);
                    if (status != 100) {
                        main.SaveOperStatus(status, "PushListnerCore");
                        if (externalListner != null) {
                            externalListner.onUpdate();
                        }
                    }
                }
                // Every handled message answers with a pong and enters status_check; a ping action
                // also notifies the listener.
                if(sendPongToWebSocket()) {
                    status = status_check;
                    timeStatus = System.currentTimeMillis();
                    if(action.equals("ping")) {
                        if (externalListner != null) {
                            externalListner.onUpdate();
                        }
                    }
                }
                // Dispatch errors are only logged, so the timing update below still runs.
                try {
                    notif.Main(json);
                } catch (Exception e) {
                    FileLog.e(e);
                }
                onMessageTime = System.currentTimeMillis() - lastMessageTime;
                FileLog.d("onMessage time : " + onMessageTime);
                lastMessageTime = System.currentTimeMillis();
            }
        } else {
            disconnect();
        }
    }
}
