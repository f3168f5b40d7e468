package com.garbenia.verbox;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.face.ForegroundDetector;
import com.garbenia.verbox.core.face.chat.main.searchtempls.struct.SearchRes;
import com.garbenia.verbox.core.query.NullHostNameVerifier;

import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;

import javax.net.ssl.HttpsURLConnection;

public class App extends Application
{
    public static Context applicationContext;
    /**
     * The chat server's base URL and the push socket's, both ending in "/". The system properties
     * verbox.domain and verbox.push point them elsewhere, e.g. at this machine.
     */
    public static String domain;
    public static String push;

    public boolean bKeyboardShow = false;
    public int keyHeightShowLand, keyHeightHideLand, rootHeightWithKeyLand, rootHeightLand;
    public int keyHeightShowPort, keyHeightHidePort, rootHeightWithKeyPort, rootHeightPort;
    public TextView tvLoadingStatus;

    /**
     * Template search state: the last result, the pending search and whether the result must be
     * cleared.
     */
    public final SearchRes sr = new SearchRes(new ArrayList<String>(), new ArrayList<String>());
    public ScheduledFuture sf_p;
    public boolean bResetSearchResult = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        applicationContext = this;

        domain = System.getProperty("verbox.domain", LocaleController.getString("server_domain", R.string.server_domain));
        push = System.getProperty("verbox.push", LocaleController.getString("push_domain", R.string.push_domain));

        HttpsURLConnection.setDefaultHostnameVerifier(new NullHostNameVerifier());

        registerActivityLifecycleCallbacks(new ForegroundDetector());
    }
}
