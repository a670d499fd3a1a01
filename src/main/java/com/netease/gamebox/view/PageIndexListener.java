/*
 * Callback that gets the new position when the current page changes.
 */
package com.netease.gamebox.view;

/**
 * EllipsePageIndicator 的当前页变化时回调。
 */
public interface PageIndexListener {
    void onIndexChanged(int position);
}
