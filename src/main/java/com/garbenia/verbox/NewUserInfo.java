package com.garbenia.verbox;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.garbenia.verbox.core.Avatar;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONObject;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.query.API;

/**
 * The visitor-info panel.
 */
public class NewUserInfo extends Fragment
{
    UICollection.User user = null;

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

        Avatar.Set(user, v.findViewById(R.id.ivInfoUser));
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

    /**
     * "1" bans the visitor, "0" lifts the ban; the server's update flips the user menu's item.
     */
    public void SetBan(String ban, Main main)
    {
        Send("setBan", user, MyJSONObject.create().Put("ban", ban), null);
    }

    /**
     * Asks for an e-mail address, the visitor's at first, and has the chat's transcript sent there.
     */
    public void ShowSendChat(final Main main)
    {
        final UICollection.User u = user;
        Ask(main, LocaleController.getString("otpravity_perepisku", R.string.otpravity_perepisku), u.email, email ->
        {
            if (email.isEmpty())
                Toast.makeText(main, LocaleController.getString("vvedite_adres_email", R.string.vvedite_adres_email), Toast.LENGTH_LONG).show();
            else
                Send("sendChat", u, MyJSONObject.create().Put("email", email), null);
        });
    }

    /**
     * Hands the chat to the operator; it leaves this operator's chat and lists.
     */
    public void SwitchUser(Main main, String operatorJid)
    {
        final String username = user.username;
        Send("switchClient", user, MyJSONObject.create().Put("operator", operatorJid), () -> Main.HideChat(username));
    }

    interface Answer
    {
        void Take(String text);
    }

    /**
     * Asks for a text, showing text at first; OK hands it on trimmed.
     */
    static void Ask(Context context, CharSequence title, String text, final Answer answer)
    {
        final EditText box = new EditText(context);
        box.setText(text);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(box)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> answer.Take(box.getText().toString().trim()))
                .setNegativeButton(R.string.otmena, null)
                .show();
    }

    /**
     * Calls the server's method for the visitor (none when null); on success runs done, or else says it is done,
     * and on failure says why.
     */
    static void Send(String method, UICollection.User user, MyJSONObject params, final Runnable done)
    {
        if (user != null)
            params.Put("username", user.username);

        API.call(method, params, (result, message, data) ->
        {
            Context c = App.applicationContext;
            if (result == 1 && done != null)
                done.run();
            else
                Toast.makeText(c, result == 1 ? LocaleController.getString("gotovo", R.string.gotovo) : message.isEmpty() ? LocaleController.getString("ne_udalos_peredat_informatsiyu_na_server", R.string.ne_udalos_peredat_informatsiyu_na_server) : message, Toast.LENGTH_LONG).show();
        });
    }
}
