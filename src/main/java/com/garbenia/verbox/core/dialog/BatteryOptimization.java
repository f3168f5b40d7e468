/*
 * Shows a yes/no dialog, when needed, asking the operator to exempt the app from battery
 * optimization, and on yes opens the system request screen for this package. The "Main"
 * preferences flag "battery_optimization_asked" records that the question was asked and is read
 * only when once is true.
 */
package com.garbenia.verbox.core.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import com.garbenia.verbox.R;
import com.garbenia.verbox.core.LocaleController;

/**
 * Asks the operator to exempt the app from battery optimization, so the push connection keeps
 * running in the background.
 */
public class BatteryOptimization
{
    /**
     * Eagerly created shared instance; the class keeps no fields, so every caller gets the same
     * stateless object.
     */
    private static final BatteryOptimization instance = new BatteryOptimization();

    public static BatteryOptimization getInstance()
    {
        return instance;
    }

    /**
     * Nothing happens when the app is already exempt. With once, the question is asked only the
     * first time.
     */
    public void Show(final Activity activity, boolean once)
    {
        // isIgnoringBatteryOptimizations exists only from API 23, so older systems return without
        // asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // A missing service or an app that is already exempt returns before the flag is written.
        if (power == null || power.isIgnoringBatteryOptimizations(activity.getPackageName()))
            return;

        SharedPreferences prefs = activity.getSharedPreferences("Main", Context.MODE_PRIVATE);
        if (once && prefs.getBoolean("battery_optimization_asked", false))
            return;
        // The flag is saved before the dialog appears, so a declined or failed dialog still counts
        // as asked.
        prefs.edit().putBoolean("battery_optimization_asked", true).apply();

        try
        {
            new AlertDialog.Builder(activity)
                    .setMessage(LocaleController.getString("razreshite_rabotu_v_fone", R.string.razreshite_rabotu_v_fone))
                    .setNegativeButton(R.string.net, null)
                    .setPositiveButton(R.string.da, (dialog, which) ->
                    {
                        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The "package:" URI tells the settings screen which app to exempt.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        try
                        {
                            // This can throw when no activity handles the intent, and the
                            // exception is swallowed.
                            activity.startActivity(intent);
                        }
                        catch (Exception ignore)
                        {
                        }
                    })
                    .show();
        }
        catch (Exception ignore)
        {
        }
    }
}
