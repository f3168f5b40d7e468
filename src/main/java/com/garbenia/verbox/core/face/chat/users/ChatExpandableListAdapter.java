/*
 * Base adapter for the chat user list: it holds sites as groups, each site's users as children and
 * online operators keyed by site id, and answers the list's count, lookup and id queries from
 * them. Group count is taken from items but sites are read from groups, so the two are meant to
 * stay the same length. Subclasses supply the rows; this class adds the operator avatar strip and
 * a ViewHolder that binds a user row's badge and info lines from pref_settings flags.
 */
package com.garbenia.verbox.core.face.chat.users;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbenia.verbox.App;
import com.garbenia.verbox.G;
import com.garbenia.verbox.R;
import com.garbenia.verbox.core.Avatar;
import com.garbenia.verbox.core.Config;
import com.garbenia.verbox.core.LocaleController;
import com.garbenia.verbox.core.db.UICollection;
import com.garbenia.verbox.icons.FontAwesome5LightIcons;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class ChatExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Users per site, indexed like groups; an inner list may be null, which getChildrenCount
     * treats as empty.
     */
    public List<List<UICollection.User>> items = new ArrayList<List<UICollection.User>>();
    List<UICollection.Site> groups = new ArrayList<UICollection.Site>();
    /**
     * Online operators per site id, filled by AllUsersExpandableListAdapter.Update and read by
     * updateOnlineOpers.
     */
    Map<String, List<UICollection.Operator>> onlineOpers = new HashMap<String, List<UICollection.Operator>>();

    /**
     * UpdateInfo fills each slot, with "-" for a missing value: visits 3, pages 0, an empty time
     * and city Oslo give "{fa-light-sign-in} 3   {fa-light-eye} -   {fa-light-clock-o} -
     * {fa-light-map-marker} Oslo".
     */
    private static final String templ_user_info = "{fa-light-sign-in} %s   " +   // visits
            "{fa-light-eye} %s   " + // pages
            "{fa-light-clock-o} %s   " + // time
            "{fa-light-map-marker} %s"; // location


    /**
     * Built once at class load: format inserts the localized prefix and the font tag as plain
     * arguments, so the tag's own %s survives as the slot for the page title.
     */
    private static final String templ_user_info_page =
            String.format("%s %s",
                    LocaleController.getString("seychas_na_font_color", R.string.seychas_na_font_color),
                    "<font color=\"#1E90FF\">%s</font>"); // blue color, #1E90FF

    private static final String templ_user_info_ref =
            String.format("%s %s",
                    LocaleController.getString("prishel_s_font_color", R.string.prishel_s_font_color),
                    "<font color=\"#1E90FF\">%s</font>"); // blue color, #1E90FF

    /**
     * Plain text shown on the referrer line when the referrer is empty.
     */
    private static final String templ_user_info_ref_basic = LocaleController.getString("pryamoy_perehod", R.string.pryamoy_perehod);

    /**
     * Counts groups by the user lists, not by the sites; a null items list gives 0.
     */
    @Override
    public int getGroupCount() {
        if (this.items == null)
            return 0;

        return this.items.size();
    }

    /**
     * Returns 0 for a missing items list, a position past its end or a null user list.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (this.items == null || groupPosition >= this.items.size())
            return 0;

        if (this.items.get(groupPosition) == null)
            return 0;

        return this.items.get(groupPosition).size();
    }

    /**
     * Returns null when the position is past the end of groups, which getGroupView handles.
     */
    @Override
    public UICollection.Site getGroup(int groupPosition) {
        if (this.groups == null)
            return null;

        if (groupPosition >= this.groups.size())
            return null;

        return this.groups.get(groupPosition);
    }

    /**
     * Looks up the stored user by username in G.uiCollection under its lock and returns that entry
     * if found, else the stored object. Any exception, such as an index out of range, gives null,
     * as does a null stored entry.
     */
    @Override
    public UICollection.User getChild(int groupPosition, int childPosition) {
        try {
            UICollection.User item = this.items.get(groupPosition).get(childPosition);

            if (item != null) {
                synchronized (G.uiCollection) {
                    UICollection.User user = G.uiCollection.GetUser(item.username);
                    if (user != null)
                        return user;
                }

                return item;
            }
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Syncs the strip's ImageViews with the site's operators, reusing existing children, which
     * must all be ImageViews. Extras are removed first, then each operator gets child iOper or a
     * new view. Example: 5 children and 2 operators remove 3 and reuse 2; 1 child and 3 operators
     * reuse 1 and add 2. Returns true when operators were shown.
     */
    boolean updateOnlineOpers(FlowLayout llOpers, String key) {
        List<UICollection.Operator> opers = onlineOpers.get(key);

        if (opers != null && opers.size() > 0) {
            if (llOpers.getChildCount() > opers.size())
                llOpers.removeViews(opers.size(), llOpers.getChildCount() - opers.size());

            int iOper = 0;
            int childCount = llOpers.getChildCount();

            for (UICollection.Operator oper: opers) {
                ImageView iv;

                // childCount is taken before the loop, so once iOper passes the old children every
                // later operator also gets a new view.
                if (iOper > childCount - 1) {
                    // New views are square, sized by user_icon_size, with imgRightPadding as their
                    // right margin.
                    int width = App.applicationContext.getResources().getDimensionPixelSize(R.dimen.user_icon_size);
                    int height = width;

                    iv = new ImageView(App.applicationContext);
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    FlowLayout.LayoutParams params = new FlowLayout.LayoutParams(width, height);
                    params.rightMargin = (int) App.applicationContext.getResources().getDimension(R.dimen.imgRightPadding);
                    iv.setLayoutParams(params);
                    iv.requestLayout();

                    llOpers.addView(iv);
                } else {
                    iv = (ImageView) llOpers.getChildAt(iOper);
                }

                iOper++;

                Avatar.Set(oper, iv);
            }

            llOpers.setVisibility(View.VISIBLE);

            return true;
        }
        else {
            // With no operators, or no entry for the key, the strip is emptied and hidden.
            llOpers.removeAllViews();
            llOpers.setVisibility(View.GONE);

            return false;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Returns null; AllUsersExpandableListAdapter overrides both row methods.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches the views of one user row. The subclass sets ivUser and name directly; the others
     * change only through UpdateNotif and UpdateInfo.
     */
    public static class ViewHolder {
        public ImageView ivUser;
        public TextView name;

        private TextView notif;
        private TextView tvUserCurPage;
        private TextView tvUserRef;
        private TextView tvUserQcat;
        private TextView tvUserInfo;

        public ViewHolder(View row) {
            ivUser = row.findViewById(R.id.ivUser);
            name = row.findViewById(R.id.tvUserName);
            notif = row.findViewById(R.id.user_notif);
            tvUserCurPage = row.findViewById(R.id.tvUserCurPage);
            tvUserRef = row.findViewById(R.id.tvUserRef);
            tvUserQcat = row.findViewById(R.id.tvUserQcat);
            tvUserInfo = row.findViewById(R.id.tvUserInfo);
        }

        /**
         * Picks one badge in priority order: an unanswered user shows a question icon, a positive
         * notif shows the count, a notif of 0 shows "!", and only a negative notif lets
         * lastMessageFromUser show a comment icon; otherwise the badge is hidden. Each visible
         * case sets color, size, text and background, so a reused row keeps nothing. Example:
         * notif 4 shows "4" on the badge drawable.
         */
        void UpdateNotif(UICollection.User item) {
            if (item.haveNoAnswer) {
                notif.setTextColor(App.applicationContext.getResources().getColor(R.color.status_exit));
                notif.setTextSize(18);
                notif.setText(String.format("{%s}", FontAwesome5LightIcons.fa_light_question_circle.key()));
                notif.setBackgroundColor(App.applicationContext.getResources().getColor(R.color.transparent));
                notif.setVisibility(View.VISIBLE);
            } else if (item.notif > 0) {
                notif.setTextColor(App.applicationContext.getResources().getColor(R.color.chat_white));
                notif.setTextSize(12);
                notif.setText(String.valueOf(item.notif));
                notif.setBackgroundResource(R.drawable.user_last_notif);
                notif.setVisibility(View.VISIBLE);
            } else if (item.notif == 0) {
                notif.setTextColor(App.applicationContext.getResources().getColor(R.color.chat_white));
                notif.setTextSize(12);
                notif.setText("!");
                notif.setBackgroundResource(R.drawable.user_last_notif);
                notif.setVisibility(View.VISIBLE);
            } else if (item.lastMessageFromUser) {
                notif.setTextColor(App.applicationContext.getResources().getColor(R.color.fa_commenting));
                notif.setTextSize(18);
                notif.setText(String.format("{%s}", FontAwesome5LightIcons.fa_light_comment_dots.key()));
                notif.setBackgroundColor(App.applicationContext.getResources().getColor(R.color.transparent));
                notif.setVisibility(View.VISIBLE);
            } else {
                notif.setVisibility(View.GONE);
            }
        }

        /**
         * A free user hides all four lines and returns before taking the lock.
         */
        void UpdateInfo(UICollection.User item)
        {
            if (item.bFree)
            {
                tvUserCurPage.setVisibility(View.GONE);
                tvUserRef.setVisibility(View.GONE);
                tvUserQcat.setVisibility(View.GONE);
                tvUserInfo.setVisibility(View.GONE);

                return;
            }

            // Each line depends on its own setting, which counts as false when unset.
            synchronized (Config.pref_settings) {

                // Current page: shown only when its setting is on and lastTitle is non-empty; the
                // title fills the template's font tag and the result is parsed as HTML.
                if (Config.pref_settings.Get_bool("set_categ_last_page", false) &&
                        item.lastTitle != null && ! item.lastTitle.isEmpty()) {
                    tvUserCurPage.setVisibility(View.VISIBLE);
                    tvUserCurPage.setText(Html.fromHtml(String.format(templ_user_info_page, item.lastTitle)));
                }
                else {
                    tvUserCurPage.setVisibility(View.GONE);
                }

                // Referrer: shown whenever its setting is on, with the plain fallback text when
                // the referrer is empty.
                if (Config.pref_settings.Get_bool("set_categ_referrer", false)) {
                    tvUserRef.setVisibility(View.VISIBLE);
                    if (item.referrer != null && ! item.referrer.isEmpty()) {
                        tvUserRef.setText(Html.fromHtml(String.format(templ_user_info_ref, item.referrer)));
                    }
                    else {
                        tvUserRef.setText(templ_user_info_ref_basic);
                    }
                }
                else {
                    tvUserRef.setVisibility(View.GONE);
                }

                // Category: needs both the setting and a non-empty category.
                if (Config.pref_settings.Get_bool("set_categ_qcateg", false)) {
                    if (item.category != null && ! item.category.isEmpty()) {
                        tvUserQcat.setText(item.category);
                        tvUserQcat.setVisibility(View.VISIBLE);
                    }
                    else {
                        tvUserQcat.setVisibility(View.GONE);
                    }
                }
                else {
                    tvUserQcat.setVisibility(View.GONE);
                }

                // Visit info: counts of 0 or less show "-"; curVisitTime and city must be
                // non-null, as isEmpty is called on them.
                if (Config.pref_settings.Get_bool("set_categ_loc", false)) {
                    tvUserInfo.setVisibility(View.VISIBLE);
                    tvUserInfo.setText(String.format(templ_user_info,
                            item.visits > 0 ? item.visits : "-",
                            item.lastVisitPages > 0 ? item.lastVisitPages : "-",
                            item.curVisitTime.isEmpty() ? "-" : item.curVisitTime,
                            item.city.isEmpty() ? "-" : item.city));
                }
                else {
                    tvUserInfo.setVisibility(View.GONE);
                }
            }
        }
    }
}
