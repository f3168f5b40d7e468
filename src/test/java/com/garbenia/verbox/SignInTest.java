package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.API;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Signing in and restoring a session, against the stand-in server, through the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTest
{
    @Test
    public void seededOperatorSignsInAndSeesHisVisitors() throws Exception
    {
        signIn();

        assertTrue(screen.get() instanceof Main);
        // Visitors of both of her sites, waiting ones among the last chats.
        assertTrue(shown().contains("KNIGI.EXAMPLE"));
        assertTrue(shown().contains("CVETY.EXAMPLE"));
        assertTrue(shown().contains("Мария"));
        assertTrue(shown().contains("Светлана"));
    }

    @Test
    public void wrongPasswordStaysOnAuthWithTheMessage() throws Exception
    {
        screen = StartScreen.signIn((Auth) screen.get(), "anna", "anna-wrong", screen);

        assertTrue(screen.get() instanceof Auth);
        assertFalse(screen.get().isFinishing());
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Неверный логин или пароль", message.getText().toString());
    }

    @Test
    public void relaunchReauthenticatesAndTheListsComeBack() throws Exception
    {
        signIn();
        StartScreen.leave(screen);

        // While the app is away the server forgets the session and a new visitor writes.
        String token = new PushNotif(App.applicationContext).GetToken();
        assertEquals("1", API.OperatorLogout(token).Get_str("code"));
        String username = post("visitor/open", MyJSONObject.create().Put("siteID", "102").Put("descr", "Пётр")).Get_str("username");
        post("visitor/message", MyJSONObject.create().Put("username", username).Put("text", "Есть тюльпаны?"));

        screen = StartScreen.relaunch();

        assertTrue(screen.get() instanceof Main);
        assertTrue(shown().contains("Мария"));
        assertTrue(shown().contains("Пётр"));
        // FirstInit signed in again: the token is accepted once more.
        assertEquals("1", API.SetOperatorStatus(1).Get_str("code"));
    }

    /**
     * A landscape tablet shows the lists beside the chat and has no left menu to wait for. Were
     * Main to wait for it on its main thread, the tablet is turned to portrait, where the menu
     * opens, so that the wait ends and the test fails.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void landscapeTabletComesBackWithNoChatOpen() throws Exception
    {
        Thread main = Thread.currentThread();
        AtomicBoolean waited = new AtomicBoolean();
        Thread turn = new Thread(() ->
        {
            try
            {
                for (String stack = ""; !(stack.startsWith("[java.lang.Thread.sleep") && stack.contains("smenuShowMenu")); )
                {
                    Thread.sleep(2000);
                    stack = Arrays.toString(main.getStackTrace());
                }
            }
            catch (InterruptedException e)
            {
                return;
            }
            waited.set(true);
            App.applicationContext.getResources().getConfiguration().orientation = Configuration.ORIENTATION_PORTRAIT;
        });
        turn.start();

        signIn();
        screen.pause().stop();
        screen.restart().resume();
        StartScreen.settle();
        turn.interrupt();

        assertFalse(waited.get());
        assertTrue(shown().contains("Мария"));
    }

    @Test
    public void longPressOnALastChatDeletesIt() throws Exception
    {
        signIn();
        Users users = (Users) ((Main) screen.get()).getSupportFragmentManager().findFragmentById(R.id.frag_users);
        View row = StartScreen.find(users.getView(), "Иван");
        while (!(row.getParent() instanceof ExpandableListView))
            row = (View) row.getParent();
        ExpandableListView last = (ExpandableListView) row.getParent();
        int position = last.getPositionForView(row);

        last.getOnItemLongClickListener().onItemLongClick(last, row, position, 0);
        StartScreen.settle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
        StartScreen.settle();

        assertFalse(shown().contains("Иван"));
        assertTrue(shown().contains("Мария"));
    }
}
