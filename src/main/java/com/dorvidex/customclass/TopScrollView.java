/*
 * A ScrollView that shares vertical drags with one registered inner list or grid. Until the outer
 * view reaches the bottom, it scrolls itself. Once it is at the bottom, upward drags, and drags
 * while the child is not at its top, are forwarded to the child. setListView or setGridView
 * registers the child, and only one is kept at a time. onInterceptTouchEvent decides whether the
 * outer view takes a move event, and onTouchEvent forwards finger deltas through
 * smoothScrollChildView.
 */
package com.dorvidex.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ScrollView;

public class TopScrollView extends ScrollView
{
    public ScrollPassingListView listViewReference;
    public ScrollPassingGridView gridViewReference;
    public AbsListView childView;

    public TopScrollView(Context context)
    {
        super(context);
        finishInit();
    }

    public TopScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        finishInit();
    }

    public TopScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        finishInit();
    }

    public void finishInit()
    {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Registering a list drops any grid reference. Overscroll is turned off on both views, and the
     * list is linked back to this parent.
     */
    public void setListView(ScrollPassingListView listView)
    {
        this.gridViewReference = null;
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        listView.setOverScrollMode(OVER_SCROLL_NEVER);
        this.listViewReference = listView;
        this.listViewReference.initWithParent(this);
    }

    public void setGridView(ScrollPassingGridView gridView)
    {
        this.listViewReference = null;
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        gridView.setOverScrollMode(OVER_SCROLL_NEVER);
        this.gridViewReference = gridView;
        this.gridViewReference.initWithParent(this);
    }

    /**
     * True only when the last child's bottom exactly equals the height plus scrollY; for example,
     * bottom 1500, height 1000 and scrollY 500 gives 0. Being one pixel short returns false.
     */
    public boolean amAtBottom()
    {
        View view = getChildAt(getChildCount() - 1);
        int diff = (view.getBottom() - (getHeight() + getScrollY()));
        return (diff == 0);
    }

    public boolean childViewAtTop()
    {
        if(listViewReference != null && listViewReference.amAtTop())
        {
            return true;
        }
        return gridViewReference != null && gridViewReference.amAtTop();
    }

    public boolean childViewExists()
    {
       return ((listViewReference != null) || (gridViewReference != null));
    }

    public void smoothScrollChildView(int amount)
    {
        if(this.listViewReference != null)
            listViewReference.smoothScrollBy(amount, 1);
        else if(this.gridViewReference != null)
            gridViewReference.smoothScrollBy(amount, 1);
    }

    /**
     * Set once the finger has moved downward more than the touch slop since ACTION_DOWN; cleared
     * on up or cancel.
     */
    boolean mIsScrolling;
    int mTouchSlop;

    float yPrec;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if(childViewExists())
        {
            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                    yPrec = ev.getY();
                    // fall through to the slop check
                case MotionEvent.ACTION_MOVE:
                    // A growing y means the finger moves down. With slop 16, going from a down at
                    // 100 to 120 gives 20, which marks scrolling.
                    if (ev.getY() - yPrec > mTouchSlop)
                    {mIsScrolling = true;}
                    break;}
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
            {mIsScrolling = false;}
            // At the bottom, move events are left to the child unless the user is dragging down
            // while the child is already at its top; in that case the default ScrollView handling
            // lets the outer view scroll back up.
            if (!(mIsScrolling && childViewAtTop()))
            {
                if (amAtBottom())
                {
                    if(ev.getAction() == MotionEvent.ACTION_MOVE)
                    {return false;}
                }
            }
        }
        return super.onInterceptTouchEvent(ev);

    }

    /**
     * Raw screen coordinates are used, so the delta stays steady while this view itself scrolls.
     */
    float prevY = 0;
    float newY = 0;
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        newY = event.getRawY();

        // once this view is scrolled to the bottom, pass drag movement on to the child list
        if(event.getAction() == MotionEvent.ACTION_MOVE)
        {
            final int action = MotionEventCompat.getActionMasked(event);
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP)
            {mIsScrolling = false;}

            if (amAtBottom())
            {
                //calculations to scroll the bottommost childs content
                if((int) (prevY - newY) > 0 || !childViewAtTop())
                {
                    smoothScrollChildView((int) (prevY - newY));
                    prevY = newY;
                    return false;
                }
            }
        }
        // Updated on every other event too, so the next move delta is measured from the latest
        // touch position.
        prevY = newY;

        return super.onTouchEvent(event);
    }
}
