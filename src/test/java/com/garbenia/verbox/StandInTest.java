package com.garbenia.verbox;

import android.app.Activity;
import android.content.Intent;

import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.query.Connection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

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

    /**
     * anna signs in on the sign-in screen and Main shows her visitors.
     */
    void signIn() throws InterruptedException
    {
        screen = StartScreen.signIn((Auth) screen.get(), "anna", "anna-pass", screen);
    }

    /**
     * anna signs in and opens the visitor's chat; returns his username.
     */
    String signInAndOpen(String visitor) throws Exception
    {
        signIn();
        steps("tap:" + visitor);
        return Chat.curUser.username;
    }

    /**
     * The start command's steps, on the screen.
     */
    void steps(String steps) throws Exception
    {
        for (String step : steps.split("\\|"))
            StartScreen.step(screen.get(), step);
    }

    /**
     * A call to the stand-in's visitor or site side; then the app gets what it causes.
     */
    static MyJSONObject post(String path, MyJSONObject body) throws InterruptedException
    {
        Connection c = new Connection(path, Collections.singletonMap("Content-Type", "application/json"));
        c.Send(body.toString(), null);
        StartScreen.settle();
        return c.jsonResponse;
    }
}
