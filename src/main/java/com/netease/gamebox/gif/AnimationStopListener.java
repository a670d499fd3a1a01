/*
 * A single callback with no arguments, called when GIF playback stops.
 */
package com.netease.gamebox.gif;

/**
 * GIF 动画停止时调用。
 */
public interface AnimationStopListener {
    void onAnimationStop();
}
