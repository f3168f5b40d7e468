/*
 * Holds three kinds of pending notification (new messages, target visitors and visitors without an
 * answer). Each kind keeps an ordered map from a visitor to their recent lines, saved as JSON in
 * the "notif" preferences so that a later process can restore it. The Update and Delete methods
 * only change this state, apart from cancelling a kind that a delete leaves empty. Notify then
 * posts, refreshes or cancels each kind's notification, and it alerts only for kinds that changed
 * since its last pass. The class also builds the ongoing push-status notification and passes
 * channel sound settings on to NotificationsChannels.
 */
package com.garbenia.verbox.core.notif;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garbenia.verbox.App;
import com.garbenia.verbox.G;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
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

    /**
     * One notification per kind. users: username -> {"un","site","descr","lines"}, the latest
     * event last.
     */
    private static class Kind
    {
        /**
         * id serves as both the notification id and the PendingIntent request code, so each kind
         * replaces only its own notification.
         */
        final int id;
        /**
         * action is the Intent action that Main receives on a tap and also the notification's
         * group; key names this kind's array in the saved JSON.
         */
        final String action, key;
        /**
         * Insertion order matters: add removes a visitor and puts them back, so the last entry is
         * always the latest event, which is what last returns.
         */
        LinkedHashMap<String, MyJSONObject> users = new LinkedHashMap<>();
        /**
         * fresh marks a change since the last Notify and triggers an alert; shown records whether
         * this process has the notification posted, so refreshes and cancels happen only when it
         * is.
         */
        boolean fresh, shown;

        Kind(int id, String action, String key)
        {
            this.id = id;
            this.action = action;
            this.key = key;
        }
    }

    // Id 3 is the status notification of PushService.startForeground.
    private static final int STATUS_ID = 3, MAX_LINES = 5;
    private final Kind mess = new Kind(1, "com.garbenia.verbox.NOTIF_MESS_OPEN", "mess");
    private final Kind target = new Kind(2, "com.garbenia.verbox.NOTIF_TARGET_OPEN", "target");
    private final Kind noAns = new Kind(4, "com.garbenia.verbox.NOTIF_NOANS_OPEN", "noans");
    /**
     * Notify, Save, load and the deletes that cover every kind walk the kinds in this order.
     */
    private final Kind[] kinds = {mess, target, noAns};

    /**
     * loaded guards the one-time read of saved content; NeedRepeate sets needRepeat and the next
     * Notify uses it up.
     */
    private boolean loaded = false, needRepeat = false;
    /**
     * badge caches the unread count so that UpdateNotifBadge reposts only when it changes;
     * lastStatus starts at -100, which is none of the statuses 0 to 3, so the first status check
     * always reports a change.
     */
    private int badge = 0, lastStatus = -100;
    private NotificationsChannels channels;

    public void Notify()
    {
        Notify(false);
    }

    /**
     * Alerts for kinds with new events (and, when repeat follows NeedRepeate, for the messages);
     * notifications already shown are refreshed silently, empty ones are cancelled.
     */
    public void Notify(boolean repeat)
    {
        synchronized (this)
        {
            load();
            for (Kind k : kinds)
            {
                // For example, with repeat true after NeedRepeate, the message kind alerts even
                // when nothing new has arrived, while the other two kinds alert only when fresh.
                boolean alert = k.fresh || (repeat && needRepeat && k == mess);
                // An emptied kind is cancelled only if it is posted; a kind with visitors is
                // posted if it must alert or is already shown, which makes a silent refresh;
                // otherwise it stays hidden.
                if (k.users.isEmpty() && k.shown)
                    cancel(k);
                else if (!k.users.isEmpty() && (alert || k.shown))
                    post(k, alert);
                // Cleared for every kind whichever branch ran, so the same events never alert
                // twice.
                k.fresh = false;
            }
            needRepeat = false;
            // Saved on every pass so the pending content outlives the process.
            Save();
        }
        // Runs after the lock is released, once this pass has settled the state.
        RepeatNotifications.Companion.update();
    }

    public synchronized void NeedRepeate()
    {
        needRepeat = true;
    }

    public synchronized void UpdateMess(String siteDomain, String username, String descr, String text, String time)
    {
        // Only messages add to a visitor's lines; each line is the time, a colon, then the text.
        add(mess, siteDomain, username, descr, time + ": " + text, true);
    }

    public synchronized void UpdateTarget(String siteDomain, String username, String descr, String target)
    {
        // A target line replaces the visitor's earlier lines instead of being added to them.
        add(this.target, siteDomain, username, descr, target, false);
    }

    public synchronized void UpdateNoAns(String siteDomain, String username, String descr, String text, String time)
    {
        add(noAns, siteDomain, username, descr, time + ": " + text, false);
    }

    public synchronized String GetLastMessUn()
    {
        // Gives an empty string when no visitor is pending.
        return last(mess);
    }

    public synchronized String GetLastTargetUn()
    {
        return last(target);
    }

    public synchronized String GetLastNoAnsUn()
    {
        return last(noAns);
    }

    public synchronized void DeleteLast(String username)
    {
        delete(Arrays.asList(username), kinds);
    }

    public synchronized void DeleteLast(MyJSONArray usernames)
    {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < usernames.length(); i++)
            list.add(usernames.Get_str(i));
        delete(list, kinds);
    }

    /**
     * Drops the visitors from the message and no-answer notifications.
     */
    public synchronized void DeleteNotif(List<String> usernames)
    {
        delete(usernames, mess, noAns);
    }

    /**
     * As DeleteNotif(List); withTarget also drops them from the target notification.
     */
    public synchronized void DeleteNotif(String[] usernames, boolean withTarget)
    {
        if (withTarget)
            delete(Arrays.asList(usernames), kinds);
        else
            delete(Arrays.asList(usernames), mess, noAns);
    }

    public synchronized void CancleAllNotifications()
    {
        // Only the notifications are removed; the pending visitors stay, so a kind appears again
        // after its next new event.
        for (Kind k : kinds)
            cancel(k);
    }

    public synchronized void ResetAll()
    {
        // Set to loaded so the saved content is not read back over the cleared state. Posted
        // notifications stay until the next Notify cancels the kinds that are now empty but shown,
        // and the preferences change only at the next Save.
        loaded = true;
        needRepeat = false;
        for (Kind k : kinds)
        {
            k.users.clear();
            k.fresh = false;
        }
    }

    public synchronized void Save()
    {
        // Loads first, so that saving before any read does not overwrite the earlier process's
        // content with empty arrays.
        load();
        MyJSONObject jo = MyJSONObject.create();
        for (Kind k : kinds)
        {
            MyJSONArray ja = MyJSONArray.create();
            for (MyJSONObject u : k.users.values())
                ja.put(u);
            jo.Put(k.key, ja);
        }
        // The whole state is one JSON string under "pending"; apply writes it in the background.
        prefs().edit().putString("pending", jo.toString()).apply();
    }

    /**
     * The number of visitors with unread messages goes on the message notification.
     */
    public void UpdateNotifBadge()
    {
        int count;
        // The count is read under the collection's lock, which is released before this object's
        // lock is taken, so this method never holds both at once.
        synchronized (G.uiCollection)
        {
            count = G.uiCollection.GetCountUsersWhithNotify();
        }
        synchronized (this)
        {
            // An unchanged count returns early; a changed count reposts silently, and only when
            // the message notification is shown.
            if (count == badge)
                return;
            badge = count;
            if (mess.shown)
                post(mess, false);
        }
    }

    public synchronized void ResetLastNotifStatus()
    {
        // Makes the next IsUpdateNotifStatus call report a change.
        lastStatus = -100;
    }

    public synchronized boolean IsUpdateNotifStatus(int pushStatus)
    {
        // True only when the status differs from the last one seen; for example, 1 and then 1
        // again gives true and then false.
        if (pushStatus == lastStatus)
            return false;
        lastStatus = pushStatus;
        return true;
    }

    /**
     * pushStatus is PushListnerWrapper.Status(): 0 connected, 1 connecting, 2 offline, 3 checking.
     */
    public synchronized Notification GetNotifStatus(int pushStatus)
    {
        String text;
        switch (pushStatus)
        {
            case 0:
                text = LocaleController.getString("v_seti", R.string.v_seti);
                break;
            case 2:
                text = LocaleController.getString("net_soedineniya", R.string.net_soedineniya);
                break;
            case 3:
                text = LocaleController.getString("proverka_soedineniya", R.string.proverka_soedineniya);
                break;
            // Status 1 and any value not listed show as connecting.
            default:
                text = LocaleController.getString("podklyuchenie", R.string.podklyuchenie);
        }

        // Below API 26 the channel id is ignored, so an empty one is passed.
        return new NotificationCompat.Builder(App.applicationContext, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? channels().getStatusId() : "")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(LocaleController.getString("app_name", R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(intent("com.garbenia.verbox.NOTIF_STATUS_PRESS", STATUS_ID))
                .build();
    }

    public synchronized Uri ChannelMessageGetSound(Uri def)
    {
        Uri uri = channels().getMessageSound();
        // Falls back to def when the channel has no sound.
        return uri != null ? uri : def;
    }

    public synchronized Uri ChannelTargetGetSound(Uri def)
    {
        Uri uri = channels().getTargetSound();
        return uri != null ? uri : def;
    }

    public synchronized void ChannelMessageSetSound(Uri uri)
    {
        channels().setMessageSound(uri);
    }

    public synchronized void ChannelTargetSetSound(Uri uri)
    {
        channels().setTargetSound(uri);
    }

    public synchronized String ChannelMessage()
    {
        return channels().getMessageId();
    }

    public synchronized String ChannelTarget()
    {
        return channels().getTargetId();
    }

    /**
     * API 26+ only.
     */
    private NotificationsChannels channels()
    {
        if (channels == null)
            channels = new NotificationsChannels();
        return channels;
    }

    private NotificationManager manager()
    {
        return (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private android.content.SharedPreferences prefs()
    {
        return App.applicationContext.getSharedPreferences("notif", Context.MODE_PRIVATE);
    }

    /**
     * Reads the content saved by an earlier process once, before its first use.
     */
    private void load()
    {
        if (loaded)
            return;
        loaded = true;
        // A null result leaves every kind empty.
        MyJSONObject jo = MyJSONObject.create(prefs().getString("pending", ""));
        if (jo == null)
            return;
        for (Kind k : kinds)
        {
            MyJSONArray ja = jo.Get_arr(k.key);
            for (int i = 0; i < ja.length(); i++)
            {
                MyJSONObject u = ja.Get_jsonobj(i);
                // Visitors are keyed by their "un" field in saved order, so the latest one stays
                // last.
                k.users.put(u.Get_str("un"), u);
            }
        }
    }

    /**
     * Moves the visitor to the end; append keeps up to MAX_LINES lines, otherwise line replaces them.
     */
    private void add(Kind k, String site, String username, String descr, String line, boolean append)
    {
        load();
        // Removing the entry before putting it back moves the visitor to the end of the order.
        MyJSONObject u = k.users.remove(username);
        // When not appending, or for a visitor who is new to this kind, the old lines are dropped.
        MyJSONArray old = u != null && append ? u.Get_arr("lines") : MyJSONArray.create();
        MyJSONArray lines = MyJSONArray.create();
        // Keeps the newest MAX_LINES - 1 old lines so that, with the new line, there are at most
        // MAX_LINES. For example, with 7 old lines the loop starts at index 3 and copies indices 3
        // to 6, and the new line makes 5.
        for (int i = Math.max(0, old.length() - MAX_LINES + 1); i < old.length(); i++)
            lines.Put(old.Get_str(i));
        lines.Put(line);
        k.users.put(username, MyJSONObject.create().Put("un", username).Put("site", site).Put("descr", descr).Put("lines", lines));
        // Makes the next Notify alert for this kind.
        k.fresh = true;
    }

    private String last(Kind k)
    {
        load();
        String s = "";
        // Walks to the last key, which belongs to the visitor added most recently.
        for (String un : k.users.keySet())
            s = un;
        return s;
    }

    private void delete(List<String> usernames, Kind... from)
    {
        load();
        for (Kind k : from)
        {
            // Cancels only when this call removed someone and left the kind empty; a kind that
            // still has visitors keeps its notification until Notify refreshes it.
            if (k.users.keySet().removeAll(usernames) && k.users.isEmpty())
                cancel(k);
        }
    }

    private void cancel(Kind k)
    {
        manager().cancel(k.id);
        k.shown = false;
    }

    private PendingIntent intent(String action, int requestCode)
    {
        // CLEAR_TOP together with NEW_TASK brings an existing Main to the front instead of
        // stacking another one.
        Intent intent = new Intent(App.applicationContext, Main.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The per-kind request code with FLAG_UPDATE_CURRENT keeps one PendingIntent per kind,
        // updated in place; FLAG_IMMUTABLE is added from API 23, the first level that has it.
        return PendingIntent.getActivity(App.applicationContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * One visitor: his lines under his name; several: each one's latest line under the kind's title.
     */
    private void post(Kind k, boolean alert)
    {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        String title, text = "", site = null;
        // For a single visitor, each line is added in order and the content text ends as the
        // newest line.
        if (k.users.size() == 1)
        {
            MyJSONObject u = k.users.values().iterator().next();
            title = name(u);
            site = u.Get_str("site");
            MyJSONArray lines = u.Get_arr("lines");
            for (int i = 0; i < lines.length(); i++)
                style.addLine(text = lines.Get_str(i));
        }
        else
        {
            title = k == mess ? LocaleController.getString("novye_soobshcheniya", R.string.novye_soobshcheniya)
                    : k == target ? LocaleController.getString("celevye_klienty", R.string.celevye_klienty)
                    : LocaleController.getString("klienty_bez_otveta", R.string.klienty_bez_otveta);
            for (MyJSONObject u : k.users.values())
            {
                MyJSONArray lines = u.Get_arr("lines");
                // add always stores at least one line, so the last index is valid; text ends as
                // the newest visitor's line.
                style.addLine(text = name(u) + ": " + lines.Get_str(lines.length() - 1));
            }
        }

        // Target notifications use the target channel, and the other two kinds share the message
        // channel.
        NotificationCompat.Builder b = new NotificationCompat.Builder(App.applicationContext,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? (k == target ? channels().getTargetId() : channels().getMessageId()) : "")
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(text)
                .setSubText(site)
                .setStyle(style)
                .setNumber(k == mess ? badge : 0)
                .setAutoCancel(true)
                .setContentIntent(intent(k.action, k.id))
                // Its own group, so that a silent update is not bundled with the other kinds.
                .setGroup(k.action)
                .setSilent(!alert);

        if (alert && Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Below API 26 there are no channels: sound, light and vibration go on the notification.
            synchronized (Config.pref_settings)
            {
                // Settings are filled on demand if they are still empty, and read while their lock
                // is held.
                if (Config.pref_settings.length() == 0)
                    Config.FillSettings();
                b.setSound(Config.pref_settings.Get_notif_sound(k == target ? "key_notif_sound_target" : "key_notif_sound_mess"))
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
            }
        }

        manager().notify(k.id, b.build());
        // Marks the kind as posted so that Notify refreshes or cancels it later.
        k.shown = true;
    }

    private static String name(MyJSONObject u)
    {
        // Uses the username when the description is empty.
        return u.Get_str("descr").isEmpty() ? u.Get_str("un") : u.Get_str("descr");
    }
}
