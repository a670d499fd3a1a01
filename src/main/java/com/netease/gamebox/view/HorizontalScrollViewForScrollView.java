/*
 * A HorizontalScrollView for use inside a vertical scroller. It takes over a touch gesture only
 * when its own intercept logic wants to and the movement is more horizontal than vertical.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewForScrollView extends HorizontalScrollView {

    private GestureDetector gestureDetector;

    public HorizontalScrollViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        gestureDetector = new GestureDetector(new ScrollDirectionListener());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because && short-circuits, the detector is given an event only when super returned true.
        return super.onInterceptTouchEvent(ev) && gestureDetector.onTouchEvent(ev);
    }

    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A move of 10 px across and 4 px down is claimed; 4 across and 10 down is left to the
            // parent.
            return (Math.abs(distanceX) > Math.abs(distanceY));
        }
    }
}
