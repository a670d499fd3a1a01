/*
 * A TextView that ties the animation of its registered GIF spans to its window. Spans added
 * through addGifSpan start at once if the view is attached. All of them start on attach and stop
 * on detach. clearGifSpans stops and drops them. A span placed in the text without addGifSpan is
 * never started here.
 */
package com.netease.gamebox.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 可以显示 GIF 表情的 TextView：记住加入的 GifImageSpan，显示时播放，离开窗口时停止。
 */
public class GifTextView extends TextView {

    private final ArrayList<GifImageSpan> gifSpans = new ArrayList<>();

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addGifSpan(GifImageSpan span) {
        gifSpans.add(span);
        // A non-null window token means the view is attached. Otherwise onAttachedToWindow starts
        // the span later.
        if (getWindowToken() != null) {
            span.getImage().start();
        }
    }

    /**
     * Stops and forgets the spans, before the view is bound to other text.
     */
    public void clearGifSpans() {
        for (GifImageSpan span : gifSpans) {
            span.getImage().stop();
        }
        // The spans are stopped before being dropped, since afterwards nothing here could stop
        // their posts.
        gifSpans.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (GifImageSpan span : gifSpans) {
            span.getImage().start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (GifImageSpan span : gifSpans) {
            span.getImage().stop();
        }
    }
}
