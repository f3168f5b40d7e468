/*
 * Converts server results into collection updates and saved preferences. GetAuthData turns a
 * sign-in batch's results into a StructAuthData: its missed chats come from GetMissingChats and
 * its users from the private users helper. UpdateAuth then initialises the collection if needed,
 * stores the operator, merges the visitors and messages through update and saves the session.
 * UpdateMissingChats and UpdateMassGetHistory feed later results through the same update. Every
 * access to G.uiCollection happens inside a block synchronized on it.
 */
package com.garbenia.verbox.main;

import android.content.Context;

import com.garbenia.verbox.G;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.FileLog;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetSelectMap;
import com.garbenia.verbox.core.query.get.In;
import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructUpdateMissingChats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Applies the server's answers for Main and the push listener to the collection and the saved
 * session.
 */
public class DumpMain
{
    /**
     * A status from the server or another app (0 is depart, kept here as 2); -100 is none.
     */
    public void SaveOperStatus(int status, String from)
    {
        FileLog.d("SaveOperStatus : " + status + " from " + from);
        // -100 leaves Main, the collection and the preferences untouched.
        if (status == -100)
            return;
        // Example: a depart status 0 is stored as 2, while any other value passes through
        // unchanged.
        int s = status == 0 ? 2 : status;
        Main.operStatus = s;
        synchronized (G.uiCollection)
        {
            // When the collection holds no operator, only Main.operStatus and the preferences
            // receive the status.
            if (G.uiCollection.oper != null)
            {
                G.uiCollection.oper.status = s;
                G.uiCollection.SaveOperAuth();
            }
        }
        Config.getInstance().SavePrefAuth("", "operStatus", s);
    }

    /**
     * The users screen's lists, select maps and online operators, from the collection.
     */
    public In.Params GetParamsForUpdIface()
    {
        In.Params params = new In.Params();
        // The contacts and the select maps built from them are read under one lock, so the maps
        // match the lists they were built from.
        synchronized (G.uiCollection)
        {
            StructGetContacts c = G.uiCollection.GetContacts();
            StructGetSelectMap m = G.uiCollection.GetSelectMap(c.lGroupsLast, c.lUsersLast, c.lGroupsAll, c.lUsersAll);
            params.lGroupsLast = c.lGroupsLast;
            params.lUsersLast = c.lUsersLast;
            params.mSeletMapLast = m.last;
            params.lGroupsAll = c.lGroupsAll;
            params.lUsersAll = c.lUsersAll;
            params.mSelectMapAll = m.all;
            params.mOnlineOpers = G.uiCollection.GetOnlineOpersOnSite();
        }
        return params;
    }

