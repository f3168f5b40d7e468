package com.garbenia.verbox.core.face.chat.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.Users;
import com.garbenia.verbox.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The "all visitors" tab of the users screen, built on AllUsersExpandableListAdapter. Users gives
 * it its data once its view exists.
 */
public class UsersAllFragment extends Fragment
{
    AllUsersExpandableListAdapter adapter = null;
    ExpandableListView lv = null;

    AllUsersExpandableListAdapter CreateAdapter(Context context)
    {
        return new AllUsersExpandableListAdapter(context, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        lv = (ExpandableListView) inflater.inflate(R.layout.users_list, container, false);
        adapter = CreateAdapter(inflater.getContext());
        lv.setAdapter(adapter);

        // a tap opens the visitor's chat and marks the row
        lv.setOnChildClickListener((parent, v, groupPos, childPos, id) ->
        {
            UICollection.User user = adapter.getChild(groupPos, childPos);
            if (user == null)
                return false;

            ((Users) requireParentFragment()).SelectRow(user.username);
            Main.hUsers(user);
            Main.hCmd(Main.cmd_smenu_show_content);
            return true;
        });

        // a long press on a visitor offers to hide them
        lv.setOnItemLongClickListener((parent, v, position, id) ->
        {
            long pos = lv.getExpandableListPosition(position);
            if (ExpandableListView.getPackedPositionType(pos) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
                return false;

            UICollection.User user = adapter.getChild(ExpandableListView.getPackedPositionGroup(pos), ExpandableListView.getPackedPositionChild(pos));
            if (user != null)
                Main.hCmd(Main.cmd_show_context_menu_hide_user, user);
            return user != null;
        });

        lv.setOnGroupExpandListener(groupPos -> SaveCondition(groupPos, true));
        lv.setOnGroupCollapseListener(groupPos -> SaveCondition(groupPos, false));

        return lv;
    }

    private void SaveCondition(int groupPos, boolean expanded)
    {
        UICollection.Site site = adapter.getGroup(groupPos);
        if (site != null)
            UsersLastFragment.groupsCondition.Put(site.sId, expanded);
    }

    /**
     * Shows the sites and their visitors; sites start expanded unless groupsCondition has them
     * collapsed. Operators are merged by site, as in the adapter.
     */
    public void Update(List<UICollection.Site> groups, List<List<UICollection.User>> users, Map<String, List<UICollection.Operator>> onlineOpers)
    {
        if (adapter == null)
            return;

        // the adapter empties the child lists it had before, so it gets lists of its own
        List<List<UICollection.User>> items = new ArrayList<>();
        for (List<UICollection.User> l : users)
            items.add(l == null ? null : new ArrayList<>(l));

        adapter.Update(groups, items, onlineOpers);

        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            UICollection.Site site = adapter.getGroup(i);
            if (site == null || UsersLastFragment.groupsCondition.optBoolean(site.sId, true))
                lv.expandGroup(i);
            else
                lv.collapseGroup(i);
        }
    }

    /**
     * Redraws the rows.
     */
    public void Update()
    {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Collapses every site when the one at groupPos is expanded, else expands every site.
     */
    public void ExpandCollapasAll(int groupPos)
    {
        if (lv == null)
            return;

        boolean expand = !lv.isGroupExpanded(groupPos);
        for (int i = 0; i < adapter.getGroupCount(); i++)
            if (expand)
                lv.expandGroup(i);
            else
                lv.collapseGroup(i);
    }
}
