package com.garbenia.verbox;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.MyJSONObject;

/**
 * The old visitor-info panel, shown before API 16: the new panel, whose view is rlUserInfo.
 */
public class UserInfo extends NewUserInfo
{
    public Handler hMain = null;
    public View rlUserInfo = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        rlUserInfo = view;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks for the visitor's name and saves it.
     */
    public void ShowEdit(Main main)
    {
        Ask(main, LocaleController.getString("imya_posetitelya", R.string.imya_posetitelya), user.descr, descr -> Send("editClient", user, MyJSONObject.create().Put("descr", descr), null));
    }

    public void ShowPaidVersionAdvertiseDialog(Main main)
    {
        new AlertDialog.Builder(main).setMessage(LocaleController.getString("dostupno_v_platnoy_versii", R.string.dostupno_v_platnoy_versii)).setPositiveButton(android.R.string.ok, null).show();
    }
}
