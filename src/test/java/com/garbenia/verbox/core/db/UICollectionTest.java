/*
 * Tests UICollection's contact lists, selection map and notification counts on a database that
 * Robolectric provides. setUp opens the database for one operator with two sites and loads the
 * hidden users. visitorWrites feeds one message event through the same Update call that incoming
 * events use. The tests then read the results back with GetContacts, GetSelectMap, GetUser and
 * SelectMessages.
 */
package com.garbenia.verbox.core.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.MySimpleDateFormat;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UICollectionTest
{
    /**
     * JUnit builds a new test instance for each method, so every test starts from a fresh
     * collection.
     */
    private final UICollection c = new UICollection();
    private final MySimpleDateFormat sdf = new MySimpleDateFormat(MySimpleDateFormat.patternDateTime);

    @Before
    public void setUp()
    {
        c.InitDB(RuntimeEnvironment.getApplication(), "op@x", "jp", "ch1", "org1", "gcm1", 1);
        // The two sites become the groups of GetContacts. Site s2 never gets a visitor, so its
        // user list stays empty.
        c.UpdateOperAuth(UICollection.OperatorAuth.create(MyJSONObject.create("{'operator':{'jabber':'op@x'},"
                + "'sites':[{'id':'s1','domain':'one.ru'},{'id':'s2','domain':'two.ru'}]}")));
        Config.getInstance().FillHiddenUsers("op@x");
    }

    /**
     * What In.Get passes for a "message" event of the visitor.
     */
    private void visitorWrites(String username, String id, int fromUser)
    {
        // The id digit is also appended to the seconds of the date, so id 1 is sent at 10:00:01
        // and id 3 at 10:00:03. A later id therefore means a later message. fromUser 1 marks a
        // message from the visitor and 0 one from the operator.
        MyJSONObject event = MyJSONObject.create("{'action':'message','id':'" + id + "','text':'hi','date':'2024-01-01 10:00:0" + id
                + "','fromUser':" + fromUser + ",'userdata':{'username':'" + username + "','siteID':'s1','descr':'" + username + "'}}");
        UICollection.UserData ud = UICollection.UserData.create(event.Get_obj("userdata"));
        Map<String, UICollection.UserData> users = new HashMap<>();
        users.put(username, ud);
        Map<String, List<UICollection.Message>> messages = new HashMap<>();
        messages.put(username, Collections.singletonList(UICollection.Message.New(username, event, sdf)));
        // Only the users and messages maps carry data; the other four are passed empty.
        c.Update(users, messages, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), "op@x");
    }

    @Test
    public void contactsPutChatsInBothListsAndLeaveHiddenOutOfAll()
    {
        visitorWrites("old", "1", 1);
        // "new" writes after "old" and so has the later date, which is why both lists order it
        // first.
        visitorWrites("new", "2", 1);
        Map<String, UICollection.User> quiet = new HashMap<>();
        quiet.put("quiet", UICollection.User.create(MyJSONObject.create("{'username':'quiet','siteID':'s1'}")));
        quiet.put("hidden", UICollection.User.create(MyJSONObject.create("{'username':'hidden','siteID':'s1'}")));
        // Users added without messages show only in the All list and never in Last.
        c.Update(quiet);
        // Hiding a user after adding it drops it from both lists and from iUserCount. That count
        // is 3 here: old, new and quiet.
        Config.getInstance().AddHiddenUser("s1", "hidden");

        StructGetContacts g = c.GetContacts();
        assertEquals(1, g.lGroupsLast.size());
        assertEquals("s1", g.lGroupsLast.get(0).sId);
        assertEquals(Arrays.asList("new", "old"), names(g.lUsersLast.get(0)));
        assertEquals(2, g.lGroupsAll.size());
        assertEquals(Arrays.asList("new", "old", "quiet"), names(g.lUsersAll.get(0)));
        assertEquals(3, g.lGroupsAll.get(0).iUserCount);
        assertEquals(0, g.lUsersAll.get(1).size());

        StructGetSelectMap m = c.GetSelectMap(g.lGroupsLast, g.lUsersLast, g.lGroupsAll, g.lUsersAll);
        // Each entry maps a username to its group index and row index. "old" sits in row 1 of
        // group 0 in Last, and "quiet" in row 2 of group 0 in All.
        assertArrayEquals(new Integer[]{0, 1}, m.last.get("old"));
        assertArrayEquals(new Integer[]{0, 2}, m.all.get("quiet"));

        Config.getInstance().ResetHiddenUsers("s1");
        // Resetting the hidden users brings the hidden user back, so group 0 of All holds 4 users.
        assertEquals(4, c.GetContacts().lUsersAll.get(0).size());
    }

    @Test
    public void visitorMessagesRaiseNotifUntilRead()
    {
        visitorWrites("v", "1", 1);
        visitorWrites("v", "2", 1);
        visitorWrites("v", "2", 1);
        visitorWrites("v", "3", 0);
        // notif is 2: ids 1 and 2 come from the visitor, the repeated id 2 is not counted again,
        // and id 3 comes from the operator. The repeated id is also stored only once, which leaves
        // 3 messages.
        assertEquals(2, c.GetUser("v").notif);
        assertEquals(1, c.GetCountUsersWhithNotify());

        // After Update with -1 for "v", no user counts as notified any more, while its messages
        // stay stored.
        c.Update("v", -1);
        assertEquals(0, c.GetCountUsersWhithNotify());
        assertEquals(3, c.SelectMessages("v").size());
    }

    /**
     * Lists the usernames in list order so that they can be compared with an expected order.
     */
    private static List<String> names(List<UICollection.User> users)
    {
        String[] names = new String[users.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = users.get(i).username;
        return Arrays.asList(names);
    }
}
