package com.netease.gamebox.view.bottomnavigation;

import android.view.View;

/**
 * 依次添加底部标签，build 后返回控制器。
 */
public class TabStripBuilder {

    private final PagerBottomTabStrip strip;
    private final TabLayoutCallback callback;

    TabStripBuilder(PagerBottomTabStrip strip, TabLayoutCallback callback) {
        this.strip = strip;
        this.callback = callback;
    }

    public TabStripBuilder addTab(int iconRes, int selectedIconRes, String text, int selectedColor) {
        strip.addTabView(new TabItem(strip.getContext(), iconRes, selectedIconRes, iconRes, text, selectedColor));
        return this;
    }

    /**
     * iconRes shows the badge; after clearBadge the tab shows iconAfterBadgeCleared instead.
     */
    public TabStripBuilder addBadgedTab(int iconRes, int selectedIconRes, int iconAfterBadgeCleared, String text,
                                        int selectedColor) {
        strip.addTabView(new TabItem(strip.getContext(), iconRes, selectedIconRes, iconAfterBadgeCleared, text,
                selectedColor));
        return this;
    }

    /**
     * A custom view takes a place in the strip but is never shown as selected.
     */
    public TabStripBuilder addView(View view) {
        strip.addTabView(view);
        return this;
    }

    public TabBuilder build() {
        strip.selectInitial();
        return callback.createController();
    }
}
