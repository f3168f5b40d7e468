/*
 * Tests how DumpMain turns the sign-in batch (operatorAuth, missed messages, history) into
 * StructGetAuthData, and how that data is saved and restored through Config and UICollection. The
 * JSON inputs are written with single quotes and built by small helpers for messages and visitors.
 * One test follows a sign-in from the batch to the database and the saved preferences, then
 * rebuilds it as a relaunch would, until SetAuthFlag ends it. Another checks that missed chats are
 * split between visitors already known and new ones.
 */
package com.garbenia.verbox.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garbenia.verbox.G;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructUpdateMissingChats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DumpMainTest
{
    /**
     * One operator on one site, with a second operator on that site; the later assertions read
     * jabber, jabberPassword, operatorChannel, org and the site's domain from it.
     */
    static final String OPERATOR_AUTH = "{'code':1,'operator':{'login':'op','jabber':'op@x','jabberPassword':'jp','fio':'Op','status':1,"
            + "'canViewTyping':1,'operatorChannel':'ch1','operatorChannelGCM':'gcm1','org':'org1'},"
            + "'sites':[{'id':'s1','domain':'site1.ru','operators':[{'jabber':'op2@x','fio':'Op2','online':1,'canViewTyping':0}]}],"
            + "'serverTime':1700000000000,'time':'1700000000000'}";

    static String message(String id, int fromUser)
    {
        // The seconds digit of the date is the id's last character, so "11" gives "2024-01-01
        // 10:00:01".
        return "{'id':'" + id + "','text':'t" + id + "','date':'2024-01-01 10:00:0" + id.charAt(id.length() - 1)
                + "','fromUser':" + fromUser + ",'operator':'','status':'delivered'}";
    }

    static String userdata(String username, String siteId)
    {
        // Every visitor built here is marked as waiting for an answer.
        return "{'username':'" + username + "','siteID':'" + siteId + "','descr':'Visitor " + username + "','haveNoAnswer':1}";
    }

    private final DumpMain main = new DumpMain();

    @Before
    public void setUp()
    {
        G.uiCollection.Create();
    }

    @Test
    public void refusedOperatorAuthGivesErrMess()
    {
        MyJSONObject empty = MyJSONObject.create();

        // A refused sign-in carries its descr into errMess and returns no data.
        StructGetAuthData r = main.GetAuthData(" (Auth)", MyJSONObject.create("{'code':0,'descr':'Неверный логин или пароль'}"), empty, empty, empty);
        assertEquals("Неверный логин или пароль", r.errMess);
        assertNull(r.data);

        // Without descr the error message must still be non-empty.
        r = main.GetAuthData(" (Auth)", MyJSONObject.create("{'code':0}"), empty, empty, empty);
        assertFalse(r.errMess.isEmpty());
    }

    @Test
    public void signInIsRestoredOnRelaunchUntilLogout()
    {
        // What Auth gets from its batch, then what Main's OnCreate does with it.
        StructGetAuthData r = main.GetAuthData(" (Auth)", MyJSONObject.create(OPERATOR_AUTH),
                MyJSONObject.create("{'code':1,'clientsWithNewMessages':{'v1':[" + message("11", 1) + "]},'userdata':{'v1':" + userdata("v1", "s1") + "}}"),
                MyJSONObject.create(), MyJSONObject.create("{'code':1,'data':{},'userdata':{}}"));
        assertEquals("", r.errMess);
        StructAuthData d = r.data;
        assertTrue(d.launch_main);
        assertEquals("op@x", d.login);
        assertEquals("jp", d.pass);
        // last_mess_id comes from the only missed message, id "11".
        assertEquals(11, d.last_mess_id);

        // The database is opened before the missed chats and the operator data are written, as
        // Main does after Auth.
        G.uiCollection.InitDB(RuntimeEnvironment.getApplication(), d.login, d.pass, d.operatorChannel, d.org, d.operatorChannelGCM, d.operatorStatus);
        main.UpdateMissingChats(d.missChats, d.login);
        assertEquals("", main.UpdateAuth(RuntimeEnvironment.getApplication(), d));
        // auth_flag true and main_logout false are what a relaunch reads as a signed-in session.
        Config.getInstance().SavePrefAuth(d.login, "auth_flag", true, "main_logout", false);
        // The single missed visitor v1 must now appear in the first list of last users.
        assertEquals(1, main.GetParamsForUpdIface().lUsersLast.get(0).size());

        // A relaunch: the saved session, and the collection from its database.
        StructGetAuthData saved = Config.getInstance().GetAuthData(" (Main)");
        assertEquals("", saved.errMess);
        assertTrue(saved.data.launch_main);
        assertEquals("op@x", saved.data.login);
        assertEquals("jp", saved.data.pass);
        assertEquals("ch1", saved.data.operatorChannel);
        assertTrue(Config.getInstance().IsAuthorized());

        // A fresh collection opened on the same database must see the operator, the site and v1's
        // message without any new request.
        UICollection c = new UICollection();
        c.InitDB(RuntimeEnvironment.getApplication(), saved.data.login, saved.data.pass, saved.data.operatorChannel, saved.data.org, saved.data.operatorChannelGCM, saved.data.operatorStatus);
        assertTrue(c.bInitOperAuth);
        assertEquals("jp", UICollection.OperatorAuth.create(c.GetOperAuth()).sJabberPassword);
        assertEquals("site1.ru", c.GetSiteDomain("s1"));
        assertEquals(1, c.SelectMessages("v1").size());

        // After SetAuthFlag for this login, the saved session no longer launches Main and the
        // operator no longer counts as signed in.
        Config.getInstance().SetAuthFlag("op@x");
        assertFalse(Config.getInstance().GetAuthData(" (Main)").data.launch_main);
        assertFalse(Config.getInstance().IsAuthorized());
    }

    @Test
    public void updateMissingChatsSplitsKnownAndNewVisitors()
    {
        G.uiCollection.InitDB(RuntimeEnvironment.getApplication(), "op@x", "jp", "ch1", "org1", "gcm1", 1);
        Map<String, UICollection.User> known = new HashMap<>();
        known.put("v1", UICollection.User.create(MyJSONObject.create(userdata("v1", "s1"))));
        // Only v1 is known before the missed chats arrive; v2 is new.
        G.uiCollection.Update(known);

        Map<String, List<UICollection.Message>> miss = main.GetMissingChats(
                MyJSONObject.create("{'v1':[" + message("11", 1) + "],'v2':[" + message("12", 1) + "]}"), MyJSONObject.create());
        // Both visitors stay in mapMissChats; only the known v1 goes to mapChatsOnUpdate and gets
        // its message stored, while the new v2 is only listed in update and is not added as a
        // user.
        StructUpdateMissingChats s = main.UpdateMissingChats(miss, "op@x");

        assertEquals(2, s.mapMissChats.size());
        assertEquals(Arrays.asList("v1"), Arrays.asList(s.mapChatsOnUpdate.keySet().toArray()));
        assertEquals("v2", s.update.Get_str(0));
        assertEquals(1, s.update.length());
        assertEquals(1, G.uiCollection.SelectMessages("v1").size());
        assertNull(G.uiCollection.GetUser("v2"));
        assertNotNull(G.uiCollection.GetUser("v1"));
    }
}
