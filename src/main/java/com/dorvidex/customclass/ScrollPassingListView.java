/*
 * This ListView passes drags to a TopScrollView set by initWithParent whenever its first row sits
 * flush with the top padding, so the outer view scrolls first. The rounded-up raw Y of every event
 * is kept in prevY to give the next ACTION_MOVE its delta.
 */
package com.dorvidex.customclass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import java.io.Serializable;

public class ScrollPassingListView extends ListView implements Serializable {
	private static final long serialVersionUID = 5369576491801564779L;
    TopScrollView parent;
	float prevY = 0;
	float newY = 0;

	public ScrollPassingListView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}

	public ScrollPassingListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}

	public ScrollPassingListView(Context context) {
	    super(context);
	}

	public boolean amAtTop() {
		if(getChildCount() == 0) {
      return true;
	    }
	    else {
	      // An empty list counts as being at the top.
	      return getChildAt(0).getTop() == getPaddingTop() && getFirstVisiblePosition() == 0;
	    }
	}

	public void initWithParent(TopScrollView incomingParent){
		parent = incomingParent;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent incomingEvent) {
		int yDiff = 0;
		if (parent!=null) {
			newY = (float)Math.ceil(incomingEvent.getRawY());

			//While at the top, pass drags to the parent scroll view
			if (incomingEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if(amAtTop()) {
					// yDiff is positive when the finger moves up; for example, 500 to 470 gives
					// 30. The parent takes it unless it is already at its bottom, and downward
					// drags always go to it.
					yDiff = (int)(prevY-newY);
					if ((yDiff<0) || !parent.amAtBottom()) {
						parent.scrollBy(0, (int)(prevY-newY));
                        prevY = newY;
                        return false;
					}
				}
			}
            prevY = newY;
		}
		return super.onTouchEvent(incomingEvent);
	}
}
