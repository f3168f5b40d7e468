package com.garbenia.verbox.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.garbenia.verbox.App;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.face.chat.users.UsersLastFragment;
import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructPrefFields;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The saved session and the preferences. The session's values live in the "config" file under
 * "<login>|<key>"; "login" there names the current session's operator.
 */
public class Config
{
    /**
     * The "settings" preferences, refilled by FillSettings; also the lock for them.
     */
    public static class PrefSettings extends MyJSONObject
    {
        public boolean Get_bool(String key, boolean def)
        {
            return optBoolean(key, def);
        }

        /**
         * The system notification sound until one is chosen; null when silence was chosen.
         */
        public Uri Get_notif_sound(String key)
        {
            if (!has(key))
                return android.provider.Settings.System.DEFAULT_NOTIFICATION_URI;
            String value = Get_str(key);
            return value.isEmpty() ? null : Uri.parse(value);
        }

        public CharSequence Get_notif_sound_title(String key)
        {
            return AndroidUtilities.getRingtoneTitle(Get_notif_sound(key));
        }
    }

    private static final Config instance = new Config();
    public static final PrefSettings pref_settings = new PrefSettings();

    /**
     * The session of a sign-in that Main has not taken up yet.
     */
    public StructAuthData data = null;

    /**
     * Site id to the visitors the operator hid from the all-visitors list, for hiddenLogin.
     */
    private final Map<String, Set<String>> hiddenUsers = new HashMap<>();
    private String hiddenLogin = "";
    /**
     * When the foreground poll last got events.
     */
    private long pongTime = 0;

    public static Config getInstance()
    {
        return instance;
    }

