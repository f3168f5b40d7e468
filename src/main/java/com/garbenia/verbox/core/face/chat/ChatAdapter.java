package com.garbenia.verbox.core.face.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.verbox.R;
import com.garbenia.verbox.core.db.UICollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the open chat: the messages of the current visitor, the visitor's on the left and the
 * operators' on the right.
 */
public class ChatAdapter extends BaseAdapter
{
    private static final int color_user = 0xFFEEEEEE, color_operator = 0xFFE3F2FD;

    /**
     * A message row's views.
     */
    public static class ViewHolder
    {
        public final LinearLayout row;
        public final LinearLayout llMessage;
        public final TextView tvText;
        public final TextView tvTime;
        public Item item = null;

        ViewHolder(View row)
        {
            this.row = (LinearLayout) row;
            llMessage = (LinearLayout) row.findViewById(R.id.llMessage);
            tvText = (TextView) row.findViewById(R.id.tvMessText);
            tvTime = (TextView) row.findViewById(R.id.tvMessTime);
        }
    }

    /**
     * One row of the chat.
     */
    public static class Item
    {
        public final UICollection.Message message;

        Item(UICollection.Message message)
        {
            this.message = message;
        }
    }

    private final LayoutInflater inflater;
    private final List<Item> items = new ArrayList<>();

    public ChatAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows; null empties the chat.
     */
    public void Set(List<UICollection.Message> messages)
    {
        items.clear();
        if (messages != null)
            for (UICollection.Message m : messages)
                items.add(new Item(m));

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Item getItem(int position)
    {
        return items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.chat_row, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder vh = (ViewHolder) convertView.getTag();
        vh.item = getItem(position);

        UICollection.Message m = vh.item.message;
        vh.row.setGravity(m.fromUser ? Gravity.LEFT : Gravity.RIGHT);
        vh.llMessage.setBackgroundColor(m.fromUser ? color_user : color_operator);
        vh.tvText.setText(m.text);
        vh.tvTime.setText(m.time);

        return convertView;
    }
}
