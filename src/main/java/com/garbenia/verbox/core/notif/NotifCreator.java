package com.garbenia.verbox.core.notif;

import android.app.Notification;
import android.net.Uri;

import com.garbenia.verbox.core.MyJSONArray;

import java.util.List;

/**
 * The app's notifications: new messages, target visitors, visitors without an answer and the
 * push connection's status.
 */
public class NotifCreator
{
    private static final NotifCreator instance = new NotifCreator();

    public static NotifCreator getInstance()
    {
        return instance;
    }

    public void Notify()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Notify(boolean repeat)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void NeedRepeate()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateMess(String siteDomain, String username, String descr, String text, String time)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateTarget(String siteDomain, String username, String descr, String target)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateNoAns(String siteDomain, String username, String descr, String text, String time)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String GetLastMessUn()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String GetLastTargetUn()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String GetLastNoAnsUn()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void DeleteLast(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void DeleteLast(MyJSONArray usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void DeleteNotif(List<String> usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void DeleteNotif(String[] usernames, boolean flag)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void CancleAllNotifications()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ResetAll()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Save()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateNotifBadge()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ResetLastNotifStatus()
    {
        throw new UnsupportedOperationException("gap");
    }

    public boolean IsUpdateNotifStatus(int pushStatus)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Notification GetNotifStatus(int pushStatus)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Uri ChannelMessageGetSound(Uri def)
    {
        throw new UnsupportedOperationException("gap");
    }

    public Uri ChannelTargetGetSound(Uri def)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ChannelMessageSetSound(Uri uri)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ChannelTargetSetSound(Uri uri)
    {
        throw new UnsupportedOperationException("gap");
    }

    public String ChannelMessage()
    {
        throw new UnsupportedOperationException("gap");
    }

    public String ChannelTarget()
    {
        throw new UnsupportedOperationException("gap");
    }
}
