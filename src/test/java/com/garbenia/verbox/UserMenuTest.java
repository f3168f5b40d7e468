package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The visitor panel, the user menu, the finish-question menu and the visit pages, with Мария's
 * chat open, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserMenuTest extends StandInTest
{
    /**
     * The username that signInAndOpen returns. Tests pass it to server.userdata and to the
     * visitor-side posts.
     */
    private String maria;

    @Before
    public void openMaria() throws Exception
    {
        maria = signInAndOpen("Мария");
    }

    /**
     * Fetches the server's record on every call, so each assert sees the state left by the steps
     * just run.
     */
    private JSONObject maria() throws Exception
    {
        return server.userdata(maria);
    }

    @Test
    public void panelBansSendsTheChatAndHandsItToAnotherOperator() throws Exception
    {
        // "@llUserName" opens the panel through its view id, and the next tap picks the menu item
        // by its title. The panel is tapped again before each action because choosing an item
        // closes it.
        steps("tap:@llUserName|tap:Заблокировать");
        assertEquals(1, maria().getInt("ban"));
        // the menu now offers the other
        steps("tap:@llUserName|tap:Разблокировать");
        assertEquals(0, maria().getInt("ban"));

        // The typed text goes into the open dialog's first box. Outbox entry 0 is that mail, and
        // its text holds the chat lines in the form "name: text".
        steps("tap:@llUserName|tap:Отправить переписку|type:boss@mail.example|tap:OK");
        assertEquals("boss@mail.example", server.outbox.get(0).getString("to"));
        assertTrue(server.outbox.get(0).getString("text").contains("Мария: Жду ответа"));

        // Олег signs in on his phone, so the chat can go to him.
        post("api", MyJSONObject.create().Put("auth", MyJSONObject.create().Put("login", "oleg").Put("password", "oleg-pass").Put("token", "oleg-phone"))
                .Put("methods", new JSONArray().put(MyJSONObject.create().Put("method", "operatorAuth"))));
        // Handing over needs the second operator online, which is why his sign-in is posted just
        // before this step.
        steps("tap:Передать|tap:Олег Ветров");

        assertFalse(shown().contains("Мария"));
        // Long-polls as the other operator from time 0. The event in the reply shows that the
        // handed-over chat reached him as still unanswered.
        HttpURLConnection listen = (HttpURLConnection) new URL(server.url() + "cometListen?time=0").openConnection();
        listen.setRequestProperty("X-Who-Knows", "comet-oleg.vetrov");
        assertTrue(new String(listen.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"newClientHaveNoAnswer\""));
    }

    @Test
    public void userMenuAsksARatingRecordsRemindsAndCloses() throws Exception
    {
        steps("tap:@llUserName|tap:Поставить метку|tap:@llUserName|tap:Отправить в CRM");
        // The reminder dialog asks for the time and then the text, each with its own OK. Each
        // "type" fills the box of whichever dialog is open at that moment.
        steps("tap:@llUserName|tap:Создать напоминание|type:завтра 10:00|tap:OK|type:Перезвонить|tap:OK");
        assertTrue(maria().has("sendMark"));
        assertTrue(maria().has("sendToCrm"));
        assertEquals("завтра 10:00", maria().getJSONArray("reminders").getJSONObject(0).getString("time"));
        assertEquals("Перезвонить", maria().getJSONArray("reminders").getJSONObject(0).getString("text"));

        // Marking the question as rhetorical sets haveNoAnswer to 0, so the Finish button leaves
        // the chat screen.
        steps("tap:@llUserName|tap:Риторический вопрос");
        assertEquals(0, maria().getInt("haveNoAnswer"));
        assertFalse(shown().contains("Завершить"));

        steps("tap:@llUserName|tap:Закрыть диалог");
        assertFalse(maria().has("dialog"));
        assertFalse(shown().contains("Мария"));
    }

    @Test
    public void visitPagesListsThePagesTheVisitorOpened() throws Exception
    {
        // Posted before the menu is opened, so that the list holds this page alongside the earlier
        // page checked below.
        post("visitor/page", MyJSONObject.create().Put("username", maria).Put("lastTitle", "Оплата заказа").Put("url", "https://knigi.example/pay"));
        steps("tap:@llUserName|tap:Посещённые страницы");

        // The menu item only starts the pages activity, so launch builds it from the next started
        // intent.
        Activity pages = StartScreen.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        String shown = StartScreen.texts(pages.getWindow().getDecorView());
        assertTrue(shown.contains("Детективы"));
        assertTrue(shown.contains("Оплата заказа"));
        assertTrue(shown.contains("https://knigi.example/pay"));
    }

    @Test
    public void finishMenuTextsMailsAndHandlesTheQuestions() throws Exception
    {
        // Outbox order follows send order: entry 0 is the SMS sent to the visitor's phone and
        // entry 1 is the mail sent to the visitor's address.
        steps("tap:Завершить|tap:Отправить SMS|type:Заказ приедет завтра|tap:OK");
        steps("tap:Завершить|tap:Отправить e-mail|type:Ваш заказ отправлен|tap:OK");
        assertEquals("+7 900 111-22-33", server.outbox.get(0).getString("to"));
        assertEquals("Заказ приедет завтра", server.outbox.get(0).getString("text"));
        assertEquals("maria@mail.example", server.outbox.get(1).getString("to"));

        // Мария and Светлана wait.
        steps("tap:Завершить|tap:Завершить все вопросы");
        // Finishing all questions brings the static unanswered count down to zero, covering both
        // waiting visitors.
        assertEquals(0, UICollection.cntWithoutAnswer);
        assertFalse(shown().contains("Завершить"));

        // She writes again; the question is handled from the visitor's processing dialog.
        post("visitor/message", MyJSONObject.create().Put("username", maria).Put("text", "А можно курьером?"));
        // Opens the processing dialog for the current chat directly through the command handler.
        // settle then lets the dialog show before the next step.
        Main.hCmd(Main.cmd_show_proc_user, Chat.curUser);
        StartScreen.settle();
        steps("tap:Завершить вопрос|tap:Оплата");
        assertEquals("Оплата", maria().getString("category"));
        assertEquals(0, maria().getInt("haveNoAnswer"));
    }

    @Test
    public void anEmptyAddressIsRefusedAndNothingIsSent() throws Exception
    {
        // "type:" with nothing after the colon sets an empty address. The toast and the empty
        // outbox show that the mail was refused.
        steps("tap:@llUserName|tap:Отправить переписку|type:|tap:OK");

        assertEquals("Введите адрес e-mail", ShadowToast.getTextOfLatestToast());
        assertTrue(server.outbox.isEmpty());
    }
}
