package com.garbenia.verbox.core.face.chat.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;

/**
 * The "last chats" tab of the users screen: the list of the all-visitors tab without the hidden
 * visitors' counter; a long press offers to delete chats.
 */
public class UsersLastFragment extends UsersAllFragment
{
    /**
     * Saved state of the groups of both tabs, site id to true (expanded) or false (collapsed); a
     * site not in it is expanded.
     */
    public static MyJSONObject groupsCondition = MyJSONObject.create();

    @Override
    AllUsersExpandableListAdapter CreateAdapter(Context context)
    {
        return new AllUsersExpandableListAdapter(context, null, null)
        {
            @Override
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {
                View v = super.getGroupView(groupPosition, isExpanded, convertView, parent);
                v.findViewById(R.id.llCountIndicator).setVisibility(View.GONE);
                return v;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Main hands a visitor's row (8) or a site's (9) to Users.ShowMenuLastUsers
        lv.setOnItemLongClickListener((parent, view, position, id) ->
        {
            long pos = lv.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(pos);
            UICollection.Site site = adapter.getGroup(group);
            if (site == null)
                return false;

            if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
            {
                int child = ExpandableListView.getPackedPositionChild(pos);
                UICollection.User user = adapter.getChild(group, child);
                if (user == null)
                    return false;
                Main.hCmd(8, new Object[]{group, child, user.username, user.getDescr().toString(), user.notif, user.siteid});
            }
            else
            {
                List<String> usernames = new ArrayList<>();
                for (int i = 0; i < adapter.getChildrenCount(group); i++)
                    usernames.add(adapter.getChild(group, i).username);
                Main.hCmd(9, new Object[]{site.sId, usernames, site.sDomain});
            }
            return true;
        });
        return v;
    }
}
