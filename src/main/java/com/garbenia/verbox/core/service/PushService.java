/*
 * Android service that keeps the push listener running while the app is in the background, pauses
 * it in the foreground, and can hold a status notification in the foreground slot. The static
 * Start, Stop and SetOperStatus methods post one pending Command to the UI thread after a delay.
 * Each new call replaces the command still waiting, so a burst of calls collapses into the last
 * one. The Command starts the service (through a JobScheduler job on API 23+), stops it, or starts
 * it with an operator status to apply. A separate delayed reconnect starts the service with an
 * extra that makes init reconnect the listener.
 */
package com.garbenia.verbox.core.service;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.garbenia.verbox.App;
import com.garbenia.verbox.EventCounter;
import com.garbenia.verbox.JobStartPushService;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.MessagesSender;
import com.garbenia.verbox.core.face.ForegroundDetector;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.listner.PushListnerWrapper;
import com.garbenia.verbox.core.notif.NotifCreator;
import com.garbenia.verbox.core.notif.RepeatNotifications;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.main.DumpMain;

public class PushService extends Service
{
    /**
     * The Command waiting on the UI thread, if any; read and replaced under syncCommand.
     */
    private static Command serviceCommand = null;
    private static JobScheduler jobScheduler = null;

    private static final Object syncCommand = new Object();
    private static final Object syncReconnect = new Object();

    public interface Listener
    {
        public void onUpdate();
    }

    /**
     * Pending debounced init posted by the listener.
     */
    private Runnable initRunnable = null;
    /**
     * Pending reconnect, guarded by syncReconnect; cleared when it runs or is cancelled.
     */
    private static Runnable delayedReconnectRunnable = null;

    /**
     * Millisecond timestamp; StartDelayedReconnect does nothing until 10 s have passed since it.
     */
    public static long reconnectStopTime = 0;

    /**
     * Debounces listener updates: each onUpdate cancels the pending init and posts a new one 1 s
     * later, so a burst of updates leads to a single init.
     */
    private final Listener listener = () ->
    {
        FileLog.d("PushService onUpdate");
        if (initRunnable != null)
        {
            AndroidUtilities.cancelRunOnUIThread(initRunnable);
            initRunnable = null;
        }

        initRunnable = this::init;
        AndroidUtilities.runOnUIThread(initRunnable, 1000);
    };

    @Override
    public void onCreate()
    {
        FileLog.d("PushService onCreate");
        init();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        FileLog.d("PushService onStartCommand");

        // A sticky service can be restarted by the system with a null intent, which falls through
        // to a plain init.
        if (intent != null)
        {
            // externalCmd 1 is what the delayed reconnect sends; any value above 0 makes init
            // reconnect the listener instead of starting it.
            int type = intent.getIntExtra("externalCmd", 0);
            if (type > 0)
            {
                init(type);
                return START_STICKY;
            }

            // -2 means the extra is absent, so any status from -1 upward goes to setOperStatus.
            int status = intent.getIntExtra("setOperStatus", -2);
            if (status > -2)
            {
                setOperStatus(status);
                return START_STICKY;
            }
        }

        init();

        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        FileLog.d("PushService - onDestroy");
        EventCounter.Save();

        // While authorized, a broadcast with the start action is sent and the listener is not
        // stopped; only an unauthorized destroy stops it and removes the foreground notification.
        if (Config.getInstance().IsAuthorized())
        {
            Intent broadcastIntent = new Intent("com.garbenia.verbox.start").setPackage(getPackageName());
            sendBroadcast(broadcastIntent);
            return;
        }

        PushListnerWrapper.Stop();
        stopForeground(true);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        FileLog.d("Service: onTaskRemoved");
        EventCounter.Save();
        if (Main.Instance != null)
        {
            Main.Instance.Trim();
        }
    }

    private void setOperStatus(int status)
    {
        // Only result 1 counts as success: the last notification status is reset, the status is
        // saved and init runs again.
        API.SetOperatorStatus(status, (result, message, data) ->
        {
            if (result == 1)
            {
                NotifCreator.getInstance().ResetLastNotifStatus();
                new DumpMain().SaveOperStatus(status, "PushService");
                init();
            }
        });
    }

    private void init()
    {
        init(0);
    }

    /**
     * type matters only in the background, where a value above 0 reconnects the listener rather
     * than starting it. In the foreground the listener is created if needed and then paused.
     */
    private void init(int type)
    {
        if (ForegroundDetector.isBackground())
        {
            if (type > 0)
            {
                PushListnerWrapper.Reconnect(listener);
            } else
            {
                PushListnerWrapper.Start(listener);
            }
        } else
        {
            if (!PushListnerWrapper.IsInit())
            {
                PushListnerWrapper.Start(listener);
            }

            PushListnerWrapper.Pause();
        }

        if (Config.IsShowStatusNotification())
        {
            showStatusNotif();
        } else
        {
            NotifCreator.getInstance().ResetLastNotifStatus();
            stopForeground(true);
        }
    }

