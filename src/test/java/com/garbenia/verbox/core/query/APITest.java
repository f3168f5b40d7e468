/*
 * Tests API calls, Connection and Reader against a ChatServer started for each test, whose url()
 * becomes App.domain so requests reach it. signIn() sends operatorAuth and massGetHistory in one
 * request and returns each answer under its method name; visitor() acts as a site visitor by
 * posting JSON to "visitor/" endpoints. The tests cover sign-in, a refused password, a restored
 * session and logout, events read by Reader after visitor messages, replying to a waiting visitor,
 * and a stopped server.
 */
package com.garbenia.verbox.core.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garbenia.verbox.App;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.notif.PushNotif;
import com.garbenia.verbox.core.query.get.Reader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import chatserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class APITest
{
    private ChatServer server;
    private String token;

    @Before
    public void setUp() throws Exception
    {
        server = ChatServer.start(0);
        App.domain = server.url();
        // This token is what Reader and OperatorLogout are given below.
        token = new PushNotif(App.applicationContext).GenerateToken("test", "test");
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    private MyJSONObject signIn(String login, String password)
    {
        API api = new API(MyJSONObject.create().Put("login", login).Put("password", password));
        api.AddMethod("operatorAuth", MyJSONObject.create());
        api.AddMethod("massGetHistory", MyJSONObject.create().Put("haveNoAnswer", 1).Put("limit", 10));
        api.Send();
        // Only transport errors count here: a refused password still passes this check and shows
        // up as code 0 inside operatorAuth.
        assertFalse(api.WasError());
        return api.data;
    }

    private static MyJSONObject visitor(String action, MyJSONObject body)
    {
        // Visitor endpoints take a raw JSON body, so the content type is set by hand and the
        // parsed answer is read from jsonResponse.
        Connection c = new Connection("visitor/" + action, Collections.singletonMap("Content-Type", "application/json"));
        c.Send(body.toString(), null);
        return c.jsonResponse;
    }

    @Test
    public void signInGivesOperatorSitesAndWaitingVisitors()
    {
        MyJSONObject data = signIn("anna", "anna-pass");

        MyJSONObject auth = data.Get_obj("operatorAuth");
        // The defaults passed to Get_int are the failing values (0 here, -1 below), so a missing
        // field cannot pass by accident.
        assertEquals(1, auth.Get_int("code", 0));
        assertEquals("anna.sokolova", auth.Get_obj("operator").Get_str("jabber"));
        assertEquals(2, auth.Get_arr("sites").length());
        MyJSONObject waiting = data.Get_obj("massGetHistory").Get_obj("userdata");
        assertTrue(waiting.length() > 0);
        // massGetHistory was asked for haveNoAnswer 1, so the first waiting visitor must carry
        // that flag.
        assertEquals(1, waiting.Get_obj(waiting.keys().next()).Get_int("haveNoAnswer", 0));
    }

    @Test
    public void wrongPasswordIsRefusedAndItsTokenToo()
    {
        MyJSONObject auth = signIn("anna", "wrong").Get_obj("operatorAuth");
        assertEquals(0, auth.Get_int("code", -1));
        assertEquals("Неверный логин или пароль", auth.Get_str("descr"));

        // After a refused sign-in the static call is refused too; this answer carries code as the
        // string "0".
        assertEquals("0", API.SetOperatorStatus(1).Get_str("code"));
    }

    @Test
    public void restoredSessionWorksUntilLogout()
    {
        MyJSONObject op = signIn("oleg", "oleg-pass").Get_obj("operatorAuth").Get_obj("operator");
        // A restore signs in with the jabber and its password from operatorAuth.
        assertEquals(1, signIn(op.Get_str("jabber"), op.Get_str("jabberPassword")).Get_obj("operatorAuth").Get_int("code", 0));

        // The callback form answers later on the main looper; a one-element array lets the lambda
        // store the code.
        int[] result = {-1};
        API.SetOperatorStatus(0, (code, message, data) -> result[0] = code);
        // Sleeps 20 ms and runs the main looper's pending tasks, up to 100 rounds (about 2 s),
        // until the callback has set a code.
        for (int i = 0; i < 100 && result[0] == -1; i++)
        {
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException ignore)
            {
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, result[0]);

        // Once logged out, the same token is rejected by later calls.
        assertEquals("1", API.OperatorLogout(token).Get_str("code"));
        assertEquals("Ваш токен недействителен", API.OpenClientByCc("5001").Get_str("descr"));
    }

    private static MyJSONObject event(String body, String action)
    {
        // Splits the body into lines, parses them into objects and keeps the last one with the
        // given action, or null when none matches.
        MyJSONObject event = null;
        for (MyJSONObject jo : MyJSONObject.GetJSONObjects(body.split("\n")))
            if (jo.Get_str("action").equals(action))
                event = jo;
        return event;
    }

    @Test
    public void visitorMessageReachesOperatorThroughCometListen() throws Exception
    {
        MyJSONObject auth = signIn("anna", "anna-pass").Get_obj("operatorAuth");
        String channel = auth.Get_obj("operator").Get_str("operatorChannel");
        // Starting from operatorAuth's time, the reader only sees events that come after sign-in.
        Reader reader = new Reader(channel, token, auth.Get_str("time"));

        String username = visitor("open", MyJSONObject.create().Put("siteID", "102").Put("descr", "Пётр")).Get_str("username");
        String id = visitor("message", MyJSONObject.create().Put("username", username).Put("text", "Есть тюльпаны?")).Get_str("id");

        MyJSONObject event = event(reader.Get(5000, 15000), "message");
        assertEquals(id, event.Get_str("id"));
        assertEquals(username, event.Get_obj("userdata").Get_str("username"));

        // Last-Modified moves the cursor past the events read.
        reader.SetTagTime();
        assertEquals(event.Get_str("time"), reader.time);

        String id2 = visitor("message", MyJSONObject.create().Put("username", username).Put("text", "Алло")).Get_str("id");
        String body = reader.Get(5000, 15000);
        assertEquals(id2, event(body, "message").Get_str("id"));
        // The quote after the id keeps a longer id from matching: with id "1", a body holding "12"
        // followed by a quote does not count.
        assertFalse(body.contains(id + "\""));

        // An unknown channel gives an empty body, not an error.
        assertEquals("", new Reader("no-such-channel", token, "0").Get(5000, 15000));
    }

    @Test
    public void replyAnswersWaitingVisitor()
    {
        signIn("anna", "anna-pass");
        MyJSONArray waiting = MyJSONArray.create(Collections.singletonMap("v5003", 1));
        assertEquals(1, API.MassGetHistory(waiting).Get_obj("userdata").Get_obj("v5003").Get_int("haveNoAnswer", 0));

        API api = new API(MyJSONObject.create());
        api.AddMethod("sendMessage", MyJSONObject.create().Put("username", "v5003").Put("text", "Да, к девяти успеем."));
        api.Send();
        assertEquals(1, api.data.Get_obj("sendMessage").Get_int("code", 0));

        // Here the default is 1, the opposite of the expected 0, so the reply must actually clear
        // the flag.
        assertEquals(0, API.MassGetHistory(waiting).Get_obj("userdata").Get_obj("v5003").Get_int("haveNoAnswer", 1));
    }

    @Test
    public void unreachableServerIsAnErrorAndStaticCallsStayNonNull()
    {
        // Stopping the server early leaves every call below without a connection.
        server.stop();

        API api = new API(MyJSONObject.create());
        api.AddMethod("checkToken", MyJSONObject.create());
        api.Send();
        assertTrue(api.WasError());
        // Static calls return empty objects rather than null when the request fails, so their
        // callers can read them directly.
        assertEquals(0, API.MassGetHistory(MyJSONArray.create()).length());
        assertEquals(0, API.OpenClientByCc("5001").length());
    }
}
