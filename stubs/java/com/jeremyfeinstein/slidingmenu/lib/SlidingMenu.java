// Stand-in for the SlidingMenu library (not served): a working side menu written from the app's calls.
// attachToActivity moves the activity's content into this view; setMenu inflates the menu layout
// beside it; toggle() shows or hides the menu. Looks (offsets, touch mode, fade) are only stored.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends FrameLayout {

    /** Menu on the right-hand side (the default is the left). */
    public static final int RIGHT = 1;

    /** Touch modes; the app also passes the raw values 0 (margin) and 2 (none). */
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    /** Attach mode: slide only the activity's content (below the title/decor). */
    public static final int SLIDING_CONTENT = 1;

    private final FrameLayout behind;
    private final FrameLayout above;
    private final List<View> ignoredViews = new ArrayList<View>();

    private int mode = 0;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset = 0;
    private int aboveOffset = 0;
    private float fadeDegree = 0f;
    private boolean menuShowing = false;
    private boolean closingTouch = false;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(View.GONE);
    }

    /**
     * Kept but never consulted, since this class has no swipe gestures to exclude them from.
     */
    public void addIgnoredView(View v) {
        if (v != null && !ignoredViews.contains(v)) {
            ignoredViews.add(v);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        applyBehindMargins();
    }

    public void setTouchModeAbove(int touchMode) {
        this.touchModeAbove = touchMode;
    }

    public void setBehindOffset(int offset) {
        this.behindOffset = Math.max(0, offset);
        applyBehindMargins();
    }

    public void setAboveOffset(int offset) {
        this.aboveOffset = offset;
    }

    public void setFadeDegree(float degree) {
        this.fadeDegree = degree;
    }

    /** Takes the activity's content view(s) into this view and puts this view in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (getParent() != null) {
            throw new IllegalStateException("This SlidingMenu appears to already be attached");
        }
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        List<View> children = new ArrayList<View>();
        for (int i = 0; i < contentParent.getChildCount(); i++) {
            children.add(contentParent.getChildAt(i));
        }
        contentParent.removeAllViews();
        for (View child : children) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
            above.addView(child, lp);
        }
        contentParent.addView(this, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Inflates the menu layout into the menu pane, replacing any earlier menu. */
    public void setMenu(int layoutResId) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Switches at once, whereas the library's toggle() animates the slide.
     */
    public void toggle() {
        if (menuShowing) {
            showContentNow();
        } else {
            showMenuNow();
        }
    }

    private void showMenuNow() {
        menuShowing = true;
        behind.setVisibility(View.VISIBLE);
        applyContentOffset();
    }

    private void showContentNow() {
        menuShowing = false;
        behind.setVisibility(View.GONE);
        above.setTranslationX(0f);
    }

    private void applyBehindMargins() {
        LayoutParams lp = (LayoutParams) behind.getLayoutParams();
        if (mode == RIGHT) {
            lp.leftMargin = behindOffset;
            lp.rightMargin = 0;
        } else {
            lp.leftMargin = 0;
            lp.rightMargin = behindOffset;
        }
        behind.setLayoutParams(lp);
        if (menuShowing) {
            applyContentOffset();
        }
    }

    /** Slides the content aside by the menu's width so the menu pane shows. */
    private void applyContentOffset() {
        int width = getWidth();
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        int menuWidth = Math.max(0, width - behindOffset);
        above.setTranslationX(mode == RIGHT ? -menuWidth : menuWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (menuShowing) {
            applyContentOffset();
        }
    }

    /** While the menu shows, a tap on the visible strip of content closes the menu. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a tap on the shown content closes the menu. No swipe opens or closes it, whatever
        // the touch mode, unlike the library.
        if (menuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnContent(ev.getX())) {
            closingTouch = true;
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closingTouch) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                closingTouch = false;
                showContentNow();
            } else if (action == MotionEvent.ACTION_CANCEL) {
                closingTouch = false;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isOnContent(float x) {
        float left = above.getLeft() + above.getTranslationX();
        float right = left + above.getWidth();
        return x >= left && x < right;
    }
}