    /**
     * Merges users and chats with empty maps for the other four kinds of data, then refreshes the
     * users; both calls share one lock, so no other thread sees the merge without the refresh.
     */
    public static void update(Map<String, UICollection.UserData> users, Map<String, List<UICollection.Message>> chats, String jabber)
    {
        synchronized (G.uiCollection)
        {
            G.uiCollection.Update(users, chats, new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), jabber);
            G.uiCollection.UpdateUsers();
        }
    }

    /**
     * Adds the "userdata" of a method's result to users.
     */
    private static void users(MyJSONObject result, Map<String, UICollection.UserData> users)
    {
        MyJSONObject userdata = result.Get_obj("userdata");
        Iterator<String> keys = userdata.keys();
        while (keys.hasNext())
        {
            // Entries whose userdata does not parse are skipped, and the map is keyed by the
            // parsed username, so a later entry with the same username replaces an earlier one.
            UICollection.UserData ud = UICollection.UserData.create(userdata.Get_obj(keys.next()));
            if (ud != null)
                users.put(ud.username, ud);
        }
    }

    /**
     * Merges the missed messages of the visitors the collection holds and tells them from the
     * visitors new to it.
     */
    public StructUpdateMissingChats UpdateMissingChats(Map<String, List<UICollection.Message>> missChats, String jabber)
    {
        // A null map gives a result whose two parts are both null.
        if (missChats == null)
            return new StructUpdateMissingChats(null, null);

        Map<String, List<UICollection.Message>> known = new HashMap<>();
        MyJSONArray unknown = MyJSONArray.create();
        synchronized (G.uiCollection)
        {
            // Example: missChats with visitors a and b while the collection holds only a gives
            // known {a} and unknown [b].
            for (Map.Entry<String, List<UICollection.Message>> e : missChats.entrySet())
                if (G.uiCollection.GetUser(e.getKey()) != null)
                    known.put(e.getKey(), e.getValue());
                else
                    unknown.put(e.getKey());
        }
        // Only the known visitors' messages are merged, with no user data; the unknown visitors'
        // messages are not merged here.
        update(new HashMap<>(), known, jabber);

        // The result carries all missed chats and the unknown usernames, and mapChatsOnUpdate
        // holds the part that was merged.
        StructUpdateMissingChats res = new StructUpdateMissingChats(missChats, unknown);
        res.mapChatsOnUpdate = known;
        return res;
    }

    /**
     * Username to messages, from clientsWithNewMessages' map and massGetHistory's "data".
     */
    public Map<String, List<UICollection.Message>> GetMissingChats(MyJSONObject clientsWithNewMessages, MyJSONObject massGetHistory)
    {
        Map<String, List<UICollection.Message>> res = new HashMap<>();
        // Both sources are read the same way; passing an empty object for clientsWithNewMessages
        // reads the history alone, as UpdateMassGetHistory does.
        for (MyJSONObject chats : new MyJSONObject[]{clientsWithNewMessages, massGetHistory.Get_obj("data")})
        {
            Iterator<String> keys = chats.keys();
            while (keys.hasNext())
            {
                String username = keys.next();
                List<UICollection.Message> list = UICollection.Message.New(username, chats.Get_arr(username));
                // Usernames whose array yields no messages are left out of the map.
                if (list.isEmpty())
                    continue;
                // A username present in both sources gets its history messages appended after its
                // clientsWithNewMessages list.
                if (res.containsKey(username))
                    res.get(username).addAll(list);
                else
                    res.put(username, list);
            }
        }
        return res;
    }

    /**
     * Stores a sign-in: the operator with his sites, the visitors and messages that came with it,
     * and the session a relaunch restores. "" on success, else the error to show.
     */
    public String UpdateAuth(Context context, StructAuthData data)
    {
        // Without an operator nothing is stored, and the localized error is returned.
        if (data.operatorAuth == null)
            return LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora);

        synchronized (G.uiCollection)
        {
            // InitDB runs only while bInitDB is false; otherwise only the operator is updated.
            if (!G.uiCollection.bInitDB)
                G.uiCollection.InitDB(context, data.login, data.pass, data.operatorChannel, data.org, data.operatorChannelGCM, data.operatorStatus);
            G.uiCollection.UpdateOperAuth(data.operatorAuth);
        }
        // Null maps become empty ones so update always gets maps, and the login is passed as the
        // jabber.
        update(data.missUsers != null ? data.missUsers : new HashMap<>(),
                data.missChats != null ? data.missChats : new HashMap<>(), data.login);

        Config.getInstance().SavePrefAuth(data.login, "pass", data.pass, "operatorChannel", data.operatorChannel,
                "operatorChannelGCM", data.operatorChannelGCM, "org", data.org, "local_time", data.local_time, "diff_msec", data.diff_msec);
        // The time and the newest message id saved here under the login are what a relaunch
        // resumes from.
        Config.getInstance().SaveTagTime(data.login, data.time, data.last_mess_id);
        return "";
    }

    /**
     * The session from a sign-in batch's results; a refused operatorAuth gives its descr as errMess.
     */
    public StructGetAuthData GetAuthData(String logSuffix, MyJSONObject operatorAuth, MyJSONObject clientsWithNewMessages, MyJSONObject clientsInActiveChats, MyJSONObject massGetHistory)
    {
        // oper can be null even when code is 1, so the error branch covers both a refused code and
        // an operator that does not parse.
        UICollection.OperatorAuth oper = UICollection.OperatorAuth.create(operatorAuth);
        FileLog.d("GetAuthData" + logSuffix + " : code = " + operatorAuth.Get_int("code", 0));
        if (operatorAuth.Get_int("code", 0) != 1 || oper == null)
        {
            String descr = operatorAuth.Get_str("descr");
            // An empty descr falls back to the localized message, and no session data is returned.
            return new StructGetAuthData(descr.isEmpty() ? LocaleController.getString("ne_udalos_avtorizovatsya", R.string.ne_udalos_avtorizovatsya) : descr, null);
        }

        StructAuthData d = new StructAuthData();
        d.login = oper.sJabber;
        d.pass = oper.sJabberPassword;
        d.operatorChannel = oper.sOperatorChannel;
        d.operatorChannelGCM = oper.sOperatorChannelGCM;
        d.org = oper.sOrg;
        d.time = operatorAuth.Get_str("time");
        d.push_time = d.time;
        d.operatorStatus = oper.status;
        d.local_time = System.currentTimeMillis();
        // The server clock minus the device clock, or 0 without serverTime. Example: serverTime
        // 1000500 with a local time of 1000000 gives 500.
        d.diff_msec = operatorAuth.Get_long("serverTime", d.local_time) - d.local_time;
        d.launch_main = true;
        d.operatorAuth = oper;
        // The missed chats combine the map nested inside clientsWithNewMessages' result with
        // massGetHistory's data.
        d.missChats = GetMissingChats(clientsWithNewMessages.Get_obj("clientsWithNewMessages"), massGetHistory);
        d.missUsers = new HashMap<>();
        // User data is gathered from all three results, and a later result's entry replaces an
        // earlier one for the same username.
        for (MyJSONObject result : new MyJSONObject[]{clientsWithNewMessages, clientsInActiveChats, massGetHistory})
            users(result, d.missUsers);

        // The newest message id resumes clientsWithNewMessages after a relaunch.
        for (List<UICollection.Message> chat : d.missChats.values())
            for (UICollection.Message m : chat)
                try
                {
                    // Ids that are not numbers are skipped; if none is numeric, last_mess_id keeps
                    // its initial value.
                    d.last_mess_id = Math.max(d.last_mess_id, Long.parseLong(m.sid));
                }
                catch (NumberFormatException ignore)
                {
                }
        return new StructGetAuthData("", d);
    }

    /**
     * Adds massGetHistory's visitors and their messages.
     */
    public void UpdateMassGetHistory(MyJSONObject massGetHistory)
    {
        Map<String, UICollection.UserData> users = new HashMap<>();
        users(massGetHistory, users);
        // The history is read alone by passing an empty clientsWithNewMessages object, and an
        // empty jabber goes to Update.
        update(users, GetMissingChats(MyJSONObject.create(), massGetHistory), "");
    }
}
