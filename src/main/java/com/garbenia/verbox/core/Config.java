package com.garbenia.verbox.core;

import android.content.Context;
import android.net.Uri;

import com.garbenia.verbox.main.struct.StructAuthData;
import com.garbenia.verbox.main.struct.StructGetAuthData;
import com.garbenia.verbox.main.struct.StructPrefFields;

import java.util.List;

/**
 * The saved session and the preferences.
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
            throw new UnsupportedOperationException("gap");
        }

        public Uri Get_notif_sound(String key)
        {
            throw new UnsupportedOperationException("gap");
        }

        public CharSequence Get_notif_sound_title(String key)
        {
            throw new UnsupportedOperationException("gap");
        }
    }

    private static final Config instance = new Config();
    public static final PrefSettings pref_settings = new PrefSettings();

    /**
     * The session of a sign-in that Main has not taken up yet.
     */
    public StructAuthData data = null;

    public static Config getInstance()
    {
        return instance;
    }

    public static void FillSettings()
    {
        throw new UnsupportedOperationException("gap");
    }

    public static CharSequence GetBackgroundActivityName(String value)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean IsGooglServiceOnly()
    {
        throw new UnsupportedOperationException("gap");
    }

    public static boolean IsShowStatusNotification()
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructAuthData GetAuthData()
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructGetAuthData GetAuthData(String logSuffix)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String[] GetTagTime(StructAuthData data)
    {
        throw new UnsupportedOperationException("gap");
    }

    public long GetDelayMsecAfterPong()
    {
        throw new UnsupportedOperationException("gap");
    }

    public long NextPong(long delay, Context context, String login)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SavePongRes(Context context, String login, long time)
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean IsAuthorized()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Pong()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Pong(long delay, String login)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SaveTagTime(String jabber, String time, long lastMessID)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Save(String jabber, int operStatus)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SetAuthFlag(String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    /**
     * keyValues alternates keys and values, e.g. "auth_flag", true, "main_logout", false.
     */
    public void SavePrefAuth(String login, Object... keyValues)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void FillHiddenUsers(String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public StructPrefFields GetPrefFields(String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String GetLastModified(Context context, String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public long GetLastMessID(Context context, String jabber)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int CountHiddenUsers(String siteId)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ResetHiddenUsers(String siteId)
    {
        throw new UnsupportedOperationException("gap");
    }

    public MyJSONObject GetNotificationsChannels(List<String> keys)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SaveNotificationsChannels(MyJSONObject channels)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void startNotificationRepeate()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void stopNotificationRepeate()
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getNotificationRepeate()
    {
        throw new UnsupportedOperationException("gap");
    }

    public long getRemainingTimeBeforeRepeating()
    {
        throw new UnsupportedOperationException("gap");
    }

    public CharSequence getNotificationRepeateDescr(String value)
    {
        throw new UnsupportedOperationException("gap");
    }

    public int getNotificationRepeatStartSettings()
    {
        throw new UnsupportedOperationException("gap");
    }
}
