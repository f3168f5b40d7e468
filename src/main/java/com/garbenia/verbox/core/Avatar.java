/*
 * Builds round avatar bitmaps for visitors and operators and a round status icon for a menu item.
 * Get picks a letter and a colour from the name, then reuses a cached bitmap for that pair or
 * draws one with Draw. The cache and Clear share the class lock. The status icon is drawn fresh on
 * each call and never cached.
 */
package com.garbenia.verbox.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.ImageView;

import com.garbenia.verbox.App;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.db.UICollection;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Avatars of visitors and operators: the first letter of the name on a circle whose colour comes
 * from the name. The status icon is a plain circle in the status colour.
 */
public class Avatar
{
    /**
     * Ten colours; Get picks one by the name's hash, so a given name always gets the same colour.
     */
    private static final int[] colors = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB, 0xFF4FC3F7, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};
    /**
     * Status 1 uses the online colour, -1 the invisible colour, and any other value the depart
     * colour.
     */
    private static final int status_online = 0xFF4CAF50, status_depart = 0xFFFF9800, status_invisible = 0xFF9E9E9E;

    /**
     * Letter and colour to the drawn avatar.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    public static void Set(UICollection.User user, ImageView iv)
    {
        iv.setImageBitmap(Get(user.getDescr()));
    }

    public static void Set(UICollection.Operator oper, ImageView iv)
    {
        iv.setImageBitmap(Get(oper.sFio));
    }

    /**
     * A null operator counts as online.
     */
    public static void Set(UICollection.OperatorAuth oper, MenuItem mi)
    {
        int status = oper == null ? 1 : oper.status;
        // Example: status 0 is neither 1 nor -1, so it gets the depart colour.
        int color = status == 1 ? status_online : status == -1 ? status_invisible : status_depart;
        // 24 dp in pixels, e.g. density 2.0 gives 48.
        int size = Math.round(24 * App.applicationContext.getResources().getDisplayMetrics().density);

        // An empty letter leaves only the coloured circle.
        mi.setIcon(new BitmapDrawable(App.applicationContext.getResources(), Draw(size, color, "")));
    }

    /**
     * Lets later calls redraw, e.g. after user_icon_size changes, since the size is not part of
     * the cache key.
     */
    public static synchronized void Clear()
    {
        cache.clear();
    }

    public static int Size()
    {
        return App.applicationContext.getResources().getDimensionPixelSize(R.dimen.user_icon_size);
    }

    private static synchronized Bitmap Get(CharSequence name)
    {
        String s = name == null ? "" : name.toString().trim();
        // A null or blank name shows "?"; otherwise the first char is upper-cased in the default
        // locale.
        String letter = s.isEmpty() ? "?" : s.substring(0, 1).toUpperCase(Locale.getDefault());
        // The mask clears the sign bit so the index is never negative, e.g. a hash of -7 becomes
        // 2147483641, and 2147483641 % 10 = 1.
        int color = colors[(s.hashCode() & 0x7fffffff) % colors.length];

        // Names sharing a first letter and a colour share one bitmap.
        String key = letter + color;
        Bitmap b = cache.get(key);
        if (b == null)
        {
            b = Draw(Size(), color, letter);
            cache.put(key, b);
        }
        return b;
    }

    private static Bitmap Draw(int size, int color, String letter)
    {
        // ARGB_8888 keeps the corners outside the circle transparent.
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);

        p.setColor(Color.WHITE);
        p.setTextSize(size / 2f);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextAlign(Paint.Align.CENTER);
        // Shifting by half of descent plus ascent puts the glyph's middle on the centre; e.g. size
        // 48, ascent -22 and descent 6 give y = 24 + 8 = 32.
        c.drawText(letter, size / 2f, size / 2f - (p.descent() + p.ascent()) / 2f, p);

        return b;
    }
}
