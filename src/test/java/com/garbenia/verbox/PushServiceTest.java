/*
 * Checks that with Main in the background, PushService's socket brings visitor messages as
 * notifications, and does so again after the server drops the push socket, for both socket kinds
 * chosen by BuildVars.USE_NEW_WEBSOCKET. setUp starts a ChatServer, points App.domain and App.push
 * at it and signs in through Auth. tearDown undoes this, resetting the static push connector and
 * flag so no state carries into the next test.
 */
package com.garbenia.verbox;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.listner.PushListnerWrapper;
import com.garbenia.verbox.core.service.PushService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;

import chatserver.ChatServer;

/**
 * With Main stopped, PushService's socket brings the stand-in's events and they are notified.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest
{
    private ChatServer server;
    private ActivityController<? extends Activity> screen;
    /**
     * Set only once a test moves the app to the background, and null before that, hence the check
     * in tearDown.
     */
    private ServiceController<PushService> service;

    @Before
    public void setUp() throws Exception
    {
        server = ChatServer.start(0);
        App.domain = server.url();
        App.push = server.pushUrl();
        screen = StartScreen.launch(new Intent(RuntimeEnvironment.getApplication(), Main.class));
        screen = StartScreen.signIn((Auth) screen.get(), "anna", "anna-pass", screen);
    }

    @After
    public void tearDown() throws Exception
    {
        if (service != null)
            service.destroy();
        // The push connector and the websocket flag are static, so they are reset here or the next
        // test would see them.
        PushListnerWrapper.Stop();
        BuildVars.USE_NEW_WEBSOCKET = true;
        screen.destroy();
        Main.resetstatic(false);
        server.stop();
    }

    /**
     * Threads of scheduled executors, running a task or waiting for one.
     */
    private static long schedulerThreads()
    {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.toString(t.getStackTrace()).contains("ScheduledThreadPoolExecutor")).count();
    }

    /**
     * A visitor's message is notified, and again after the stand-in dropped the socket and it
     * reconnected. The push connector, started anew on each of these, leaves no thread behind.
     */
    private void messagesArriveAndTheSocketComesBack(boolean okhttp) throws Exception
    {
        BuildVars.USE_NEW_WEBSOCKET = okhttp;
        // The baseline is taken before the service starts, so only threads it leaves behind can
        // raise the count.
        long schedulers = schedulerThreads();
        service = StartScreen.background(screen);
        assertTrue(StartScreen.visitorWrites("Есть ли книги о море?").contains("Есть ли книги о море?"));

        server.dropPush();
        // It waits for the connector to report the drop first, then for Status 0, taken as
        // connected again, before the next visitor message is sent.
        StartScreen.await(() -> !PushListnerWrapper.isConnected());
        StartScreen.await(() -> PushListnerWrapper.Status() == 0);
        assertTrue(StartScreen.visitorWrites("Вы здесь?").contains("Вы здесь?"));
        // The count may fall below the baseline but must not exceed it.
        assertTrue(schedulerThreads() <= schedulers);
    }

    @Test
    public void okHttpSocket() throws Exception
    {
        messagesArriveAndTheSocketComesBack(true);
    }

    @Test
    public void nvWebSocket() throws Exception
    {
        messagesArriveAndTheSocketComesBack(false);
    }
}
