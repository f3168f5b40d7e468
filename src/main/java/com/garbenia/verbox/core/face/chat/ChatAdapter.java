package com.garbenia.verbox.core.face.chat;

import android.content.Context;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.BuildVars;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.struct.StructPreviewImage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * Rows of the open chat: the messages of the current visitor, the visitor's on the left and the
 * operators' on the right, then the operator's messages that are not sent yet.
 */
public class ChatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    private static final int color_user = 0xFFEEEEEE, color_operator = 0xFFE3F2FD, color_queued = 0xFFFFF3E0;

    /**
     * A message row's views and the row it shows (the row's tag); a new holder for each binding, so
     * a holder kept by a menu keeps its message.
     */
    public static class ViewHolder
    {
        public final LinearLayout row;
        public final LinearLayout llMessage;
        public final TextView tvText;
        public final TextView tvTime;
        public final ImageView ivPreview;
        public Item item = null;

        ViewHolder(View row)
        {
            this.row = (LinearLayout) row;
            llMessage = row.findViewById(R.id.llMessage);
            tvText = row.findViewById(R.id.tvMessText);
            tvTime = row.findViewById(R.id.tvMessTime);
            ivPreview = row.findViewById(R.id.ivPreview);
        }
    }

    /**
     * One row of the chat; queued is the MessagesSender entry of a message not sent yet, else null.
     */
    public static class Item
    {
        public final UICollection.Message message;
        public final String[] queued;

        Item(UICollection.Message message, String[] queued)
        {
            this.message = message;
            this.queued = queued;
        }
    }

    private final LayoutInflater inflater;
    private final List<Item> items = new ArrayList<>();

    public ChatAdapter(Context context)
    {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the rows: the messages, then the queued {username, text}; null empties the chat.
     */
    public void Set(List<UICollection.Message> messages, List<String[]> queued)
    {
        items.clear();
        if (messages != null)
            for (UICollection.Message m : messages)
                items.add(new Item(m, null));
        if (queued != null)
            for (String[] q : queued)
            {
                UICollection.Message m = new UICollection.Message();
                m.text = q[1];
                items.add(new Item(m, q));
            }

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

    /**
     * The links in the text.
     */
    private static List<String> Links(String text)
    {
        List<String> links = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find())
            links.add(matcher.group());
        return links;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.chat_row, parent, false);

        ViewHolder vh = new ViewHolder(convertView);
        vh.item = getItem(position);
        convertView.setTag(vh);

        UICollection.Message m = vh.item.message;
        Context c = convertView.getContext();

        vh.row.setGravity(m.fromUser ? Gravity.LEFT : Gravity.RIGHT);
        vh.llMessage.setBackgroundColor(vh.item.queued != null ? color_queued : m.fromUser ? color_user : color_operator);
        vh.tvText.setText(m.text);
        if (vh.item.queued != null)
            vh.tvTime.setText(LocaleController.getString("otpravka", R.string.otpravka));
        else if (m.fromUser || m.status.isEmpty())
            vh.tvTime.setText(m.time);
        else
            vh.tvTime.setText(m.time + "  " + (m.status.equals("readed") ? LocaleController.getString("prochitano", R.string.prochitano) : LocaleController.getString("dostavleno", R.string.dostavleno)));

        StructPreviewImage preview = null;
        for (String link : Links(m.text))
            if (preview == null)
                preview = ChatImageViewer.getInstance().Get(link);
        vh.ivPreview.setVisibility(preview != null && BuildVars.IMAGE_PREVIEW ? View.VISIBLE : View.GONE);
        if (vh.ivPreview.getVisibility() == View.VISIBLE)
        {
            float density = c.getResources().getDisplayMetrics().density;
            vh.ivPreview.setLayoutParams(new LinearLayout.LayoutParams((int) (preview.previewWidth * density), (int) (preview.previewHeight * density)));
            Glide.with(vh.ivPreview).load(preview.previewUrl).into(vh.ivPreview);
        }

        return convertView;
    }

    /**
     * A tap cancels a queued message, or offers the message's links or to copy its text.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ViewHolder vh = (ViewHolder) view.getTag();
        List<String> links = Links(vh.item.message.text);
        if (vh.item.queued != null)
            Main.hCmd(Main.cmd_show_cancle_dialog, vh);
        else if (!links.isEmpty())
            Main.hCmd(Main.cmd_show_copy_dialog_no_title_links, links);
        else
            Main.hCmd(Main.cmd_show_copy_dialog_no_title, vh.item.message.text);
    }

    /**
     * A long press offers to edit or delete the operator's own message and to copy the others.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        ViewHolder vh = (ViewHolder) view.getTag();
        UICollection.Message m = vh.item.message;
        if (vh.item.queued != null)
            Main.hCmd(Main.cmd_show_cancle_dialog, vh);
        else if (!m.fromUser && Main.operAuth != null && m.operator.equals(Main.operAuth.sJabber))
            Main.hCmd(Main.cmd_show_procmess_dialog, vh);
        else if (m.fromUser)
            Main.hCmd(Main.cmd_show_copy_dialog, vh.item);
        else
            Main.hCmd(Main.cmd_show_copy_dialog, m.text);
        return true;
    }
}
