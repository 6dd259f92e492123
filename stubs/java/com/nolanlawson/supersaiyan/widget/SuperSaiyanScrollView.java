// Stand-in for the SuperSaiyanScrollView library's scroll view (not served): a FrameLayout around a list
// (ListView or GridView) child. refresh() redraws the list after its adapter's sections changed.
package com.nolanlawson.supersaiyan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;

/**
 * Unlike the library, this stub draws no fast-scroll overlay.
 */
public class SuperSaiyanScrollView extends FrameLayout {

    public SuperSaiyanScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Re-reads the list's rows; does nothing if there is no list child. */
    public void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof AbsListView) {
                ((AbsListView) child).invalidateViews();
                return;
            }
        }
    }
}
