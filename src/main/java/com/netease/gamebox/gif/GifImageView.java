/*
 * Plays an animated GIF in this ImageView by decoding frames on a background thread and posting
 * each finished frame to the main thread. setBytes builds the decoder and start sets the running
 * flag; a thread begins only once both have happened and no thread exists, so either call order
 * works. run walks the frames, sleeping for each frame's delay minus the decode time, and stops
 * once running is cleared or it is no longer the current animationThread. stop interrupts and
 * drops the thread; release also marks the view released and posts a main-thread reset that clears
 * frame, decoder and thread and clears released again.
 */
package com.netease.gamebox.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GifImageView extends ImageView implements Runnable {
    /**
     * Bound to the main looper so setImageBitmap and the reset always run on the UI thread, where
     * view changes must happen.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    GifDecoder decoder;
    Bitmap currentFrame;
    boolean released;
    /**
     * Written on the UI thread by start, stop and release and read by the animation thread, hence
     * volatile.
     */
    private volatile boolean running;
    /**
     * Identity of the thread allowed to animate; a thread keeps looping only while this field
     * still points at it, so nulling or replacing it retires the old thread.
     */
    volatile Thread animationThread;
    private FrameListener onFrameAvailable = null;
    /**
     * Zero or negative means the GIF's own per-frame delay is used; a positive value replaces it,
     * but only when the GIF's remaining delay is above zero.
     */
    private long framesDisplayDuration = -1;
    private AnimationStopListener onAnimationStop = null;
    private final Runnable updateFrameRunnable = new Runnable() {
        @Override
        public void run() {
            // A recycled bitmap can no longer be drawn, so a frame recycled before this post ran
            // is skipped.
            if (currentFrame != null && !currentFrame.isRecycled()) {
                setImageBitmap(currentFrame);
            }
        }
    };
    private final Runnable resetRunnable = new Runnable() 
        {
          public void run()
          {
            // Runs on the main thread after release; clearing released lets the same view be fed
            // again with setBytes and start.
            GifImageView.this.currentFrame = null;
            GifImageView.this.decoder = null; //移除对GifDecoder的引用
            GifImageView.this.animationThread = null;
            GifImageView.this.released = false;
          }
        };

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifImageView(Context context) {
        this(context, null);
    }

    /**
     * Replaces the decoder. If decoding runs out of memory the decoder is dropped and no thread
     * starts. A thread that is already running picks up this new decoder at its next frame.
     */
    public void setBytes(byte[] bytes) {
        decoder = new GifDecoder();
        try {
            decoder.read(bytes);
            decoder.advance();
        } catch (OutOfMemoryError e) {
            decoder = null;
            Log.e("GifDecoderView", e.getMessage(), e);
            return;
        }

        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    public long getFramesDisplayDuration() {
        return framesDisplayDuration;
    }

    public void setFramesDisplayDuration(long framesDisplayDuration) {
        this.framesDisplayDuration = framesDisplayDuration;
    }

    /**
     * running is set before canStart so a decoder already loaded by setBytes starts animating now.
     */
    public void start() {
        running = true;
        if (canStart()) {
            animationThread = new Thread(this);
            animationThread.start();
        }
    }

    public void stop() {
        running = false;
        // Interrupting wakes a sleeping thread, and nulling the field makes isCurrentRunning false
        // for it even before it sees running change.
        if (null != this.animationThread) {
            this.animationThread.interrupt();
            this.animationThread = null;
        }
    }

    public void release() {
        running = false;
        released = true;
        // running is already false, so stop here only interrupts and drops the thread.
        stop();
        mainHandler.post(resetRunnable);
    }

    /**
     * Both checks matter: after stop then start, thread B replaces thread A and running is true
     * again, yet A sees animationThread != itself and exits.
     */
    private boolean isCurrentRunning() {
        return running && animationThread == Thread.currentThread();
    }

    private boolean canStart() {
        return running && decoder != null && animationThread == null;
    }

    /**
     * Dereferences decoder, so it holds only after a successful setBytes and before the reset
     * clears it.
     */
    public int getGifWidth() {
        return decoder.getWidth();
    }

    public int getGifHeight() {
        return decoder.getHeight();
    }


    @Override
    public void run() {
        // A thread that starts after release does no decoding and just posts the reset.
        if (!released) {
            // Local copy keeps the loop working after the reset nulls the field.
            GifDecoder decoder = this.decoder;
            // The frame count is read once from the first decoder, so a later decoder is still
            // stepped n frames per pass.
            int n = decoder.getFrameCount();
            do {
                for (int i = 0; i < n && isCurrentRunning(); ++i) {
                    // A decoder from a later setBytes takes over; the reset's null does not.
                    GifDecoder latest = this.decoder;
                    if (latest != null)
                        decoder = latest;

                    long time = 0;
                    try {
                        long start = System.nanoTime();

                        currentFrame = decoder.getNextFrame();
                        // Decode time in milliseconds, measured before the listener runs; it is
                        // subtracted from the frame delay below.
                        time = (System.nanoTime() - start) / 1000000L;
                        // The listener runs on the animation thread and may return a different
                        // bitmap to show.
                        if (null != onFrameAvailable)
                            currentFrame = onFrameAvailable.onFrameAvailable(currentFrame);

                        // Re-checked after decoding so a retired thread never posts a late frame.
                        if (!isCurrentRunning())
                            break;
                        mainHandler.post(updateFrameRunnable);
                    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                        Log.w("GifDecoderView", e);
                    }


                    if (!isCurrentRunning())
                        break;
                    decoder.advance();

                    try {
                        // Example: GIF delay 100 ms, decode 30 ms, so the sleep is 70 ms; with
                        // framesDisplayDuration 50 it sleeps 50 ms instead. If decoding took 100
                        // ms or more there is no sleep at all.
                        int delay = (int) (decoder.getNextDelay() - time);
                        if (delay > 0)
                            Thread.sleep(framesDisplayDuration > 0 ? framesDisplayDuration : delay);
                    } catch (Exception e) {
                        // interrupted while waiting; the loop re-checks running
                    }
                }
            } while (isCurrentRunning());

            // Called on the animation thread, not the main thread, after the loop ends.
            if (null != onAnimationStop)
                onAnimationStop.onAnimationStop();
        } else
            mainHandler.post(resetRunnable);
    }

    public FrameListener getOnFrameAvailable() {
        return onFrameAvailable;
    }

    public void setOnFrameAvailable(FrameListener onFrameAvailable) {
        this.onFrameAvailable = onFrameAvailable;
    }

    public AnimationStopListener getOnAnimationStop() {
        return onAnimationStop;
    }

    public void setOnAnimationStop(AnimationStopListener onAnimationStop) {
        this.onAnimationStop = onAnimationStop;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }
}
