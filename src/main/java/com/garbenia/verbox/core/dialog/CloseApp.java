package com.garbenia.verbox.core.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.LocaleController;

/**
 * Asks whether to close the app. Closing keeps the operator signed in (unlike the exit item) and
 * ends the process through Main.CloseApp.
 */
public class CloseApp
{
    private final Context context;
    private final Main owner;

    public CloseApp(Context context, LayoutInflater inflater, ViewGroup root, Main owner, String jabber, String pushToken)
    {
        this.context = context;
        this.owner = owner;
    }

    public void Show()
    {
        try
        {
            new AlertDialog.Builder(context)
                    .setMessage(LocaleController.getString("zakryty_prilozhenie", R.string.zakryty_prilozhenie))
                    .setNegativeButton(R.string.net, null)
                    .setPositiveButton(R.string.da, (dialog, which) -> owner.CloseApp())
                    .show();
        }
        catch (Exception ignore)
        {
        }
    }
}