    /**
     * Returns without calling startForeground when NotifCreator reports no status update is
     * needed. Id 3 is used every time, so each call replaces the same notification; exceptions are
     * logged rather than thrown.
     */
    private void showStatusNotif()
    {
        int status = PushListnerWrapper.Status();

        if (!NotifCreator.getInstance().IsUpdateNotifStatus(status))
        {
            FileLog.d("statusDebug - IsUpdateNotifStatus == false");
            return;
        }

        try
        {
            startForeground(3, NotifCreator.getInstance().GetNotifStatus(status));
            FileLog.d("statusDebug - showStatusNotif - " + NotifCreator.getInstance().GetNotifStatus(status));
            NotifCreator.getInstance().UpdateNotifBadge();
        } catch (Exception e)
        {
            FileLog.e(e);
            FileLog.d("statusDebug - showStatusNotif - error - " + e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Runs on the UI thread once the delay chosen by the static Command method has passed.
     */
    private static class Command implements Runnable
    {
        private static final int start = 0;
        private static final int stop = 1;
        private static final int set_status = 2;

        private int command;
        private int status;

        private Command(int command, int status)
        {
            this.command = command;
            this.status = status;
        }

        @Override
        public void run()
        {
            switch (this.command)
            {
                case start:
                    // An unauthorized start becomes a Stop, queued through the same debounce.
                    if (Config.getInstance().IsAuthorized())
                    {
                        // On API 23+ any earlier job 2 is cancelled and a new one is scheduled to
                        // run 2 to 7 s later; older versions start the service directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            PushService.jobScheduler = PushService.getJobScheduler();
                            PushService.jobScheduler.cancel(2);

                            ComponentName jsName = new ComponentName(App.applicationContext, JobStartPushService.class);
                            JobInfo.Builder builder = new JobInfo.Builder(2, jsName);
                            builder.setMinimumLatency(2 * 1000);
                            builder.setOverrideDeadline(7 * 1000);
                            PushService.jobScheduler.schedule(builder.build());
                        } else
                        {
                            App.applicationContext.startService(new Intent(App.applicationContext, PushService.class));
                        }

                        MessagesSender.Start();
                    } else
                    {
                        PushService.Stop();
                    }
                    break;
                case stop:
                    App.applicationContext.stopService(new Intent(App.applicationContext, PushService.class));
                    break;
                case set_status:
                    if (!Config.getInstance().IsAuthorized())
                    {
                        PushService.Stop();
                        return;
                    }

                    Intent intent = new Intent(App.applicationContext, PushService.class);
                    // onStartCommand picks this extra up and passes it to setOperStatus.
                    intent.putExtra("setOperStatus", status);
                    App.applicationContext.startService(intent);
                    break;
            }
        }
    }

    /**
     * The JobScheduler is fetched once and cached in the static field.
     */
    private static JobScheduler getJobScheduler()
    {
        if (jobScheduler == null)
        {
            jobScheduler = (JobScheduler) App.applicationContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return jobScheduler;
    }

    public static void SetOperStatus(int status)
    {
        Command(Command.set_status, status);
    }

    /**
     * The delay is 5 s, or 100 ms for set_status. Under syncCommand any waiting command is
     * cancelled before the new one is posted, so only the last call within the window runs. For
     * example, Start followed 2 s later by Stop runs only the stop, 5 s after the Stop call.
     */
    private static void Command(int command, int status)
    {
        long delay = 5 * 1000;

        if (command == Command.set_status)
        {
            delay = 100;
        }

        synchronized (syncCommand)
        {
            try
            {
                if (serviceCommand != null)
                {
                    AndroidUtilities.cancelRunOnUIThread(serviceCommand);
                    serviceCommand = null;
                }

                serviceCommand = new Command(command, status);
                AndroidUtilities.runOnUIThread(serviceCommand, delay);
            } catch (Exception e)
            {
                FileLog.e(e);
            }
        }
    }

    public static void Start()
    {
        Start(true);
    }

    public static void Start(boolean check_g_s)
    {
        // The notification check runs even when no start is queued.
        RepeatNotifications.Companion.showNotificationIfNeed();
        // With check_g_s true and IsGooglServiceOnly set, no start command is queued.
        if (check_g_s && Config.IsGooglServiceOnly()) return;
        Command(Command.start, -1);
    }

    public static void Stop()
    {
        Command(Command.stop, -1);
    }

    /**
     * A call within 10 s of reconnectStopTime returns at once; 4,000 ms after it, for example,
     * nothing happens. Otherwise any pending reconnect is cancelled and a new one is posted 5 s
     * out.
     */
    public static void StartDelayedReconnect()
    {
        FileLog.d("StartDelayedReconnect : " + (System.currentTimeMillis() - reconnectStopTime));
        if (System.currentTimeMillis() - reconnectStopTime < 1000 * 10) return;

        StopDelayedReconnect();

        synchronized (syncReconnect)
        {
            delayedReconnectRunnable = () ->
            {
                synchronized (syncReconnect)
                {
                    // A StopDelayedReconnect that ran after this runnable had already been
                    // dispatched leaves the field null, so the service is not started.
                    if (delayedReconnectRunnable != null)
                    {
                        Intent intent = new Intent(App.applicationContext, PushService.class);
                        intent.putExtra("externalCmd", 1);
                        try
                        {
                            App.applicationContext.startService(intent);
                        } catch (Exception ignore)
                        {

                        }
                    }
                    delayedReconnectRunnable = null;
                }
            };

            try
            {
                AndroidUtilities.runOnUIThread(delayedReconnectRunnable, 1000 * 5);
            } catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Does nothing when no reconnect is pending.
     */
    public static void StopDelayedReconnect()
    {
        synchronized (syncReconnect)
        {
            if (delayedReconnectRunnable != null)
            {
                try
                {
                    AndroidUtilities.cancelRunOnUIThread(delayedReconnectRunnable);
                } catch (Exception ignore)
                {
                }

                delayedReconnectRunnable = null;
            }
        }
    }


}
