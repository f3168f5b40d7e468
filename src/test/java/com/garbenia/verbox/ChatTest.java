/*
 * Drives the chat screen through its views against a local ChatServer, and checks each effect on
 * screen and in the server's history. Before every test the operator signs in and opens one
 * visitor's chat, whose username is kept in maria. The inherited steps helper runs strings of
 * commands such as type, tap, hold and pick, and post makes the server cause visitor events. box
 * reads the reply field of the current screen, and onServer fetches that visitor's history afresh
 * on each call.
 */
package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garbenia.verbox.core.MessagesSender;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.query.get.In;
import com.garbenia.verbox.main.DumpMain;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The open chat against the stand-in server, as the operator anna uses it on her visitor Мария.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends StandInTest
{
    /**
     * Username returned when the chat is opened, and the key for the history, collection and
     * sender lookups below.
     */
    private String maria;

    @Before
    public void openMaria() throws Exception
    {
        maria = signInAndOpen("Мария");
    }

    private String box()
    {
        return ((TextView) screen.get().findViewById(R.id.etMessage)).getText().toString();
    }

    /**
     * Мария's messages on the server.
     */
    private MyJSONArray onServer()
    {
        // The response nests the history as data, then an array under the username, so both levels
        // are unwrapped.
        return API.MassGetHistory(MyJSONArray.create().Put(maria)).Get_obj("data").Get_arr(maria);
    }

    @Test
    public void replyReachesTheVisitorOnceAndAnotherOperatorsReplyShows() throws Exception
    {
        steps("type:Добрый день|tap:Отправить");

        // onServer is called twice here, each time as a separate request, and the last element is
        // the reply just sent.
        MyJSONObject sent = onServer().Get_jsonobj(onServer().length() - 1);
        assertEquals("Добрый день", sent.Get_str("text"));
        // The reply's server id is recorded in In.notAddToHistory. The next line checks that the
        // text shows once: splitting the screen text around one occurrence that has text on both
        // sides gives 2 pieces, and two occurrences would give 3.
        assertTrue(In.notAddToHistory.containsKey(sent.Get_str("id")));
        assertEquals(2, shown().split("Добрый день").length);
        assertFalse(G.uiCollection.Get(maria).haveNoAnswer);

        // A second operator with his own API client writes to the same visitor, and settle lets
        // the pushed event reach the open chat before the check.
        API oleg = new API(MyJSONObject.create().Put("login", "oleg").Put("password", "oleg-pass").Put("token", "oleg-phone"));
        oleg.AddMethod("sendMessage", MyJSONObject.create().Put("username", maria).Put("text", "Олег на связи"));
        oleg.Send();
        StartScreen.settle();
        assertTrue(shown().contains("Олег на связи"));
    }

    @Test
    public void ownMessageIsEditedDeletedAndShowsWhenRead() throws Exception
    {
        // Изменить loads the text of the long-pressed own message into the reply field.
        steps("hold:Здравствуйте! Уточняю, минуту.|tap:Изменить");
        assertEquals("Здравствуйте! Уточняю, минуту.", box());
        // Sending while editing replaces the message on screen and on the server instead of adding
        // a new one.
        steps("type:Заказ приедет завтра|tap:Отправить");

        assertTrue(shown().contains("Заказ приедет завтра"));
        assertFalse(shown().contains("Уточняю"));
        assertTrue(onServer().toString().contains("Заказ приедет завтра"));

        // The visitor reading the chat makes the screen show the read mark.
        post("visitor/read", MyJSONObject.create().Put("username", maria));
        assertTrue(shown().contains("прочитано"));

        // Deleting removes the message from the screen and from the server's history.
        steps("hold:Заказ приедет завтра|tap:Удалить");
        assertFalse(shown().contains("Заказ приедет завтра"));
        assertFalse(onServer().toString().contains("Заказ приедет завтра"));
    }

    @Test
    public void unsentMessageIsCancelledLinksOpenAndTextsCopy() throws Exception
    {
        String domain = App.domain;
        // With the app pointed at this address the send cannot finish, so the reply stays pending
        // and shows Отправка….
        App.domain = "http://127.0.0.1:9/";
        steps("type:Не дойдёт|tap:Отправить");
        assertTrue(shown().contains("Отправка…"));
        // Tapping the pending message and confirming cancels it: it leaves the screen, and the
        // MessagesSender queue for this visitor is empty.
        steps("tap:Не дойдёт|tap:Да");
        App.domain = domain;
        assertFalse(shown().contains("Не дойдёт"));
        assertTrue(MessagesSender.Get(maria).isEmpty());

        // Copying puts the message text, and nothing else, into the first item of the primary
        // clip.
        steps("hold:Жду ответа|tap:Копировать");
        ClipboardManager clipboard = (ClipboardManager) screen.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Жду ответа", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A visitor's message holding a link offers to open it on tap, which starts an ACTION_VIEW
        // intent with that URL as its data.
        post("visitor/message", MyJSONObject.create().Put("username", maria).Put("text", "Вот эта: https://knigi.example/solaris"));
        steps("tap:Вот эта: https://knigi.example/solaris|tap:Открыть https://knigi.example/solaris");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://knigi.example/solaris", view.getDataString());
    }

    @Test
    public void loadHistoryEmptiesTheChatAndShowsTheServersHistory() throws Exception
    {
        // A message that exists only in the local collection is put there through DumpMain.update,
        // so the history load has to drop it rather than merge with it.
        Map<String, List<UICollection.Message>> local = new HashMap<>();
        local.put(maria, Collections.singletonList(UICollection.Message.New(maria, MyJSONObject.create().Put("id", "1").Put("text", "Только здесь"), new MySimpleDateFormat())));
        DumpMain.update(new HashMap<>(), local, "");

        steps("tap:@llUserName|tap:Загрузить историю");

        assertFalse(shown().contains("Только здесь"));
        assertTrue(shown().contains("Здравствуйте, когда привезут мой заказ?"));
        // After the load, the collection holds as many messages for the visitor as the server
        // does.
        assertEquals(onServer().length(), G.uiCollection.SelectMessages(maria).size());
    }

    @Test
    public void templatesAreListedPickedSearchedAddedAndRemoved() throws Exception
    {
        // The template list shows its headings, and picking a template puts its text into the
        // reply field.
        steps("tap:Шаблоны");
        assertTrue(shown().contains("ПРИВЕТСТВИЕ"));
        steps("tap:Сроки доставки");
        assertEquals("Доставка по Москве занимает 1-2 дня.", box());

        // Typing курьер searches the templates, and picking the match fills the reply field.
        steps("type:курьер|tap:Стоимость курьера");
        assertEquals("Курьерская доставка стоит 300 рублей.", box());

        // A template saved from the list shows in it, and a long press on it offers Удалить.
        steps("tap:Шаблоны|tap:+ Добавить шаблон|type:Оплата картой|tap:Сохранить");
        assertTrue(shown().contains("Оплата картой"));
        steps("hold:Оплата картой|tap:Удалить");
        assertFalse(shown().contains("Оплата картой"));
    }

    @Test
    public void pickedFileIsUploadedAndItsLinkShows() throws Exception
    {
        File note = new File("target/note.txt");
        Files.write(note.toPath(), "Счёт №5".getBytes(StandardCharsets.UTF_8));

        // The first tap opens the attachment choice, the second chooses a plain file, and pick
        // hands the app the path.
        steps("tap:Файл|tap:Файл|pick:" + note.getPath());

        // The server keeps the upload under files/1/ with its own name, and the link must serve
        // back the same bytes.
        String link = server.url() + "files/1/note.txt";
        assertTrue(shown().contains(link));
        assertEquals("Счёт №5", new String(new URL(link).openStream().readAllBytes(), StandardCharsets.UTF_8));
        // No Temp folder is left in the cache once the upload is done.
        assertFalse(new File(screen.get().getCacheDir(), "Temp").exists());
    }

    @Test
    public void pickedImageShowsItsPreview() throws Exception
    {
        steps("tap:Файл|tap:Изображение|pick:src/main/res/mipmap/ic_launcher.png");

        // The message row is found by its link text, and the ivPreview of that same row must be
        // visible and 48 wide.
        View text = StartScreen.find(screen.get().getWindow().getDecorView(), server.url() + "files/1/ic_launcher.png");
        View preview = ((View) text.getParent()).findViewById(R.id.ivPreview);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(48, preview.getLayoutParams().width);
    }

    @Test
    public void emptyReplySendsNothing() throws Exception
    {
        // A reply of spaces only queues nothing in MessagesSender and leaves the server's history
        // length as it was.
        int before = onServer().length();

        steps("type:   |tap:Отправить");

        assertTrue(MessagesSender.Get(maria).isEmpty());
        assertEquals(before, onServer().length());
    }

    @Test
    public void anotherVisitorTappedAfterBackComesToTheFront() throws Exception
    {
        // Going back and tapping another visitor makes that visitor Chat.curUser and brings his
        // chat to the front.
        steps("tap:Назад|tap:Иван");

        assertEquals("Иван", Chat.curUser.getDescr().toString());
        assertFalse(shown().contains("Светлана"));
    }

    /**
     * With "Передать" shown, for Иван (not waiting) and Мария (waiting, so "Завершить" shows too).
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void chatBarControlsKeepTheirPlacesWhileAnotherOperatorIsOnline() throws Exception
    {
        // Signing a second operator in through the raw api endpoint puts another operator online,
        // which is when the switch button shows.
        post("api", MyJSONObject.create().Put("auth", MyJSONObject.create().Put("login", "oleg").Put("password", "oleg-pass").Put("token", "oleg-phone"))
                .Put("methods", new JSONArray().put(MyJSONObject.create().Put("method", "operatorAuth"))));

        for (String visitor : new String[]{"Иван", "Мария"})
        {
            // Each visitor is opened again from the lists so the bar is laid out for that
            // visitor's state.
            steps("tap:Назад|tap:" + visitor);
            View bar = screen.get().findViewById(R.id.content);
            View name = bar.findViewById(R.id.llUserName);
            assertEquals(View.VISIBLE, bar.findViewById(R.id.btnSwitchUser).getVisibility());
            assertEquals(visitor.equals("Мария"), bar.findViewById(R.id.btnFinishQuestion).getVisibility() == View.VISIBLE);
            assertTrue(name.isClickable() && name.getWidth() > 0);

            // Each pair of distinct visible controls must not overlap horizontally: for example,
            // right edges at 40 and 100 with left edges at 0 and 40 pass, because 40 <= 40.
            int[] ids = {R.id.btnBack, R.id.ivUser, R.id.llUserName, R.id.btnSwitchUser, R.id.btnFinishQuestion};
            for (int a : ids)
                for (int b : ids)
                {
                    View va = bar.findViewById(a), vb = bar.findViewById(b);
                    if (a != b && va.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE)
                        assertTrue(va.getRight() <= vb.getLeft() || vb.getRight() <= va.getLeft());
                }
        }
    }

    @Test
    public void editLeftOpenEndsWhenAnotherVisitorsChatOpens() throws Exception
    {
        // An edit begun in one chat is dropped when another visitor's chat is opened, so the reply
        // field starts empty there.
        steps("hold:Здравствуйте! Уточняю, минуту.|tap:Изменить|tap:Назад|tap:Иван");
        assertEquals("", box());

        // The send in the new chat must not apply the old edit, so the first visitor's message
        // stays on the server unchanged and the new text never reaches her history.
        steps("type:Для Ивана|tap:Отправить");

        assertTrue(onServer().toString().contains("Здравствуйте! Уточняю, минуту."));
        assertFalse(onServer().toString().contains("Для Ивана"));
    }
}
