package com.garbenia.verbox.core.face.chat.users;

import androidx.fragment.app.Fragment;

/**
 * The "all visitors" tab of the users screen, built on AllUsersExpandableListAdapter.
 */
public class UsersAllFragment extends Fragment
{
}
