/*
 * Plays a GIF frame by frame on the main thread. The constructor reads the bytes and takes the
 * first frame. start posts a runnable that advances the decoder, swaps in the next frame, asks the
 * callback to redraw, and posts itself again after the decoder's next delay. stop clears running
 * and removes the pending post, which ends that chain.
 */
package com.netease.gamebox.gif;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * 文字中的一个 GIF 表情：在主线程上按帧延时逐帧播放，每换一帧调用 Callback.onInvalidate 重绘。
 */
public class GifImage {

    public interface Callback {
        void onInvalidate();
    }

    /**
     * Static and bound to the main looper, so the runnables of every image run one after another
     * on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final GifDecoder decoder;
    private final Callback callback;
    private Bitmap frame;
    private boolean running = false;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            // A run that fires after stop returns without posting again, so the chain ends.
            if (!running) {
                return;
            }
            decoder.advance();
            frame = decoder.getNextFrame();
            callback.onInvalidate();
            handler.postDelayed(this, decoder.getNextDelay());
        }
    };

    public GifImage(byte[] gifBytes, Callback callback) {
        this.callback = callback;
        decoder = new GifDecoder();
        decoder.read(gifBytes);
        // Advancing before the first read gives a frame to draw before start is ever called.
        decoder.advance();
        frame = decoder.getNextFrame();
    }

    /**
     * The frame to draw now, or null if the bytes were not a GIF.
     */
    Bitmap getFrame() {
        return frame;
    }

    int getWidth() {
        return decoder.getWidth();
    }

    int getHeight() {
        return decoder.getHeight();
    }

    /**
     * A single-frame image is only drawn, never animated.
     */
    void start() {
        // The running check keeps a second start from posting a parallel chain, which would double
        // the speed.
        if (running || decoder.getFrameCount() <= 1) {
            return;
        }
        running = true;
        handler.postDelayed(nextFrame, decoder.getNextDelay());
    }

    void stop() {
        running = false;
        handler.removeCallbacks(nextFrame);
    }
}
