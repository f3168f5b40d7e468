/*
 * Hosts two tabs in a pager whose strip sits in the activity's action bar, and keeps their groups,
 * visitors and operators in static fields. Callers hand fresh lists to UpdateLast, UpdateAll or
 * UpdateChatOpers, which store them and call Show; Show passes the stored data to whichever tab
 * fragments have views. A tab whose view appears later gets the data through the child-fragment
 * callback registered in onCreate. The delete menus trim the collection and both lists, and the
 * hide menu records the visitor in Config and rebuilds the all-visitors list.
 */
package com.garbenia.verbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONArray;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.users.AllUsersExpandableListAdapter;
import com.garbenia.verbox.core.face.chat.users.UsersAllFragment;
import com.garbenia.verbox.core.face.chat.users.UsersLastFragment;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetChatOpers;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The users screen: the "last chats" and "all visitors" tabs. Their data is kept here, static, so a
 * recreated screen shows it again.
 */
public class Users extends Fragment
{
    /**
     * When true, the next onResume redraws both lists once and clears the flag.
     */
    public static boolean bUpdateAll = false;
    public TextView tvTabNotif = null;

    /**
     * Remove keeps one inner list per outer entry, so positions in usersLast and usersAll still
     * line up with the groups passed along with them.
     */
    private static List<UICollection.Site> groupsLast = new ArrayList<>(), groupsAll = new ArrayList<>();
    private static List<List<UICollection.User>> usersLast = new ArrayList<>(), usersAll = new ArrayList<>();
    /**
     * Only ever merged with putAll or cleared, so a key keeps its last list and keys from earlier
     * calls stay until ResetStatic.
     */
    private static final Map<String, List<UICollection.Operator>> opers = new HashMap<>();

    /**
     * Set when the tab's view is created and null until then, so Show, Update and
     * ExpandCollapasAll skip a tab that does not exist yet.
     */
    private UsersLastFragment last = null;
    private UsersAllFragment all = null;

    /**
     * Assigns new lists instead of clearing the old ones, so lists already handed to a tab are not
     * emptied under it; the adapter's selection and UsersLastFragment.groupsCondition are reset
     * too.
     */
    public static void ResetStatic()
    {
        bUpdateAll = false;
        groupsLast = new ArrayList<>();
        groupsAll = new ArrayList<>();
        usersLast = new ArrayList<>();
        usersAll = new ArrayList<>();
        opers.clear();
        AllUsersExpandableListAdapter.select_username = "";
        UsersLastFragment.groupsCondition = MyJSONObject.create();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // a tab gets the data once its list exists
        getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks()
        {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState)
            {
                // A recreated tab replaces the stored reference, and Show then refills both tabs,
                // not only the new one.
                if (f instanceof UsersLastFragment)
                    last = (UsersLastFragment) f;
                else if (f instanceof UsersAllFragment)
                    all = (UsersAllFragment) f;

                Show();
            }
        }, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The users layout's root is the ViewPager itself, so it is both the pager and the
        // returned view.
        ViewPager pager = (ViewPager) inflater.inflate(R.layout.users, container, false);

        // With this behaviour only the visible tab is resumed; the other stays started.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @Override
            public int getCount()
            {
                return 2;
            }

            @Override
            public Fragment getItem(int position)
            {
                // getCount is 2, so position 0 is the last-chats tab and 1 the all-visitors tab.
                return position == 0 ? new UsersLastFragment() : new UsersAllFragment();
            }

