// Stand-in for the outside library PagerSlidingTabStrip (not served by any registry): a small
// working replacement written from this app's own calls. One tab per ViewPager page, with an
// underline under the active tab that follows the pager's scrolling.
package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView
{
    private static final int INACTIVE_TEXT_COLOR = 0xFF888888;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight, tabPadding;
    private final PageListener pageListener = new PageListener();

    private ViewPager pager;
    private int activeTextColor = 0xFF000000;
    private int currentPosition, selectedPosition;
    private float currentOffset;

    public PagerSlidingTabStrip(Context context)
    {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (3 * density);
        tabPadding = (int) (12 * density);
        indicatorPaint.setColor(0xFF000000);
    }

    /**
     * A pager with a null adapter gives an empty strip here; the PagerSlidingTabStrip library
     * throws IllegalStateException from setViewPager instead.
     */
    public void setViewPager(ViewPager pager)
    {
        if (this.pager != null)
            this.pager.removeOnPageChangeListener(pageListener);
        this.pager = pager;
        // Adds the strip's listener next to any others; the library replaces the pager's listener
        // with setOnPageChangeListener and forwards events to one set on the strip.
        pager.addOnPageChangeListener(pageListener);
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged()
    {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager == null ? null : pager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++)
        {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title == null ? "" : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    pager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        currentPosition = selectedPosition = pager == null ? 0 : pager.getCurrentItem();
        currentOffset = 0;
        updateTabColors();
        invalidate();
    }

    public void setActivateTextColor(int color)
    {
        activeTextColor = color;
        updateTabColors();
    }

    public void setIndicatorColor(int color)
    {
        indicatorPaint.setColor(color);
        invalidate();
    }

    private void updateTabColors()
    {
        for (int i = 0; i < tabsContainer.getChildCount(); i++)
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selectedPosition ? activeTextColor : INACTIVE_TEXT_COLOR);
    }

    // Keeps the tab under the indicator roughly centred when the tabs do not fit.
    private void scrollToTab(int position, float offset)
    {
        View tab = tabsContainer.getChildAt(position);
        if (tab == null)
            return;
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        scrollTo(x - (getWidth() - tab.getWidth()) / 2, 0);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null)
            return;
        float left = tab.getLeft(), right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        if (next != null && currentOffset > 0)
        {
            left += currentOffset * (next.getLeft() - left);
            right += currentOffset * (next.getRight() - right);
        }
        int h = getHeight();
        canvas.drawRect(left, h - indicatorHeight, right, h, indicatorPaint);
    }

    private class PageListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            currentPosition = position;
            currentOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position)
        {
            selectedPosition = position;
            updateTabColors();
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (state == ViewPager.SCROLL_STATE_IDLE && pager != null)
            {
                currentPosition = pager.getCurrentItem();
                currentOffset = 0;
                scrollToTab(currentPosition, 0);
                invalidate();
            }
        }
    }
}
