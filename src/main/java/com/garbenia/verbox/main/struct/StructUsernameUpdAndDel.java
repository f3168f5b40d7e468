package com.garbenia.verbox.main.struct;

import com.garbenia.verbox.core.MyJSONArray;

/**
 * Users of the collection to refresh and users to delete.
 */
public class StructUsernameUpdAndDel
{
    public MyJSONArray upd;
    public MyJSONArray del;

    public StructUsernameUpdAndDel(MyJSONArray upd, MyJSONArray del)
    {
        this.upd = upd;
        this.del = del;
    }
}
