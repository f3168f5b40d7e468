package com.garbenia.verbox.core;

import android.view.MenuItem;
import android.widget.ImageView;

import com.garbenia.verbox.core.db.UICollection;

/**
 * Avatars of visitors and operators.
 */
public class Avatar
{
    public static void Set(UICollection.User user, ImageView iv)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void Set(UICollection.Operator oper, ImageView iv)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void Set(UICollection.OperatorAuth oper, MenuItem mi)
    {
        throw new UnsupportedOperationException("gap");
    }

    public static void Clear()
    {
        throw new UnsupportedOperationException("gap");
    }

    public static int Size()
    {
        throw new UnsupportedOperationException("gap");
    }
}
