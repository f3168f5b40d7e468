package com.garbenia.verbox.core.face;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.garbenia.verbox.Main;

/**
 * Counts the app's started activities; App registers it. The app is in the foreground while one
 * of them is started.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks
{
    private static int started = 0;

    public static boolean isForeground()
    {
        return started > 0;
    }

    public static boolean isBackground()
    {
        return started == 0;
    }

    /**
     * Another activity of the app, e.g. Settings, is in front of Main.
     */
    public static boolean isLaunchOtherActivity()
    {
        return started > 0 && !Main.isActivityVisible();
    }

    /**
     * Toasts are shown only over Main.
     */
    public static boolean isShowToast()
    {
        return Main.isActivityVisible();
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        started++;
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        if (started > 0)
            started--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }
}
