/*
 * Tests the sign-in screen and the users lists on their own, with no server: Auth is built
 * directly, and Users is hosted as a fragment in a bare AppCompatActivity and fed lists through
 * UpdateLast and UpdateAll. DialogText reads a view of the latest alert dialog, and User builds a
 * list entry with notif -1. Users.ResetStatic runs after each test, so a selection made in one
 * test is not seen by the next.
 */
package com.garbenia.verbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.users.AllUsersExpandableListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    @After
    public void tearDown()
    {
        Users.ResetStatic();
    }

    private static String DialogText(int id)
    {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void authWithAnEmptyFieldStaysAndSaysSo()
    {
        // Only the login is filled, so the empty password makes the sign-in show a message and
        // keeps the screen open.
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        ((TextView) auth.findViewById(R.id.edLogin)).setText("oper");

        auth.findViewById(R.id.btnSignIn).performClick();

        assertEquals("Введите логин и пароль", DialogText(android.R.id.message));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void authShowsWhyMainSignedOut()
    {
        // An intent carrying title and mess extras makes Auth show mess as the message of its
        // alert.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Auth.class).putExtra("title", "Ошибка").putExtra("mess", "Ваш токен недействителен");
        Robolectric.buildActivity(Auth.class, intent).setup();

        assertEquals("Ваш токен недействителен", DialogText(android.R.id.message));
    }

    private static UICollection.User User(String username, String descr)
    {
        UICollection.User u = new UICollection.User();
        u.username = username;
        u.descr = descr;
        u.notif = -1;
        return u;
    }

    @Test
    public void usersShowsBothListsAndATapSelectsTheVisitor()
    {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Users users = new Users();
        // commitNow attaches the fragment at once, so its view exists before the lists are set.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, users).commitNow();

        UICollection.Site site = new UICollection.Site();
        site.sId = "1";
        site.sDomain = "shop.example";
        site.iUserCount = 2;
        List<UICollection.Site> groups = Collections.singletonList(site);

        // The last-chats list gets one user and the all-visitors list gets both, and the maps
        // passed are left empty.
        users.UpdateLast(groups, Collections.singletonList(Arrays.asList(User("u1", "Анна"))), new HashMap<>(), new HashMap<>());
        users.UpdateAll(groups, Collections.singletonList(Arrays.asList(User("u1", "Анна"), User("u2", "Борис"))), new HashMap<>(), new HashMap<>());
        // Idling the main looper lets pending main-thread work run, so the rows exist before views
        // are searched.
        shadowOf(Looper.getMainLooper()).idle();

        View root = users.getView();
        // The site's heading shows its domain in upper case.
        assertNotNull(StartScreen.find(root, "SHOP.EXAMPLE"));
        assertNotNull(StartScreen.find(root, "Анна"));
        View row = StartScreen.find(root, "Борис");
        assertNotNull(row);

        // Walks up from the text view to the row that is a direct child of the list, which is the
        // view performItemClick and getPositionForView expect.
        while (!(row.getParent() instanceof ExpandableListView))
            row = (View) row.getParent();
        ExpandableListView lv = (ExpandableListView) row.getParent();
        lv.performItemClick(row, lv.getPositionForView(row), 0);

        // The selection records the username, not the shown name.
        assertEquals("u2", AllUsersExpandableListAdapter.select_username);
    }

    @Test
    public void siteRowShownAgainForAnotherSiteShowsThatSitesHiddenVisitors()
    {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Users users = new Users();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, users).commitNow();

        UICollection.Site shop = new UICollection.Site(), books = new UICollection.Site();
        shop.sId = "1";
        shop.sDomain = "shop.example";
        books.sId = "2";
        books.sDomain = "books.example";
        // A hidden user is recorded for the second site before the lists are built.
        Config.getInstance().AddHiddenUser("2", "u3");
        users.UpdateAll(Arrays.asList(shop, books), Arrays.asList(Arrays.asList(User("u1", "Анна")), Arrays.asList(User("u2", "Борис"))), new HashMap<>(), new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();

        View row = StartScreen.find(users.getView(), "Борис");
        while (!(row.getParent() instanceof ExpandableListView))
            row = (View) row.getParent();
        ExpandableListView lv = (ExpandableListView) row.getParent();
        // The list scrolled: the row of the shop now shows the books.
        View shopRow = lv.getExpandableListAdapter().getGroupView(0, true, null, lv);
        // Passing shopRow as the view to reuse makes the adapter bind the same view to the second
        // site, so the indicator's click must act on site 2 and not on site 1.
        View booksRow = lv.getExpandableListAdapter().getGroupView(1, true, shopRow, lv);
        booksRow.findViewById(R.id.llCountIndicator).performClick();

        // Tapping the indicator shows the hidden users of site 2 again, which leaves none hidden
        // there.
        assertEquals(0, Config.getInstance().CountHiddenUsers("2"));
    }
}