    private static SharedPreferences sp(Context context)
    {
        return (context != null ? context : App.applicationContext).getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    /**
     * "" or null stands for the current session's login.
     */
    private static String login(String login)
    {
        return login == null || login.isEmpty() ? sp(null).getString("login", "") : login;
    }

    private static String key(String login, String key)
    {
        return login + "|" + key;
    }

    /**
     * Refills pref_settings in place from the "settings" file; call it holding pref_settings.
     */
    public static void FillSettings()
    {
        List<String> old = new ArrayList<>();
        Iterator<String> keys = pref_settings.keys();
        while (keys.hasNext())
            old.add(keys.next());
        for (String key : old)
            pref_settings.remove(key);

        for (Map.Entry<String, ?> e : App.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getAll().entrySet())
            pref_settings.Put(e.getKey(), e.getValue());
    }

    /**
     * The settings, loaded first when nothing is loaded yet; read them holding pref_settings.
     */
    private static PrefSettings settings()
    {
        if (pref_settings.length() == 0)
            FillSettings();
        return pref_settings;
    }

    /**
     * The entry shown for value in a list preference; value itself when it is not in the list.
     */
    private static CharSequence entry(int entriesId, int valuesId, String value)
    {
        int i = Arrays.asList(App.applicationContext.getResources().getStringArray(valuesId)).indexOf(value);
        return i < 0 ? value : App.applicationContext.getResources().getStringArray(entriesId)[i];
    }

    /**
     * Summary of key_delay_after_pong; "" describes the current value.
     */
    public static CharSequence GetBackgroundActivityName(String value)
    {
        return entry(R.array.delay_after_pong_entries, R.array.delay_after_pong_values,
                value.isEmpty() ? String.valueOf(getInstance().GetDelayMsecAfterPong()) : value);
    }

    /**
     * This build has no Google push service, so PushService always keeps its own connection.
     */
    public static boolean IsGooglServiceOnly()
    {
        return false;
    }

    public static boolean IsShowStatusNotification()
    {
        synchronized (pref_settings)
        {
            return settings().Get_bool("set_categ_show_status", true);
        }
    }

    /**
     * The current session as saved; launch_main tells whether it is signed in.
     */
    public StructAuthData GetAuthData()
    {
        SharedPreferences p = sp(null);
        StructAuthData d = new StructAuthData();
        d.login = login("");
        d.pass = p.getString(key(d.login, "pass"), "");
        d.operatorChannel = p.getString(key(d.login, "operatorChannel"), "");
        d.operatorChannelGCM = p.getString(key(d.login, "operatorChannelGCM"), "");
        d.org = p.getString(key(d.login, "org"), "");
        d.time = GetLastModified(null, d.login);
        d.push_time = d.time;
        d.last_mess_id = GetLastMessID(null, d.login);
        d.operatorStatus = p.getInt(key(d.login, "operStatus"), 1);
        d.local_time = p.getLong(key(d.login, "local_time"), 0);
        d.diff_msec = p.getLong(key(d.login, "diff_msec"), 0);
        d.launch_main = !d.login.isEmpty() && p.getBoolean(key(d.login, "auth_flag"), false);
        return d;
    }

    /**
     * errMess is set when the saved session is signed in but lacks what a relaunch needs.
     */
    public StructGetAuthData GetAuthData(String logSuffix)
    {
        StructAuthData d = GetAuthData();
        FileLog.d("GetAuthData" + logSuffix + " : " + d.login + " launch_main = " + d.launch_main);
        if (d.launch_main && (d.pass.isEmpty() || d.operatorChannel.isEmpty()))
            return new StructGetAuthData(StrGen.G(LocaleController.getString("ne_udalosy_inicializirovaty_dannye_operatora", R.string.ne_udalosy_inicializirovaty_dannye_operatora), logSuffix), null);
        return new StructGetAuthData("", d);
    }

    /**
     * {tag, time} to resume the push socket from: the reader's saved cursor.
     */
    public String[] GetTagTime(StructAuthData data)
    {
        return new String[]{"0", data.time.isEmpty() ? "0" : data.time};
    }

    public long GetDelayMsecAfterPong()
    {
        synchronized (pref_settings)
        {
            return settings().Get_long("key_delay_after_pong", 0);
        }
    }

    /**
     * Ms until the login's next pong is due (the last one plus delay); negative when overdue.
     */
    public long NextPong(long delay, Context context, String login)
    {
        return sp(context).getLong(key(login(login), "pongTime"), 0) + delay - System.currentTimeMillis();
    }

    public void SavePongRes(Context context, String login, long time)
    {
        sp(context).edit().putLong(key(login(login), "pongTime"), time).apply();
    }

    public boolean IsAuthorized()
    {
        return GetAuthData().launch_main;
    }

    /**
     * The foreground poll reached the server.
     */
    public void Pong()
    {
        pongTime = System.currentTimeMillis();
    }

    /**
     * Records the last foreground Pong as the login's pong once the saved one is due, so the push
     * listener does not take the server for lost when the app goes to the background.
     */
    public void Pong(long delay, String login)
    {
        if (login != null && pongTime > 0 && NextPong(delay, null, login) <= 0)
            SavePongRes(null, login, pongTime);
    }

    public void SaveTagTime(String jabber, String time, long lastMessID)
    {
        SavePrefAuth(jabber, "time", time, "lastMessID", lastMessID);
    }

    /**
     * Saves the status, the stop time and the collapsed groups of the last-chats list.
     */
    public void Save(String jabber, int operStatus)
    {
        SavePrefAuth(jabber, "operStatus", operStatus, "stopTime", String.valueOf(System.currentTimeMillis()),
                "groupsCondition", UsersLastFragment.groupsCondition.toString());
    }

    /**
     * A logout: the session no longer launches Main.
     */
    public void SetAuthFlag(String jabber)
    {
        SavePrefAuth(jabber, "auth_flag", false, "main_logout", true);
    }

    /**
     * keyValues alternates keys and values, e.g. "auth_flag", true, "main_logout", false. The login
     * becomes the current session's; "" means the current one, and without one nothing is saved.
     */
    public void SavePrefAuth(String login, Object... keyValues)
    {
        String l = login(login);
        if (l.isEmpty())
            return;

        SharedPreferences.Editor e = sp(null).edit().putString("login", l);
        for (int i = 0; i + 1 < keyValues.length; i += 2)
        {
            String k = key(l, (String) keyValues[i]);
            Object v = keyValues[i + 1];
            if (v instanceof Boolean)
                e.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer)
                e.putInt(k, (Integer) v);
            else if (v instanceof Long)
                e.putLong(k, (Long) v);
            else
                e.putString(k, String.valueOf(v));
        }
        e.apply();
    }

    public void FillHiddenUsers(String jabber)
    {
        synchronized (hiddenUsers)
        {
            hiddenLogin = login(jabber);
            hiddenUsers.clear();
            MyJSONObject jo = MyJSONObject.create(sp(null).getString(key(hiddenLogin, "hiddenUsers"), "{}"));
            Iterator<String> sites = jo.keys();
            while (sites.hasNext())
            {
                String site = sites.next();
                MyJSONArray ja = jo.Get_arr(site);
                Set<String> set = new HashSet<>();
                for (int i = 0; i < ja.length(); i++)
                    set.add(ja.Get_str(i));
                hiddenUsers.put(site, set);
            }
        }
    }

