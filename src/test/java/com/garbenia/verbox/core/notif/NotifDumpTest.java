/*
 * Tests how NotifDump handles a "newTargetClient" event: the key_notif_get_target setting decides
 * whether a notification is posted, and when it is, the visitor's target becomes its text.
 */
package com.garbenia.verbox.core.notif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.MyJSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotifDumpTest
{
    @Before
    public void reset()
    {
        // Clears the creator's state and cancels its notifications, so the first check starts with
        // nothing posted.
        NotifCreator.getInstance().ResetAll();
        NotifCreator.getInstance().CancleAllNotifications();
    }

    @After
    public void tearDown()
    {
        // Removes the setting this test writes, so its last value does not carry over into other
        // tests.
        Config.pref_settings.remove("key_notif_get_target");
    }

    private List<Notification> posted()
    {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    @Test
    public void targetVisitorIsNotifiedUnlessTurnedOff()
    {
        MyJSONObject event = MyJSONObject.create().Put("action", "newTargetClient").Put("userdata", MyJSONObject.create()
                .Put("username", "v1").Put("siteID", "101").Put("descr", "Пётр").Put("target", "Купить книгу"));

        Config.pref_settings.Put("key_notif_get_target", false);
        // With the setting false the same event must post nothing.
        new NotifDump().Main(event);
        assertTrue(posted().isEmpty());

        Config.pref_settings.Put("key_notif_get_target", true);
        new NotifDump().Main(event);
        assertEquals(1, posted().size());
        // The notification text is the event's "target" field, not the visitor's description.
        assertEquals("Купить книгу", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
