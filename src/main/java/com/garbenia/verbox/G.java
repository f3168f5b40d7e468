package com.garbenia.verbox;

import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.query.get.In;

/**
 * Process-wide state. uiCollection is also the lock for its own data.
 */
public class G
{
    public static final UICollection uiCollection = new UICollection();
    public static final In in = new In();
    public static String ver = "";
    public static String curDir = "";
    public static boolean bigHdpi = false;
    /**
     * Server clock minus local clock, in ms.
     */
    public static int timeDiff = 0;

    public static void setTimeDiff(int diff)
    {
        timeDiff = diff;
    }
}
