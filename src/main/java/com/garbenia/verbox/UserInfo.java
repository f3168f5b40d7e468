package com.garbenia.verbox;

import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.db.UICollection;

/**
 * The old visitor-info panel, shown before API 16.
 */
public class UserInfo extends Fragment
{
    public Handler hMain = null;
    public View rlUserInfo = null;

    public void Update(UICollection.User user)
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

    public void ShowEdit(Main main)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void SetBan(String ban, Main main)
    {
        throw new UnsupportedOperationException("gap");
    }

    public void ShowPaidVersionAdvertiseDialog(Main main)
    {
        throw new UnsupportedOperationException("gap");
    }
}
