/*
 * Tells whether the device has a connected network and what kind it is. Each call asks the system
 * connectivity service through the application context; the single shared instance keeps no state.
 */
package com.garbenia.verbox.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garbenia.verbox.App;

public class ConnectionsManager
{
    private static final ConnectionsManager instance = new ConnectionsManager();

    public static ConnectionsManager getInstance()
    {
        return instance;
    }

    private NetworkInfo activeNetwork()
    {
        ConnectivityManager cm = (ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service, both queries treat the device as offline: isNetworkOnline gives
        // false and getNetworkType gives "none".
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public boolean isNetworkOnline()
    {
        NetworkInfo ni = activeNetwork();
        return ni != null && ni.isConnected();
    }

    /**
     * The type name, e.g. WIFI or MOBILE, or "none".
     */
    public String getNetworkType()
    {
        NetworkInfo ni = activeNetwork();
        return ni == null ? "none" : ni.getTypeName();
    }
}
