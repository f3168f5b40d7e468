package com.garbenia.verbox;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.db.UICollection;

/**
 * The visitor-info panel.
 */
public class NewUserInfo extends Fragment
{
    public void Update(UICollection.User user)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SetBan(String ban, Main main)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowSendChat(Main main)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SwitchUser(Main main, String operatorJid)
    {
        throw new UnsupportedOperationException("gap");
    }
}
