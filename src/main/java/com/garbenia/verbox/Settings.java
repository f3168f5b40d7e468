/*
 * Shows the app's settings screen, backed by a private shared-preferences file named "settings",
 * and keeps notification, battery and presence settings in step with the rest of the app. onCreate
 * loads Config from the stored settings, builds a custom action bar, inflates the preference XML
 * and attaches listeners that rewrite summaries, push ringtone choices to Android notification
 * channels or open system settings screens. onResume hides the battery-optimization entry once the
 * app is exempt, and onResume and onPause flip a static visibility flag that other code can read.
 * onStop reloads Config, restarts or stops repeated notifications if their interval changed, saves
 * the token and sets the activity result. Every read of Config.pref_settings here is done inside a
 * block synchronized on that object.
 */
package com.garbenia.verbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.face.SettingsActivity;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;
import com.garbenia.verbox.core.notif.NotifCreator;
import com.garbenia.verbox.core.notif.RepeatNotifications;
import com.garbenia.verbox.core.query.API;
import com.garbenia.verbox.core.service.PushService;

public class Settings extends SettingsActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Sent back to the caller as the "id_notif" result extra in onStop; nothing in this class
     * assigns it, so it stays -1.
     */
    private int curId = -1;
    /**
     * Static, so it describes whichever Settings instance was last resumed or paused, not one
     * particular activity.
     */
    private static boolean activityVisible = false;

    public static boolean isActivityVisible(){
        return activityVisible;
    }
    private static void activityResumed() { activityVisible = true; }
    private static void activityPaused() {activityVisible = false;}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Refreshes Config from stored preferences before any summary below reads from Config.
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        // A null parent is passed because setCustomView supplies the layout params on the next
        // line.
        View customView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.settings_actionbar, null);
        actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button btnBack = customView.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> onBackPressed());

        setContentView(R.layout.pref_act);

        final PreferenceManager manager = getPreferenceManager();
        // Must come before addPreferencesFromResource so the inflated preferences read and write
        // the "settings" file rather than the default preferences file.
        manager.setSharedPreferencesName("settings");
        manager.setSharedPreferencesMode(MODE_PRIVATE);
        addPreferencesFromResource(R.xml.settings);

        getListView().setBackgroundColor(Color.WHITE);

        // Both sound listeners set here are replaced later in this method by the channel-aware
        // ones on the same keys, because a Preference holds only one change listener.
        Preference notif_sound_mess = findPreference("key_notif_sound_mess");
        notif_sound_mess.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary(newValue.toString());
            return true;
        });
        Preference notif_sound_target = findPreference("key_notif_sound_target");
        notif_sound_target.setOnPreferenceChangeListener((preference, newValue) -> {
            preference.setSummary(newValue.toString());
            return true;
        });

        Preference key_delay_after_pong = findPreference("key_delay_after_pong");
        if (key_delay_after_pong!=null){
            // Returning false rejects the change; this listener is replaced further down, once the
            // summary has been filled in.
            key_delay_after_pong.setOnPreferenceChangeListener((preference, newValue) -> false);
        }

        Preference battery_optimization = findPreference("battery_optimization");
        if (battery_optimization!=null) {
            battery_optimization.setOnPreferenceClickListener(preference -> {
                // Battery-optimization exemption exists only from API 23, so on older devices a
                // click does nothing but consume the event.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager power = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
                    if (power == null) {
                        return true;
                    }
                    boolean ignoringOptimizations = power.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                    try {
                        // When the app is already exempt, the click opens the app's details page
                        // instead of asking for the exemption again.
                        if (ignoringOptimizations) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                            startActivity(intent);

                        } else {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            // NEW_TASK is needed because this intent is started from the
                            // application context, not from the activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + App.applicationContext.getPackageName()));
                            App.applicationContext.startActivity(intent);
                        }
                    } catch (Exception e) {
                    }
                }
                return true;
            });
        }

        Preference show_online = findPreference("set_categ_show_status");
        // A click reloads Config and restarts the push service, so the service picks up the
        // current status setting.
        show_online.setOnPreferenceClickListener(preference -> {
            synchronized (Config.pref_settings) {
                Config.FillSettings();
            }
            PushService.Start();
            return true;
        });

        Preference notif_get_target = findPreference("key_notif_get_target");
        if (notif_get_target!=null){
            notif_get_target.setOnPreferenceChangeListener((preference, newValue) -> true);
        }

        Preference notif_sound_mess_channel = findPreference("key_notif_sound_mess");
        if (notif_sound_mess_channel!=null) {
            // From API 26 the sound lives on the notification channel, so the summary is read from
            // the channel and falls back to the default notification sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notif_sound_mess_channel.setSummary(
                        AndroidUtilities.getRingtoneTitle(NotifCreator.getInstance().ChannelMessageGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI))
                );
            } else {
                // Before API 26 the summary comes from the title stored in Config's settings.
                synchronized (Config.pref_settings) {
                    notif_sound_mess_channel.setSummary(
                            Config.pref_settings.Get_notif_sound_title("key_notif_sound_mess")
                    );
                }
            }

            notif_sound_mess_channel.setOnPreferenceChangeListener((preference, newValue) -> {
                // The chosen value is turned into a ringtone URI, using the default notification
                // sound as the fallback, and that same URI drives both the summary and the channel
                // sound.
                Uri uri = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                preference.setSummary(AndroidUtilities.getRingtoneTitle(uri));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26+ the channel sound must be changed explicitly, since the stored
                    // preference alone does not change how the channel sounds.
                    NotifCreator.getInstance().ChannelMessageSetSound(uri);
                }
                return true;
            });
        }
        Preference notif_sound_target_channel = findPreference("key_notif_sound_target");
        if (notif_sound_target_channel!=null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notif_sound_target_channel.setSummary(
                        AndroidUtilities.getRingtoneTitle(NotifCreator.getInstance().ChannelTargetGetSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI))
                );
            } else {
                synchronized (Config.pref_settings) {
                    notif_sound_target_channel.setSummary(
                            Config.pref_settings.Get_notif_sound_title("key_notif_sound_target")
                    );
                }
            }

            notif_sound_target_channel.setOnPreferenceChangeListener((preference, newValue) -> {
                Uri uri = AndroidUtilities.getRingtone(newValue.toString(), android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
                preference.setSummary(AndroidUtilities.getRingtoneTitle(uri));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotifCreator.getInstance().ChannelTargetSetSound(uri);
                }
                return true;
            });
        }

        Preference notificationRepeate = findPreference("key_new_messages_notification_repeat");
        if (notificationRepeate != null) {
            // An empty string asks Config for the description of the currently stored repeat
            // setting.
            notificationRepeate.setSummary(
                    Config.getInstance().getNotificationRepeateDescr("")
            );
            // The summary is built from newValue because the stored value has not been updated yet
            // when this listener runs.
            notificationRepeate.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(
                        Config.getInstance().getNotificationRepeateDescr(newValue.toString())
                );
                return true;
            });
        }

        Preference notif_sound_mess_additional_settings = findPreference("key_notif_sound_mess_additional_settings");
        if (notif_sound_mess_additional_settings != null) {
            notif_sound_mess_additional_settings.setOnPreferenceClickListener(preference -> {
                // The per-channel system screen exists only from API 26, so on older versions the
                // click is consumed and nothing opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelMessage());
                    startActivity(intent);
                }
                return true;
            });
        }
        Preference notif_sound_target_additional_settings = findPreference("key_notif_sound_target_additional_settings");
        if (notif_sound_target_additional_settings != null) {
            notif_sound_target_additional_settings.setOnPreferenceClickListener(preference -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, App.applicationContext.getPackageName())
                            .putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, NotifCreator.getInstance().ChannelTarget());
                    startActivity(intent);
                }
                return true;
            });
        }

        if (key_delay_after_pong!=null) {
            // As with the repeat preference, an empty string describes the stored value and
            // newValue describes the pending one.
            key_delay_after_pong.setSummary(
                    Config.GetBackgroundActivityName("")
            );

            key_delay_after_pong.setOnPreferenceChangeListener((preference, newValue) -> {
                preference.setSummary(
                        Config.GetBackgroundActivityName(newValue.toString())
                );
                return true;
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);
            // The entry is removed only once the exemption is granted, so coming back from the
            // system dialog hides it.
            if (powerManager != null && powerManager.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName())) {
                Preference battery_optimization = findPreference("battery_optimization");
                if (battery_optimization != null) {
                    // The preference is taken off the screen right after this call.
                    battery_optimization.setShouldDisableView(false);
                    PreferenceScreen preferenceScreen = getPreferenceScreen();
                    if (preferenceScreen != null) {
                        preferenceScreen.removePreference(battery_optimization);
                    }
                }
            }
        }

        // Set after super.onResume so isActivityVisible reports true only once the activity is
        // resumed.
        activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The stored preferences may have changed while the screen was open, so Config is reloaded
        // before the repeat interval is compared.
        synchronized (Config.pref_settings) {
            Config.FillSettings();
        }

        int newRepeat = Config.getInstance().getNotificationRepeate();
        // Repeating is restarted or stopped only if the interval differs from the value recorded
        // when the settings were loaded at start.
        if (newRepeat != Config.getInstance().getNotificationRepeatStartSettings()) {
            if (newRepeat == 0) {
                RepeatNotifications.Companion.stop();
            } else {
                // Converts the interval in minutes to milliseconds, for example 5 gives 300000.
                long sleepTime = Config.getInstance().getNotificationRepeate() * 60000;
                long remainingTime = Config.getInstance().getRemainingTimeBeforeRepeating();
                // With a 5-minute interval and 120000 left before the next repeat, remainingTime
                // is smaller, so repeating starts after 300000 - 120000 = 180000; if remainingTime
                // were 300000 or more it would start with no given delay.
                if (remainingTime >= sleepTime){
                    RepeatNotifications.Companion.start();
                } else {
                    RepeatNotifications.Companion.start(sleepTime - remainingTime);
                }
            }
        }

        // The callback is empty, so the result of saving the token is ignored.
        API.SaveToken((retCode, message, result) -> {});

        Intent returnIntent = new Intent();
        // setResult is called in onStop, after the screen is already hidden.
        returnIntent.putExtra("id_notif",curId);
        setResult(Activity.RESULT_OK,returnIntent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }
}
