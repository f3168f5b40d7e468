package com.garbenia.verbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.Avatar;
import com.garbenia.verbox.core.db.UICollection;

/**
 * The visitor-info panel.
 */
public class NewUserInfo extends Fragment
{
    private UICollection.User user = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.new_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (user != null)
            Update(user);
    }

    /**
     * Shows the visitor's name, site, city, phone, e-mail, current page and visits; "-" stands for
     * an empty value.
     */
    public void Update(UICollection.User user)
    {
        this.user = user;

        View v = getView();
        if (v == null || user == null)
            return;

        String domain;
        synchronized (G.uiCollection)
        {
            domain = G.uiCollection.GetSiteDomain(user.siteid);
        }

        Avatar.Set(user, (ImageView) v.findViewById(R.id.ivInfoUser));
        ((TextView) v.findViewById(R.id.tvInfoName)).setText(user.getDescr());
        Set(v, R.id.tvInfoSite, domain);
        Set(v, R.id.tvInfoCity, user.city);
        Set(v, R.id.tvInfoPhone, user.phone);
        Set(v, R.id.tvInfoEmail, user.email);
        Set(v, R.id.tvInfoPage, user.lastTitle);
        Set(v, R.id.tvInfoVisits, user.visits > 0 ? String.valueOf(user.visits) : "");
    }

    private static void Set(View v, int id, String value)
    {
        ((TextView) v.findViewById(id)).setText(value == null || value.isEmpty() ? "-" : value);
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