            @Override
            public CharSequence getPageTitle(int position)
            {
                return position == 0 ? LocaleController.getString("poslednie_chaty", R.string.poslednie_chaty) : LocaleController.getString("vse_posetiteli", R.string.vse_posetiteli);
            }
        });

        // the tab strip is in Main's action bar
        ActionBar ab = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        // Each step tolerates null, so without an action bar, custom view or tabs view the pager
        // works without a strip.
        View bar = ab == null ? null : ab.getCustomView();
        PagerSlidingTabStrip tabs = bar == null ? null : bar.findViewById(R.id.tabs);
        if (tabs != null)
            tabs.setViewPager(pager);

        return pager;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // back from the settings, which decide what a row shows
        if (bUpdateAll)
        {
            // Cleared before Update so a later resume does not redraw again unless the flag is set
            // anew.
            bUpdateAll = false;
            Update();
        }
    }

    private void Show()
    {
        // Hands over the current static lists; a tab not yet created gets the same data from the
        // lifecycle callback.
        if (last != null)
            last.Update(groupsLast, usersLast, opers);
        if (all != null)
            all.Update(groupsAll, usersAll, opers);
    }

    /**
     * Takes the visitors' chats out of the collection and both lists.
     */
    public void RemoveUsers(List<String> usernames)
    {
        // The usernames go into a JSON array for DeleteUsersAndMess, called under the collection's
        // lock.
        MyJSONArray ja = MyJSONArray.create();
        for (String username : usernames)
            ja.put(username);
        synchronized (G.uiCollection)
        {
            G.uiCollection.DeleteUsersAndMess(ja);
        }
        // Both lists are rebuilt rather than edited in place, so lists a tab still holds are not
        // changed behind it.
        usersLast = Remove(usersLast, usernames);
        usersAll = Remove(usersAll, usernames);
        Show();
    }

    /**
     * Example: users [[a, b], [c]] with usernames [b, c] gives [[a], []]; a null inner list
     * becomes an empty one, and the outer size never changes.
     */
    private static List<List<UICollection.User>> Remove(List<List<UICollection.User>> users, List<String> usernames)
    {
        List<List<UICollection.User>> res = new ArrayList<>();
        for (List<UICollection.User> l : users)
        {
            List<UICollection.User> r = new ArrayList<>();
            if (l != null)
                for (UICollection.User u : l)
                    if (!usernames.contains(u.username))
                        r.add(u);
            res.add(r);
        }
        return res;
    }

    /**
     * Marks the visitor's row in both lists.
     */
    public void SelectRow(String username)
    {
        // The selection is a static username in the adapter, so redrawing both tabs marks the row
        // wherever that visitor appears.
        AllUsersExpandableListAdapter.select_username = username;
        Update();
    }

    /**
     * selectMap is not needed: the selected row is found by its username.
     */
    public void UpdateLast(List<UICollection.Site> groups, List<List<UICollection.User>> users, Map<String, Integer[]> selectMap, Map<String, List<UICollection.Operator>> onlineOpers)
    {
        // The given lists are stored as they are; a null onlineOpers leaves the operators
        // unchanged.
        groupsLast = groups;
        usersLast = users;
        if (onlineOpers != null)
            opers.putAll(onlineOpers);
        Show();
    }

    /**
     * Same as UpdateLast for the all-visitors tab; selectMap is ignored here too.
     */
    public void UpdateAll(List<UICollection.Site> groups, List<List<UICollection.User>> users, Map<String, Integer[]> selectMap, Map<String, List<UICollection.Operator>> onlineOpers)
    {
        groupsAll = groups;
        usersAll = users;
        if (onlineOpers != null)
            opers.putAll(onlineOpers);
        Show();
    }

    /**
     * Does nothing when there is nothing to merge; otherwise the chat operators are merged into
     * the shared map and both tabs are refilled.
     */
    public void UpdateChatOpers(StructGetChatOpers chatOpers)
    {
        if (chatOpers == null || chatOpers.opers == null)
            return;

        opers.putAll(chatOpers.opers);
        Show();
    }

    /**
     * Redraws both lists.
     */
    public void Update()
    {
        // Calls each existing tab's own Update without new data, so the tab redraws what it
        // already holds.
        if (last != null)
            last.Update();
        if (all != null)
            all.Update();
    }

    /**
     * Offers to hide the visitor from the all-visitors list.
     */
    public void ShowMenuOnlineUser(final UICollection.User user)
    {
        // A one-item menu; choosing it saves the visitor as hidden for its site in Config and
        // rebuilds the all-visitors list.
        new AlertDialog.Builder(requireActivity())
                .setTitle(user.getDescr())
                .setItems(new CharSequence[]{LocaleController.getString("skryty_posetitelya", R.string.skryty_posetitelya)}, (dialog, which) ->
                {
                    Config.getInstance().AddHiddenUser(user.siteid, user.username);
                    UpdateAllForce();
                })
                .show();
    }

    /**
     * Forwards only when the all-visitors tab exists; otherwise the call does nothing.
     */
    public void ExpandCollapasAll(int groupPos)
    {
        if (all != null)
            all.ExpandCollapasAll(groupPos);
    }

    /**
     * Rebuilds the all-visitors list from the collection.
     */
    public void UpdateAllForce()
    {
        // Both values are read under the collection's lock, and the list is updated after the lock
        // is released; null contacts leave the list as it is.
        StructGetContacts contacts;
        Map<String, List<UICollection.Operator>> onlineOpers;
        synchronized (G.uiCollection)
        {
            contacts = G.uiCollection.GetContacts();
            onlineOpers = G.uiCollection.GetOnlineOpersOnSite();
        }

        if (contacts != null)
            UpdateAll(contacts.lGroupsAll, contacts.lUsersAll, null, onlineOpers);
    }

    /**
     * Offers to delete the visitor's chat from the last chats (a long press on its row).
     */
    public void ShowMenuLastUsers(Main main, int groupPos, int childPos, String operLogin, String username, String descr, int notif, String siteid)
    {
        // The single-row overload wraps the username in a one-element list and offers the
        // delete-chat item.
        ShowMenuLastUsers(main, descr, R.string.udality_chat, Collections.singletonList(username));
    }

    /**
     * Offers to delete the chats of all the site's visitors (a long press on the site).
     */
    public void ShowMenuLastUsers(Main main, String siteid, List<String> usernames, String operLogin, String domain)
    {
        // The site overload offers the delete-all-chats item, with the site's domain as the title.
        ShowMenuLastUsers(main, domain, R.string.udality_vse_chaty_sayta, usernames);
    }

    /**
     * The chats go from the collection and the lists, and Main drops their notifications.
     */
    private void ShowMenuLastUsers(Main main, String title, int item, final List<String> usernames)
    {
        new AlertDialog.Builder(main)
                .setTitle(title)
                .setItems(new CharSequence[]{getString(item)}, (dialog, which) ->
                {
                    // The local lists are trimmed before Main is told, so the rows are gone by the
                    // time Main handles the usernames.
                    RemoveUsers(usernames);
                    Main.hCmd(10, 1, 0, usernames.toArray(new String[0]));
                })
                .show();
    }
}
