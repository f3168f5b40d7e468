/*
 * Builds the rows of an expandable user list: one group row per site with its domain, user count,
 * hidden-user count, operator avatars and expand indicator, and one child row per user with
 * avatar, badge, name, info lines and selection background. Update swaps in new site and user
 * lists, merges operator lists, then asks the list to redraw. Hidden counts come from Config, and
 * the operator strip needs the set_categ_oper_online setting plus an expanded group. The selected
 * username is static, so every instance highlights the same user.
 */
package com.garbenia.verbox.core.face.chat.users;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.verbox.Main;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.Avatar;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.core.face.chat.AndroidUtilities;

import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class AllUsersExpandableListAdapter extends ChatExpandableListAdapter {
    private LayoutInflater mInflater;

    public static class Item {
        private static final int type_basic = 0;

        public int type;
        public boolean online;
        public int notif;
        public String descr;
    }

    /**
     * Non-null lists are kept by reference, so later ClearItems and Update calls empty the
     * caller's lists; a null argument keeps the empty list from the base class.
     */
    AllUsersExpandableListAdapter(Context context, List<UICollection.Site> groups, List<List<UICollection.User>> items) {
        mInflater = LayoutInflater.from(context);

        if (groups != null)
            this.groups = groups;
        if (items != null)
            this.items = items;
    }

    /**
     * Static, so shared by every instance; getChildView compares each user's username to it, and
     * SetSelected changes it without redrawing, so rows pick it up on their next bind.
     */
    public static String select_username = "";

    void SetSelected(String un) {
        select_username = un;
    }

    /**
     * Clears then refills groups and items, so both arguments must be non-null. Operators are
     * merged by site: a site in onl_opers replaces its old list, sites not in it keep theirs, and
     * a null map leaves all of them.
     */
    public void Update(List<UICollection.Site> groups, List<List<UICollection.User>> items, Map<String, List<UICollection.Operator>> onl_opers) {
        this.groups.clear();
        clearItems();

        this.groups.addAll(groups);
        this.items.addAll(items);

        if (onl_opers != null)
            for (String site : onl_opers.keySet()) {
                onlineOpers.put(site, onl_opers.get(site));
            }

        notifyDataSetChanged();
    }

    /**
     * Empties sites and users without notifying the list and without touching the operator map.
     */
    void ClearItems() {
        if (groups != null && groups.size() > 0)
            groups.clear();

        clearItems();
    }

    /**
     * Each user list is emptied before the outer list is cleared, so lists still referenced
     * elsewhere are emptied too; a null or empty outer list returns at once.
     */
    private void clearItems() {
        if (items == null || items.size() == 0)
            return;

        for (List<UICollection.User> childs: items) {
            if (childs != null)
                childs.clear();
        }

        items.clear();
    }

    /**
     * Group count comes from items while the site comes from groups, so getGroup may return null;
     * siteId is then an empty string and only the indicator and operator strip are set.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        ViewHolderGroup holder = null;
        UICollection.Site group = getGroup(groupPosition);
        String siteId = group != null ? group.sId : "";

        // A recycled row is reused only when its tag is a group holder; otherwise a fresh row is
        // inflated. The holder takes this row's siteId and groupPos on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_row_group, null);
            holder = new ViewHolderGroup(convertView, siteId, groupPosition);
            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();

            if (tag instanceof ViewHolderGroup)
                holder = (ViewHolderGroup) tag;
            else  {// view was recycled
                convertView = mInflater.inflate(R.layout.user_row_group, null);
                holder = new ViewHolderGroup(convertView, siteId, groupPosition);
                convertView.setTag(holder);
            }
        }
        // The count indicator's click listener reads these fields at tap time, so a reused row
        // must carry the current group's values.
        holder.siteId = siteId;
        holder.groupPos = groupPosition;

        boolean bShowOpers = false;
        if (group != null) {
            // toUpperCase uses the device's default locale.
            holder.name.setText(group.sDomain.toUpperCase());

            holder.visibleCount.setText(String.valueOf(group.iUserCount));

            // No hidden users hides both labels and the hidden count; with 3 hidden,
            // invisibleCount shows 3 and all three views are shown.
            if (Config.getInstance().CountHiddenUsers(group.sId) == 0) {
                holder.visible.setVisibility(View.GONE);
                holder.invisible.setVisibility(View.GONE);
                holder.invisibleCount.setVisibility(View.GONE);
            } else {
                holder.invisibleCount.setText(String.valueOf(Config.getInstance().CountHiddenUsers(group.sId)));

                holder.visible.setVisibility(View.VISIBLE);
                holder.invisible.setVisibility(View.VISIBLE);
                holder.invisibleCount.setVisibility(View.VISIBLE);
            }

            // Fills the avatar strip and reports whether the site has any online operators; the
            // visibility it sets on the strip is decided again below.
            bShowOpers = updateOnlineOpers(holder.llOpers, group.sId);
        }

        if (isExpanded) {
            // Same braced icon-key form that UpdateNotif builds: angle down when expanded, angle
            // right when collapsed.
            holder.indicator.setText("{fa-light-angle-down}");
        } else {
            holder.indicator.setText("{fa-light-angle-right}");
        }

        // Shares the pref_settings lock with UpdateInfo. The strip shows only when the setting is
        // on, the group is expanded and operators exist; a null group leaves bShowOpers false, so
        // the strip is hidden.
        synchronized (Config.pref_settings) {
            if (Config.pref_settings.Get_bool("set_categ_oper_online", false))
                if (isExpanded && bShowOpers)
                    holder.llOpers.setVisibility(View.VISIBLE);
                else
                    holder.llOpers.setVisibility(View.GONE);
            else
                holder.llOpers.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A recycled row is reused only when its tag is a user holder, otherwise a new row is
     * inflated; getChild prefers the live user from G.uiCollection.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
        ChatExpandableListAdapter.ViewHolder holder = null;

        UICollection.User user = getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.user_row_all, null);

            holder = new ChatExpandableListAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            Object tag = convertView.getTag();

            if (tag instanceof ChatExpandableListAdapter.ViewHolder)
                holder = (ChatExpandableListAdapter.ViewHolder) tag;
            else {// view was recycled
                convertView = mInflater.inflate(R.layout.user_row_all, null);
                holder = new ChatExpandableListAdapter.ViewHolder(convertView);
                convertView.setTag(holder);
            }
        }

        // A null user leaves the row as it was, without rebinding.
        if (user != null) {

            Avatar.Set(user, holder.ivUser);

            holder.UpdateNotif(user);

            holder.name.setText(user.getDisplayDescr());

            holder.UpdateInfo(user);

            // username must be non-null here. The background is set on every bind so that a reused
            // row never keeps another user's highlight.
            if (user.username.equals(select_username))
                convertView.setBackgroundResource(R.drawable.user_select_row);
            else
                convertView.setBackgroundResource(R.drawable.user_basic_row);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches a group row's views. siteId and groupPos are those of the group the row shows now.
     */
    final private class ViewHolderGroup {
        private TextView name;
        private TextView visible;
        private TextView visibleCount;
        private TextView invisible;
        private TextView invisibleCount;
        private TextView indicator;

        private LinearLayout llCountIndicator;
        private FlowLayout llOpers;

        private String siteId;
        private int groupPos;

        private ViewHolderGroup(View view, String siteId, int groupPos) {
            this.name = view.findViewById(R.id.textGroup);
            this.visible = view.findViewById(R.id.textVisible);
            this.visibleCount = view.findViewById(R.id.textVisibleCount);
            this.invisible = view.findViewById(R.id.textInvisible);
            this.invisibleCount = view.findViewById(R.id.textInvisibleCount);
            this.indicator = view.findViewById(R.id.textIndicator);

            this.llOpers = view.findViewById(R.id.llOpers);

            this.llCountIndicator = view.findViewById(R.id.llCountIndicator);

            this.siteId = siteId;
            this.groupPos = groupPos;

            // A tap resets hidden users for the site and sends cmd_update_users if any are hidden.
            // Otherwise it sends cmd_expand_collapse_online_users with the group position.
            this.llCountIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Config.getInstance().CountHiddenUsers(ViewHolderGroup.this.siteId) > 0) {
                        Config.getInstance().ResetHiddenUsers(ViewHolderGroup.this.siteId);
                        Main.hCmd(Main.cmd_update_users);
                    } else {
                        Main.hCmd(Main.cmd_expand_collapse_online_users, ViewHolderGroup.this.groupPos);
                    }
                }
            });

            this.name.setTextColor(AndroidUtilities.getMainColor());

            this.visible.setTextColor(AndroidUtilities.getMainColor());
            this.visibleCount.setTextColor(AndroidUtilities.getMainColor());

            this.invisible.setTextColor(AndroidUtilities.getMainColor());
            this.invisibleCount.setTextColor(AndroidUtilities.getMainColor());

            this.indicator.setTextColor(AndroidUtilities.getMainColor());

            this.name.setTypeface(null, Typeface.BOLD);
            this.indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

        }
    }
}
