/*
 * Callback for a tab being selected, or tapped again while selected.
 */
package com.netease.gamebox.view.bottomnavigation;

/**
 * 底部标签的选中回调，tag 是该标签视图的 tag。
 */
public interface OnTabSelectedListener {
    void onTabSelected(int index, Object tag);

    void onTabReselected(int index, Object tag);
}
