/*
 * Static helpers for the UI: posting work to the main thread through one shared Handler, reading
 * the screen configuration and a colour, making random hex strings, resolving ringtones, asking
 * for storage permission through the Main activity, and opening the dialer. Every helper that
 * needs a context reads App.applicationContext, so that field must be set before any of them runs.
 */
package com.garbenia.verbox.core.face.chat;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.garbenia.verbox.App;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;

import java.security.SecureRandom;

public class AndroidUtilities
{
    /**
     * Bound to the main looper, so a runnable posted from any thread runs on the UI thread;
     * cancelRunOnUIThread needs this same Handler to remove it.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final SecureRandom random = new SecureRandom();

    public static void runOnUIThread(Runnable runnable)
    {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay)
    {
        // A null runnable is ignored instead of being posted.
        if (runnable == null)
            return;
        // A delay of zero posts to the end of the main queue.
        if (delay == 0)
            handler.post(runnable);
        else
            handler.postDelayed(runnable, delay);
    }

    public static void cancelRunOnUIThread(Runnable runnable)
    {
        // Removes only the pending posts of this exact runnable instance; a run that has already
        // started is not stopped.
        if (runnable != null)
            handler.removeCallbacks(runnable);
    }

    public static boolean isOnMainThread()
    {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isTablet()
    {
        // Uses the smallest width, so the answer does not change when the device rotates.
        return App.applicationContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPort()
    {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return App.applicationContext.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The main colour's value, not its resource id.
     */
    public static int getMainColor()
    {
        return App.applicationContext.getResources().getColor(R.color.main);
    }

    /**
     * length random hex digits after the seed's hash, e.g. a new channel id or an instance id.
     */
    public static String generateHash(String seed, int length)
    {
        StringBuilder sb = new StringBuilder();
        // A null seed mixes in 0, so the digits then come only from the random source.
        long mix = seed == null ? 0 : seed.hashCode();
        // Each chunk is a random long XORed with the seed's hash and masked to 60 bits, so
        // toHexString gives at most 15 digits, fewer when the leading ones are zero; for example,
        // length 20 takes at least two chunks.
        while (sb.length() < length)
            sb.append(Long.toHexString((random.nextLong() ^ mix) & 0xfffffffffffffffL));
        // Cuts off the surplus from the last chunk; a length of 0 gives an empty string, and a
        // negative length makes substring throw.
        return sb.substring(0, length);
    }

    /**
     * The ringtone that value names, or def when value is empty.
     */
    public static Uri getRingtone(String value, Uri def)
    {
        // Null and empty are both treated as unset.
        if (value == null || value.isEmpty())
            return def;
        return Uri.parse(value);
    }

    public static CharSequence getRingtoneTitle(Uri uri)
    {
        if (uri == null)
            return "";
        // Any failure while resolving the ringtone gives an empty title instead of being thrown.
        try
        {
            Ringtone ringtone = RingtoneManager.getRingtone(App.applicationContext, uri);
            // getRingtone can return null, for example when the URI names no playable sound.
            return ringtone == null ? "" : ringtone.getTitle(App.applicationContext);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Asks Main for the storage permissions where Android still has them (before API 33); true
     * when they are there.
     */
    public static boolean CheckStoragePermission(int requestCode)
    {
        // Returns true at once below API 23, where there are no runtime permissions, from API 33
        // up, and when there is no Main activity to make the request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || Main.Instance == null)
            return true;

        // Only the read permission is checked, even though the request below asks for both read
        // and write.
        if (Main.Instance.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            return true;
        // The answer arrives later in Main's onRequestPermissionsResult with this requestCode;
        // returning false tells the caller to wait for it.
        Main.Instance.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        return false;
    }

    /**
     * Opens the dialer with the number; the user places the call.
     */
    public static void Call(String phone)
    {
        // ACTION_DIAL only fills in the dialer, so it needs no CALL_PHONE permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // NEW_TASK is needed because the activity is started from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.applicationContext.startActivity(intent);
    }
}
