// Stand-in for the outside library magiclist (not served by any registry): a small working
// replacement written from this app's own calls. A list of strings whose rows can be moved:
// a long press picks a row up (unless a long-click listener takes it), the next tap on another row
// moves it there, a tap on the picked row drops it.
package com.erevacation.magiclist;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class ReordableListViewFragmentMy extends Fragment
{
    public interface OnItemMovedListener
    {
        void onItemMoved(int from, int to);
    }

    private static final int PICKED_COLOR = 0x4033B5E5;

    private final List<String> items = new ArrayList<>();
    private final RowAdapter adapter = new RowAdapter();
    private int picked = -1;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;
    private OnItemMovedListener movedListener;

    public ReordableListViewFragmentMy()
    {
    }

    public void setItems(List<String> newItems)
    {
        items.clear();
        if (newItems != null)
            items.addAll(newItems);
        picked = -1;
        adapter.notifyDataSetChanged();
    }

    public List<String> getItems()
    {
        return items;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l)
    {
        clickListener = l;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l)
    {
        longClickListener = l;
    }

    public void setOnItemMovedListener(OnItemMovedListener l)
    {
        movedListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ListView list = new ListView(inflater.getContext());
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (longClickListener != null)
                    return longClickListener.onItemLongClick(parent, view, position, id);
                picked = position;
                adapter.notifyDataSetChanged();
                return true;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (picked < 0)
                {
                    if (clickListener != null)
                        clickListener.onItemClick(parent, view, position, id);
                    return;
                }
                int from = picked;
                picked = -1;
                if (position != from)
                    items.add(position, items.remove(from));
                adapter.notifyDataSetChanged();
                if (position != from && movedListener != null)
                    movedListener.onItemMoved(from, position);
            }
        });
        return list;
    }

    private class RowAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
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
            TextView row = (TextView) convertView;
            if (row == null)
            {
                row = new TextView(parent.getContext());
                int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, parent.getResources().getDisplayMetrics());
                row.setPadding(pad + pad / 3, pad, pad + pad / 3, pad);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
            row.setText(items.get(position));
            row.setBackgroundColor(position == picked ? PICKED_COLOR : 0);
            return row;
        }
    }
}