    private void saveHiddenUsers()
    {
        MyJSONObject jo = MyJSONObject.create();
        for (Map.Entry<String, Set<String>> e : hiddenUsers.entrySet())
            jo.Put(e.getKey(), new JSONArray(e.getValue()));
        SavePrefAuth(hiddenLogin, "hiddenUsers", jo.toString());
    }

    public void AddHiddenUser(String siteId, String username)
    {
        synchronized (hiddenUsers)
        {
            Set<String> set = hiddenUsers.get(siteId);
            if (set == null)
            {
                set = new HashSet<>();
                hiddenUsers.put(siteId, set);
            }
            set.add(username);
            saveHiddenUsers();
        }
    }

    public boolean IsHiddenUser(String siteId, String username)
    {
        synchronized (hiddenUsers)
        {
            Set<String> set = hiddenUsers.get(siteId);
            return set != null && set.contains(username);
        }
    }

    public int CountHiddenUsers(String siteId)
    {
        synchronized (hiddenUsers)
        {
            Set<String> set = hiddenUsers.get(siteId);
            return set == null ? 0 : set.size();
        }
    }

    public void ResetHiddenUsers(String siteId)
    {
        synchronized (hiddenUsers)
        {
            hiddenUsers.remove(siteId);
            saveHiddenUsers();
        }
    }

    public StructPrefFields GetPrefFields(String jabber)
    {
        String l = login(jabber);
        if (l.isEmpty())
            return null;

        SharedPreferences p = sp(null);
        StructPrefFields f = new StructPrefFields();
        f.operStatus = p.getInt(key(l, "operStatus"), 1);
        f.stopTime = p.getString(key(l, "stopTime"), "");
        f.jsonGCULast = MyJSONObject.create(p.getString(key(l, "groupsCondition"), "{}"));
        return f;
    }

    /**
     * The reader's saved cursor, "" when none.
     */
    public String GetLastModified(Context context, String jabber)
    {
        return sp(context).getString(key(login(jabber), "time"), "");
    }

    public long GetLastMessID(Context context, String jabber)
    {
        return sp(context).getLong(key(login(jabber), "lastMessID"), -1);
    }

    /**
     * Key to channel id, with a new id for a key that has none yet.
     */
    public MyJSONObject GetNotificationsChannels(List<String> keys)
    {
        MyJSONObject channels = MyJSONObject.create(sp(null).getString("notifChannels", "{}"));
        for (String key : keys)
            if (channels.Get_str(key).isEmpty())
                channels.Put(key, AndroidUtilities.generateHash(key, 10));
        return channels;
    }

    public void SaveNotificationsChannels(MyJSONObject channels)
    {
        sp(null).edit().putString("notifChannels", channels.toString()).apply();
    }

    /**
     * A repeat was scheduled now with the current interval.
     */
    public void startNotificationRepeate()
    {
        sp(null).edit().putLong("repeatStart", System.currentTimeMillis()).putInt("repeatSettings", getNotificationRepeate()).apply();
    }

    public void stopNotificationRepeate()
    {
        sp(null).edit().putLong("repeatStart", 0).putInt("repeatSettings", 0).apply();
    }

    /**
     * Minutes between repeated notifications, 0 for none.
     */
    public int getNotificationRepeate()
    {
        synchronized (pref_settings)
        {
            return settings().Get_int("key_new_messages_notification_repeat", 0);
        }
    }

    /**
     * Ms since the pending repeat was scheduled, 0 when none is.
     */
    public long getRemainingTimeBeforeRepeating()
    {
        long start = sp(null).getLong("repeatStart", 0);
        return start == 0 ? 0 : System.currentTimeMillis() - start;
    }

    /**
     * Summary of key_new_messages_notification_repeat; "" describes the current value.
     */
    public CharSequence getNotificationRepeateDescr(String value)
    {
        return entry(R.array.notification_repeat_entries, R.array.notification_repeat_values,
                value.isEmpty() ? String.valueOf(getNotificationRepeate()) : value);
    }

    /**
     * The interval the pending repeat was scheduled with, 0 when none is.
     */
    public int getNotificationRepeatStartSettings()
    {
        return sp(null).getInt("repeatSettings", 0);
    }
}
