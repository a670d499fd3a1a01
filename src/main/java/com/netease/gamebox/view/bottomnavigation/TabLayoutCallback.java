/*
 * Host layout hook supplying the tab controller and color animations.
 */
package com.netease.gamebox.view.bottomnavigation;

/**
 * 标签条回调所在的布局：建好后取控制器，切换时播放背景颜色动画。
 */
public interface TabLayoutCallback {
    TabBuilder createController();

    void animateColorChange();

    void animateColorChangeAt(float x, float y);
}
