/*
 * Stand-in for the outside library support-v4 (not served by any registry): android-iconify's
 * IconTextView calls these two methods of it; they forward to androidx.
 */
package android.support.v4.view;

import android.view.View;

public class ViewCompat
{
    public static boolean isAttachedToWindow(View view)
    {
        return androidx.core.view.ViewCompat.isAttachedToWindow(view);
    }

    public static void postOnAnimation(View view, Runnable action)
    {
        androidx.core.view.ViewCompat.postOnAnimation(view, action);
    }
}
