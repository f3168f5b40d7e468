package com.garbenia.verbox.core.face.chat.users;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garbenia.verbox.R;
import com.garbenia.verbox.core.MyJSONObject;

/**
 * The "last chats" tab of the users screen: the list of the all-visitors tab without the hidden
 * visitors' counter and menu.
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
        lv.setOnItemLongClickListener(null);
        return v;
    }
}
