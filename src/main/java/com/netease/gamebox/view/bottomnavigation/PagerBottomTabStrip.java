/*
 * Lays out tab views side by side in equal widths and sends each tap to select. select moves the
 * selected state between TabItem views and then reports to the listener. Any other view reports
 * onTabSelected but leaves the selection as it was. selectInitial runs once the builder has added
 * every tab.
 */
package com.netease.gamebox.view.bottomnavigation;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向平分宽度的标签条。TabItem 可以被选中；其他视图点击时只回调，不改变选中的标签。
 */
public class PagerBottomTabStrip extends LinearLayout {

    OnTabSelectedListener selectListener;
    /**
     * Bits 0xF0 turn on the color-change background behind the strip.
     */
    int tabMode = 0;
    public List<View> tabItems = new ArrayList<>();
    /**
     * Index of the selected TabItem; a tap on this index reports reselection only.
     */
    int selectedIndex = 0;
    private TabLayoutCallback callback;

    public PagerBottomTabStrip(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public TabStripBuilder createBuilder(TabLayoutCallback callback) {
        this.callback = callback;
        return new TabStripBuilder(this, callback);
    }

    void addTabView(final View view) {
        // Each tab's click listener keeps its position at add time as its index.
        final int index = tabItems.size();
        tabItems.add(view);
        // Width 0 with weight 1 splits the strip equally among the tabs.
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(index, true);
            }
        });
    }

    /**
     * Marks the first TabItem as selected without calling the listener.
     */
    void selectInitial() {
        for (int i = 0; i < tabItems.size(); i++) {
            if (tabItems.get(i) instanceof TabItem) {
                selectedIndex = i;
                tabItems.get(i).setSelected(true);
                break;
            }
        }
    }

    public void setSetectManually(int index) {
        select(index, false);
    }

    private void select(int index, boolean byTouch) {
        // Out-of-range indexes are ignored with no callback.
        if (index < 0 || index >= tabItems.size()) {
            return;
        }
        View view = tabItems.get(index);
        if (index == selectedIndex) {
            if (selectListener != null) {
                selectListener.onTabReselected(index, view.getTag());
            }
            return;
        }
        if (view instanceof TabItem) {
            tabItems.get(selectedIndex).setSelected(false);
            view.setSelected(true);
            selectedIndex = index;
            // Only a touch plays the color animation; setSetectManually switches without it.
            if (byTouch && callback != null) {
                callback.animateColorChange();
            }
        }
        if (selectListener != null) {
            selectListener.onTabSelected(index, view.getTag());
        }
    }
}
