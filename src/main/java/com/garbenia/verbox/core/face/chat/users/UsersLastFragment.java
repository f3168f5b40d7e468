package com.garbenia.verbox.core.face.chat.users;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.MyJSONObject;

/**
 * The "last chats" tab of the users screen.
 */
public class UsersLastFragment extends Fragment
{
    /**
     * Saved collapsed state of the groups, site id to state.
     */
    public static MyJSONObject groupsCondition = MyJSONObject.create();
}
