package com.garbenia.verbox.core.face.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Rows of the open chat: the messages of the current visitor.
 */
public class ChatAdapter extends BaseAdapter
{
    /**
     * A message row's views.
     */
    public static class ViewHolder
    {
    }

    /**
     * One row of the chat.
     */
    public static class Item
    {
    }

    @Override
    public int getCount()
    {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public Object getItem(int position)
    {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public long getItemId(int position)
    {
        throw new UnsupportedOperationException("gap");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        throw new UnsupportedOperationException("gap");
    }
}
