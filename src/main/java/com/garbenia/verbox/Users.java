package com.garbenia.verbox;

import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.users.struct.StructGetChatOpers;

import java.util.List;
import java.util.Map;

/**
 * The users screen: the "last chats" and "all visitors" tabs.
 */
public class Users extends Fragment
{
    public static boolean bUpdateAll = false;
    public TextView tvTabNotif = null;

    public static void ResetStatic()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void RemoveUsers(List<String> usernames)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SelectRow(String username)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateLast(List<UICollection.Site> groups, List<List<UICollection.User>> users, Map<String, Integer[]> selectMap, Map<String, List<UICollection.Operator>> onlineOpers)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateAll(List<UICollection.Site> groups, List<List<UICollection.User>> users, Map<String, Integer[]> selectMap, Map<String, List<UICollection.Operator>> onlineOpers)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateChatOpers(StructGetChatOpers chatOpers)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void Update()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenuOnlineUser(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ExpandCollapasAll(int groupPos)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void UpdateAllForce()
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenuLastUsers(Main main, int groupPos, int childPos, String operLogin, String username, String descr, int type, String siteid)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowMenuLastUsers(Main main, String siteid, List<String> usernames, String operLogin, String descr)
    {
        throw new UnsupportedOperationException("gap");
    }
}
