/*
 * Robolectric tests of the notification creator, read back through the shadow of the app's
 * NotificationManager. Before each test, reset() clears the creator's stored state and cancels
 * everything it posted, so no test sees another's messages. Tests feed visitor messages with
 * UpdateMess, post them with Notify, then inspect what was posted: the Intent behind the tap, the
 * text and the group alert behaviour. Other tests cover finding the message channel's sound after
 * that channel was replaced, the repeat job's return value and the check that reports a status
 * change.
 */
package com.garbenia.verbox.core.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garbenia.verbox.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifCreatorTest
{
    private final NotifCreator nc = NotifCreator.getInstance();

    @Before
    public void reset()
    {
        nc.ResetAll();
        nc.CancleAllNotifications();
    }

    private NotificationManager manager()
    {
        // The shadow records notifications per manager, so posted() must read this same
        // application-wide service that the creator posts to.
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> posted()
    {
        // Holds only what is still posted, so a notification the creator cancels drops out of this
        // list; the delete checks rely on that.
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void messageNotificationOpensTheLatestVisitorUntilDeleted()
    {
        nc.UpdateMess("site.example", "u1", "Иван", "Здравствуйте", "12:00");
        // UpdateMess only stores the message; nothing appears in posted() until Notify runs.
        nc.Notify();

        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        // getSavedIntent unwraps the PendingIntent, so the action and the target activity class of
        // a tap can be checked.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.garbenia.verbox.NOTIF_MESS_OPEN", open.getAction());
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        // The text is the time, a colon and the message: "12:00" and "Здравствуйте" give "12:00:
        // Здравствуйте".
        assertEquals("12:00: Здравствуйте", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("u1", nc.GetLastMessUn());

        // Deleting the only visitor must both clear the last username to "" and withdraw the
        // posted notification.
        nc.DeleteLast("u1");
        assertEquals("", nc.GetLastMessUn());
        assertTrue(posted().isEmpty());
    }

    @Test
    public void refreshAfterDeletingIsSilent()
    {
        nc.UpdateMess("site.example", "u1", "Иван", "Добрый день", "12:00");
        nc.UpdateMess("site.example", "u2", "Пётр", "Есть вопрос", "12:01");
        nc.Notify();
        // The first post of new messages alerts fully.
        assertEquals(Notification.GROUP_ALERT_ALL, posted().get(0).getGroupAlertBehavior());

        nc.DeleteNotif(new String[]{"u2"}, false);
        // After u2 is removed, the re-post must name u1 as the latest visitor and use
        // GROUP_ALERT_SUMMARY, which keeps a non-summary notification from sounding again.
        nc.Notify(false);

        assertEquals("u1", nc.GetLastMessUn());
        assertEquals(1, posted().size());
        assertEquals(Notification.GROUP_ALERT_SUMMARY, posted().get(0).getGroupAlertBehavior());
    }

    @Test
    public void messageSoundGoesToTheChannelTakenInPlaceOfAGoneOne()
    {
        String gone = nc.ChannelMessage();
        // The channel id is read first, then that channel is deleted and a new one is created
        // whose only link to it is its description.
        manager().deleteNotificationChannel(gone);
        NotificationChannel kept = new NotificationChannel("kept", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT);
        kept.setDescription(gone);
        manager().createNotificationChannel(kept);

        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        nc.ChannelMessageSetSound(sound);

        // The test expects the creator to locate the replacement through that description both
        // when setting the sound and when reading it back.
        assertEquals(sound, nc.ChannelMessageGetSound(null));
    }

    /**
     * onStartJob gets null instead of JobParameters, so the job must not read its parameters.
     */
    @Test
    public void repeatJobHasFinishedWhenItReturns()
    {
        // The repeat is shown at once: nothing is left running to hold the job until it is stopped
        // and asked to run again.
        assertFalse(Robolectric.buildService(RepeatNotificationJobService.class).create().get().onStartJob(null));
    }

    @Test
    public void statusUpdatesOnlyOnChange()
    {
        // ResetLastNotifStatus forgets the last value; the next call reports a change for any
        // status.
        nc.ResetLastNotifStatus();
        assertTrue(nc.IsUpdateNotifStatus(0));
        assertFalse(nc.IsUpdateNotifStatus(0));
        // Trace: 0 after a reset gives true, 0 again gives false, 2 gives true, and after another
        // reset 2 gives true again.
        assertTrue(nc.IsUpdateNotifStatus(2));
        nc.ResetLastNotifStatus();
        assertTrue(nc.IsUpdateNotifStatus(2));
    }
}
