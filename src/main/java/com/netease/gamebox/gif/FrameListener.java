/*
 * Hook that receives each decoded GIF frame bitmap and returns a bitmap.
 */
package com.netease.gamebox.gif;

import android.graphics.Bitmap;

/**
 * 每解出一帧时调用，可以返回处理后的帧。
 */
public interface FrameListener {
    Bitmap onFrameAvailable(Bitmap bitmap);
}
