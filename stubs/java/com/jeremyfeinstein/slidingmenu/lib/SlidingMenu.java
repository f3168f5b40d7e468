// Stand-in for the outside library SlidingMenu (not served by any registry): a small working
// replacement written from this app's own calls. A content view slides aside to show a menu on
// one side and, in LEFT_RIGHT mode, a secondary menu on the other.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class SlidingMenu extends ViewGroup
{
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener
    {
        void onOpen();
    }

    public interface OnOpenedListener
    {
        void onOpened();
    }

    public interface OnClosedListener
    {
        void onClosed();
    }

    private static final int SHOW_CONTENT = 0;
    private static final int SHOW_MENU = 1;
    private static final int SHOW_SECONDARY = 2;

    private final FrameLayout menu, secondary, content;
    private final Paint fadePaint = new Paint();
    private final int touchSlop, marginWidth;

    private int mode = LEFT, touchMode = TOUCHMODE_MARGIN, state = SHOW_CONTENT;
    private int behindOffset, shadowWidth;
    private float fadeDegree;
    private boolean slidingEnabled = true;
    private Drawable shadow, secondaryShadow;
    private OnOpenListener openListener, openSecondaryListener;
    private OnOpenedListener openedListener;
    private OnClosedListener closedListener;
    private ValueAnimator animator;

    private boolean dragging, canDrag;
    private float downX, downY, startX;

    public SlidingMenu(Context context)
    {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        menu = new FrameLayout(context);
        secondary = new FrameLayout(context);
        content = new FrameLayout(context);
        addView(menu);
        addView(secondary);
        addView(content);
        menu.setVisibility(INVISIBLE);
        secondary.setVisibility(INVISIBLE);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
    }

    public void setMode(int mode)
    {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT)
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        this.mode = mode;
        menu.setVisibility(INVISIBLE);
        secondary.setVisibility(INVISIBLE);
        requestLayout();
    }

    public void setContent(int layoutRes)
    {
        inflateInto(content, layoutRes);
    }

    public void setMenu(int layoutRes)
    {
        inflateInto(menu, layoutRes);
    }

    public void setSecondaryMenu(int layoutRes)
    {
        inflateInto(secondary, layoutRes);
    }

    private void inflateInto(FrameLayout holder, int layoutRes)
    {
        holder.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, holder, true);
    }

    public void setShadowDrawable(int resId)
    {
        setShadowDrawable(ContextCompat.getDrawable(getContext(), resId));
    }

    public void setShadowDrawable(Drawable d)
    {
        shadow = d;
        invalidate();
    }

    public void setSecondaryShadowDrawable(int resId)
    {
        secondaryShadow = ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    public void setShadowWidthRes(int resId)
    {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId)
    {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeDegree(float degree)
    {
        fadeDegree = degree;
        invalidate();
    }

    public void setTouchModeAbove(int mode)
    {
        // This stub stores any value without a check. The library throws IllegalStateException for
        // anything but TOUCHMODE_MARGIN, TOUCHMODE_FULLSCREEN or TOUCHMODE_NONE. Here an unknown
        // value leaves only an open panel draggable, because touchDown gives it canDrag false
        // while the content is shown.
        touchMode = mode;
    }

    public void setSlidingEnabled(boolean enabled)
    {
        slidingEnabled = enabled;
        if (!enabled && dragging)
        {
            dragging = false;
            settle();
        }
    }

    public void setOnOpenListener(OnOpenListener l)
    {
        openListener = l;
    }

    public void setOnOpenSecondaryListener(OnOpenListener l)
    {
        openSecondaryListener = l;
    }

    public void setOnOpenedListener(OnOpenedListener l)
    {
        openedListener = l;
    }

    public void setOnClosedListener(OnClosedListener l)
    {
        closedListener = l;
    }

    public boolean isMenuShowing()
    {
        // The library counts an open secondary menu as showing here too, so its isMenuShowing is
        // true for either menu. This stub gives true only for the main menu, and an open secondary
        // menu shows only through isSecondaryMenuShowing.
        return state == SHOW_MENU;
    }

    public boolean isSecondaryMenuShowing()
    {
        return state == SHOW_SECONDARY;
    }

    public void showContent()
    {
        showContent(true);
    }

    public void showContent(boolean animate)
    {
        switchTo(SHOW_CONTENT, animate);
    }

    public void showMenu()
    {
        showMenu(true);
    }

    public void showMenu(boolean animate)
    {
        switchTo(SHOW_MENU, animate);
    }

    public void showSecondaryMenu()
    {
        if (mode == LEFT_RIGHT)
            switchTo(SHOW_SECONDARY, true);
    }

    // The state changes at once; only the slide of the content may follow as an animation.
    private void switchTo(int newState, boolean animate)
    {
        int old = state;
        if (newState != old && newState != SHOW_CONTENT)
        {
            OnOpenListener l = newState == SHOW_MENU ? openListener : openSecondaryListener;
            if (l != null)
                l.onOpen();
        }
        state = newState;
        requestLayout();
        moveTo(targetX(), animate);
        // onClosed and onOpened are called right here, as soon as the state changes and while the
        // slide may still be running. The library calls them only once its scroll has settled, so
        // a listener here can see the content still moving.
        if (newState == old)
            return;
        if (newState == SHOW_CONTENT)
        {
            if (closedListener != null)
                closedListener.onClosed();
        }
        else if (openedListener != null)
            openedListener.onOpened();
    }

    private View leftPanel()
    {
        return mode == RIGHT ? null : menu;
    }

    private View rightPanel()
    {
        return mode == RIGHT ? menu : mode == LEFT_RIGHT ? secondary : null;
    }

    private int panelWidth()
    {
        return Math.max(0, getWidth() - behindOffset);
    }

    private float targetX()
    {
        if (state == SHOW_CONTENT)
            return 0;
        boolean left = state == SHOW_MENU && mode != RIGHT;
        return left ? panelWidth() : -panelWidth();
    }

    private void moveTo(float x, boolean animate)
    {
        if (animator != null)
            animator.cancel();
        float from = content.getTranslationX();
        if (!animate || getWidth() == 0 || from == x)
        {
            setContentX(x);
            return;
        }
        final ValueAnimator a = ValueAnimator.ofFloat(from, x);
        a.setDuration(250);
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator va)
            {
                setContentX((Float) va.getAnimatedValue());
            }
        });
        a.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator an)
            {
                if (animator == a)
                    animator = null;
            }
        });
        animator = a;
        a.start();
    }

    private void setContentX(float x)
    {
        content.setTranslationX(x);
        View l = leftPanel(), r = rightPanel();
        if (l != null)
            l.setVisibility(x > 0 ? VISIBLE : INVISIBLE);
        if (r != null)
            r.setVisibility(x < 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        int w = getDefaultSize(0, widthSpec), h = getDefaultSize(0, heightSpec);
        setMeasuredDimension(w, h);
        int pw = Math.max(0, w - behindOffset);
        int hs = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hs);
        menu.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY), hs);
        secondary.measure(MeasureSpec.makeMeasureSpec(pw, MeasureSpec.EXACTLY), hs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int w = r - l, h = b - t, pw = panelWidth();
        content.layout(0, 0, w, h);
        View left = leftPanel(), right = rightPanel();
        if (left != null)
            left.layout(0, 0, pw, h);
        if (right != null)
            right.layout(w - pw, 0, w, h);
        if (animator == null && !dragging)
            setContentX(targetX());
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        float x = content.getTranslationX();
        int w = getWidth(), h = getHeight(), pw = panelWidth();
        if (x == 0 || w == 0)
            return;
        int cx = (int) x;
        Drawable d = x > 0 ? shadow : mode == RIGHT ? shadow : secondaryShadow;
        if (d != null && shadowWidth > 0)
        {
            if (x > 0)
                d.setBounds(cx - shadowWidth, 0, cx, h);
            else
                d.setBounds(cx + w, 0, cx + w + shadowWidth, h);
            d.draw(canvas);
        }
        if (fadeDegree > 0 && pw > 0)
        {
            fadePaint.setColor(((int) (255 * fadeDegree * Math.min(1f, Math.abs(x) / pw)) << 24));
            canvas.drawRect(cx, 0, cx + w, h, fadePaint);
        }
    }

    private boolean onContent(float x)
    {
        float cx = content.getTranslationX();
        return x >= cx && x < cx + getWidth();
    }

    private void touchDown(MotionEvent ev)
    {
        if (animator != null)
            animator.cancel();
        animator = null;
        downX = ev.getX();
        downY = ev.getY();
        startX = content.getTranslationX();
        dragging = false;
        if (state != SHOW_CONTENT)
            canDrag = onContent(downX);
        else if (touchMode == TOUCHMODE_FULLSCREEN)
            canDrag = true;
        else if (touchMode == TOUCHMODE_MARGIN)
            canDrag = downX < marginWidth && leftPanel() != null || downX > getWidth() - marginWidth && rightPanel() != null;
        else
            canDrag = false;
    }

    // Closed, the content may slide towards any side that has a panel; open, only back to closed.
    private float clampX(float x)
    {
        int pw = panelWidth();
        float t = targetX();
        float min = state != SHOW_CONTENT ? Math.min(t, 0) : rightPanel() != null ? -pw : 0;
        float max = state != SHOW_CONTENT ? Math.max(t, 0) : leftPanel() != null ? pw : 0;
        return Math.max(min, Math.min(max, x));
    }

    private boolean tryStartDrag(MotionEvent ev)
    {
        float dx = ev.getX() - downX, dy = ev.getY() - downY;
        if (!canDrag || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) || clampX(startX + dx) == startX)
            return false;
        dragging = true;
        downX = ev.getX();
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    // Picks the side to rest on after a drag: a third of the way opens, two thirds back closes.
    private void settle()
    {
        float x = content.getTranslationX();
        float limit = panelWidth() * (state == SHOW_CONTENT ? 1 / 3f : 2 / 3f);
        if (x > limit && leftPanel() != null)
            switchTo(SHOW_MENU, true);
        else if (x < -limit && rightPanel() != null)
            switchTo(mode == RIGHT ? SHOW_MENU : SHOW_SECONDARY, true);
        else
            switchTo(SHOW_CONTENT, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (!slidingEnabled)
            return false;
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                return state != SHOW_CONTENT && canDrag;
            case MotionEvent.ACTION_MOVE:
                return dragging || tryStartDrag(ev);
            default:
                return dragging;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!slidingEnabled)
            return false;
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                return canDrag;
            case MotionEvent.ACTION_MOVE:
                if (dragging || tryStartDrag(ev))
                    setContentX(clampX(startX + ev.getX() - downX));
                break;
            case MotionEvent.ACTION_UP:
                if (dragging)
                {
                    dragging = false;
                    settle();
                }
                else if (state != SHOW_CONTENT && onContent(ev.getX()))
                    showContent(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                {
                    dragging = false;
                    settle();
                }
                break;
        }
        return true;
    }
}
