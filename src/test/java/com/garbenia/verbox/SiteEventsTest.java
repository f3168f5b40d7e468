/*
 * Each test starts with the operator signed in through the inherited signIn, then causes an event
 * by posting to the server's site, visitor or api endpoints, and checks the screen, the
 * notifications or G.uiCollection. The visitors v5001 and v5002 already exist on the server, and
 * v5001 is the one the tests open as Мария. awaySixMinutes moves Main's stored stop time back
 * before resuming, which makes Main check the token on its return.
 */
package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.API;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Events from the site and from other operators, and the token check after a stop: anna is signed
 * in, and the stand-in server's site side causes each event.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteEventsTest extends StandInTest
{
    @Before
    public void signInAnna() throws Exception
    {
        signIn();
    }

    @Test
    public void visitorOnATargetPageIsNotifiedAndTheTapOpensHisChat() throws Exception
    {
        // visitor/open returns the new visitor's username, which is used for the later events and
        // to check which chat opens.
        String username = post("visitor/open", MyJSONObject.create().Put("siteID", "101").Put("descr", "Пётр")).Get_str("username");
        post("visitor/page", MyJSONObject.create().Put("username", username).Put("lastTitle", "Оформление заказа"));

        assertTrue(shown().contains("Пётр"));
        // The notification joins the visitor's name and the page title with a colon.
        assertTrue(StartScreen.notifications().contains("Пётр: Оформление заказа"));

        // Tapping the notification starts an activity; after Main is left, that started intent is
        // launched to see which chat it opens.
        StartScreen.step(screen.get(), "notif:Пётр");
        StartScreen.leave(screen);
        screen = StartScreen.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(username, Chat.curUser.username);
    }

    @Test
    public void anotherOperatorTypingShowsInTheOpenChat() throws Exception
    {
        steps("tap:Мария");
        // The event names the other operator by login, while the screen shows his full name before
        // печатает.
        post("site/typing", MyJSONObject.create().Put("operator", "oleg").Put("username", "v5001").Put("text", "Уточняю сроки"));

        assertTrue(shown().contains("Олег Ветров печатает: Уточняю сроки"));
    }

    @Test
    public void readChatStaysAndAClosedOneLeavesTheLists() throws Exception
    {
        // A read without close keeps the visitor in the lists, and a read with close 1 removes
        // her.
        post("visitor/read", MyJSONObject.create().Put("username", "v5001"));
        assertTrue(shown().contains("Мария"));

        post("visitor/read", MyJSONObject.create().Put("username", "v5001").Put("close", 1));
        assertFalse(shown().contains("Мария"));
        // The lists are built again on the next change and she stays off them.
        post("visitor/message", MyJSONObject.create().Put("username", "v5002").Put("text", "А «Пикник на обочине»?"));
        assertFalse(shown().contains("Мария"));
        assertTrue(shown().contains("Иван"));
    }

    @Test
    public void siteSettingsChangeQuestionCategoriesAndWhoSeesTyping() throws Exception
    {
        // Categories set for site 101 are stored in the collection in the order given.
        post("site/categories", MyJSONObject.create().Put("siteID", "101").Put("data", MyJSONArray.create().put("Самовывоз")));
        // The finish-question menu reads them from the collection.
        assertEquals(Arrays.asList("Самовывоз"), G.uiCollection.GetQuestionCategories("101"));

        steps("tap:Мария");
        post("visitor/typing", MyJSONObject.create().Put("username", "v5001").Put("text", "Когда привезут"));
        assertTrue(shown().contains("Посетитель печатает: Когда привезут"));

        // With canViewTyping 0 for this operator, later visitor typing no longer shows in the open
        // chat.
        post("site/operator", MyJSONObject.create().Put("operator", "anna").Put("canViewTyping", 0));
        post("visitor/typing", MyJSONObject.create().Put("username", "v5001").Put("text", "Алло"));
        assertFalse(shown().contains("Алло"));
    }

    @Test
    public void visitorHandedOverByAnotherOperatorWaitsForAnna() throws Exception
    {
        // A second operator signs in through the api endpoint, so there is someone online to hand
        // a visitor over.
        post("api", MyJSONObject.create().Put("auth", MyJSONObject.create().Put("login", "oleg").Put("password", "oleg-pass").Put("token", "oleg-phone"))
                .Put("methods", MyJSONArray.create().put(MyJSONObject.create().Put("method", "operatorAuth"))));
        post("visitor/read", MyJSONObject.create().Put("username", "v5002"));
        // After the read the visitor's notif is -1, and the hand-over below must change it to 0.
        assertEquals(-1, G.uiCollection.Get("v5002").notif);

        // Олег hands Иван to anna: her batch holds only that he waits for her answer.
        API oleg = new API(MyJSONObject.create().Put("login", "oleg").Put("password", "oleg-pass").Put("token", "oleg-phone"));
        // The target operator is named by a value other than the login, and the test expects the
        // hand-over to reach the signed-in operator.
        oleg.AddMethod("switchClient", MyJSONObject.create().Put("username", "v5002").Put("operator", "anna.sokolova"));
        oleg.Send();
        StartScreen.settle();

        assertEquals(0, G.uiCollection.Get("v5002").notif);
    }

    @Test
    public void visitorWhoseHistoryWasLoadedStaysAnsweredWhenOthersWait() throws Exception
    {
        // The history of Гость, whom the lists do not hold yet, is loaded; then he writes.
        API.call("loadHistory", MyJSONObject.create().Put("username", "v5004"), (result, message, data) -> {});
        // The callback does nothing, so settle is what waits for the history load to finish.
        StartScreen.settle();
        post("visitor/message", MyJSONObject.create().Put("username", "v5004").Put("text", "Есть розы?"));
        // Opening the chat, answering and going back, then the visitor reading it, leaves its
        // notif at -1.
        steps("tap:Гость|type:Есть|tap:Отправить|tap:Назад");
        post("visitor/read", MyJSONObject.create().Put("username", "v5004"));
        assertEquals(-1, G.uiCollection.Get("v5004").notif);

        String username = post("visitor/open", MyJSONObject.create().Put("siteID", "102").Put("descr", "Пётр")).Get_str("username");
        post("visitor/message", MyJSONObject.create().Put("username", username).Put("text", "Есть тюльпаны?"));

        // A new visitor writing on another site must leave v5004's notif unchanged.
        assertEquals(-1, G.uiCollection.Get("v5004").notif);
    }

    /**
     * Main goes to the background and comes back six minutes after it stopped.
     */
    private void awaySixMinutes() throws Exception
    {
        screen.pause().stop();
        // stopTime is a private static field of Main, so it is set by reflection with null as the
        // target, moved back 360000 ms, which is six minutes.
        Field stopTime = Main.class.getDeclaredField("stopTime");
        stopTime.setAccessible(true);
        stopTime.setLong(null, System.currentTimeMillis() - 360000);
        screen.restart().resume();
        StartScreen.settle();
    }

    @Test
    public void tokenCheckAfterSixMinutesKeepsALiveSessionAndSignsOutAnUnknownOne() throws Exception
    {
        // First pass: the session is still live on the server, so Main stays open and the lists
        // show.
        awaySixMinutes();
        assertFalse(screen.get().isFinishing());
        assertTrue(shown().contains("Мария"));

        // Logging the token out on the server makes the next check fail.
        API.OperatorLogout(new PushNotif(App.applicationContext).GetToken());
        awaySixMinutes();

        assertTrue(screen.get().isFinishing());
        // Main has finished and started Auth, and the intent it started is launched to read the
        // reason from the latest dialog.
        screen = StartScreen.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(screen.get() instanceof Auth);
        TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals("Ваш токен недействителен", message.getText().toString());
    }
}
