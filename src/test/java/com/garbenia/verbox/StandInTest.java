package com.garbenia.verbox;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import chatserver.ChatServer;

/**
 * A test through the screens against the stand-in server: it starts the server and launches Main.
 */
public abstract class StandInTest
{
    ChatServer server;
    ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception
    {
        server = ChatServer.start(0);
        App.domain = server.url();
        screen = StartScreen.launch(new Intent(RuntimeEnvironment.getApplication(), Main.class));
    }

    @After
    public void tearDown() throws Exception
    {
        StartScreen.leave(screen);
        Main.resetstatic(false);
        server.stop();
    }

    String shown()
    {
        return StartScreen.texts(screen.get().getWindow().getDecorView());
    }
}
