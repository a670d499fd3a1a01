/*
 * Hosts a bottom tab strip at a fixed 56dp height, with an optional color-sweep layer behind it.
 * buildTabStrip must run first: it creates and attaches the PagerBottomTabStrip and returns the
 * builder the strip makes with this layout as its callback. createController and the returned
 * TabBuilder both read tabStrip. When the strip's mode has any bit of 0xF0 set, a ChangeColorsView
 * goes in at index 0. Every intercepted touch records its coordinates, so animateColorChange can
 * start a circle at the last touch, while animateColorChangeAt takes explicit coordinates.
 */
package com.netease.gamebox.view.bottomnavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

public class PagerBottomTabLayout extends FrameLayout implements
        TabLayoutCallback {

    private Context context;
    private PagerBottomTabStrip tabStrip;
    /**
     * Returned by createController; both methods forward straight to tabStrip, so they need
     * buildTabStrip to have run.
     */
    TabBuilder listener = new TabBuilder() {
        @Override
        public void setOnTabSelectedListener(OnTabSelectedListener value) {
            tabStrip.selectListener = value;
        }

        @Override
        public void select(int pos) {
            tabStrip.setSetectManually(pos);
        }
    };
    private ChangeColorsView colorView;
    private float touchX;
    private float touchY;

    public PagerBottomTabLayout(Context context) {
        super(context);
        init(context);
    }

    public PagerBottomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PagerBottomTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setBackgroundColor(getResources().getColor(R.color.gamebox_bottom_tab_background));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height is fixed at 56dp whatever the parent asks, while the width keeps its measured
        // value.
        setMeasuredDimension(getMeasuredWidth(), ViewUtils.dpToPx(context, 56));
    }

    public TabStripBuilder buildTabStrip() {
        tabStrip = new PagerBottomTabStrip(context);
        addView(tabStrip);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        tabStrip.setLayoutParams(lp);
        return tabStrip.createBuilder(this);
    }

    @Override
    public TabBuilder createController() {
        // Only bits 4 to 7 of tabMode are tested: 0x12 passes because 0x12 & 0xF0 is 0x10, while
        // 0x02 gives 0 and skips the layer.
        if ((tabStrip.tabMode & 0xF0) > 0) {
            colorView = new ChangeColorsView(context);
            // Starts the layer in the selected tab's color so the first sweep begins from the
            // current color; if that tab is not a TabItem, the layer gets no background here.
            View fragment = tabStrip.tabItems.get(tabStrip.selectedIndex);
            if (fragment instanceof TabItem) {
                colorView.setBackgroundColor(((TabItem) fragment).getSelectedColor());
            }
            // Index 0 makes the layer the first child, so the tab strip is drawn over it.
            addView(colorView, 0);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            colorView.setLayoutParams(lp);
        }
        return listener;
    }

    @Override
    public void animateColorChange() {
        // Does nothing when no color layer was added, either because the mode bits were clear or
        // because createController has not run.
        if (colorView != null) {
            // Reads the selected index at call time, so the circle takes the color of whichever
            // tab is selected when this runs.
            View fragment = tabStrip.tabItems.get(
                    tabStrip.selectedIndex);
            if (fragment instanceof TabItem) {
                colorView.addColorCircle(((TabItem) fragment).getSelectedColor(), touchX, touchY);
            }
        }
    }

    @Override
    public void animateColorChangeAt(float x, float y) {
        if (colorView != null) {
            View fragment = tabStrip.tabItems.get(
                    tabStrip.selectedIndex);
            if (fragment instanceof TabItem) {
                colorView.addColorCircle(((TabItem) fragment).getSelectedColor(), x, y);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The coordinates are only recorded, and the interception decision is left to FrameLayout.
        touchX=ev.getX();
        touchY=ev.getY();
        return super.onInterceptTouchEvent(ev);
    }

    public PagerBottomTabStrip getmPagerBottomTabStrip() {
        return tabStrip;
    }

}
