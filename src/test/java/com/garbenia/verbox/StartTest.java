/*
 * Builds Main with no saved session and checks that it finishes at once and starts Auth instead.
 * It then runs Auth, built from that intent, through setup, so Auth must start without a session.
 */
package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void withoutSavedSessionMainEndsOnAuth()
    {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).create();

        assertTrue(main.get().isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Auth.class.getName(), next.getComponent().getClassName());

        // setup runs create, start and resume on Auth, so the test fails if any of them throws
        // without a session.
        Robolectric.buildActivity(Auth.class, next).setup();
    }
}
