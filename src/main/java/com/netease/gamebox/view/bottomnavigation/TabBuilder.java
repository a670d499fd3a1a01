/*
 * Controller handed back after building the tab strip, for selecting tabs.
 */
package com.netease.gamebox.view.bottomnavigation;

/**
 * 底部标签建好后用来选择标签和设置选中回调。
 */
public interface TabBuilder {
    void select(int index);

    void setOnTabSelectedListener(OnTabSelectedListener listener);
}
