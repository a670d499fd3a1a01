/*
 * An ImageSpan that reserves its drawable's right bound as width while keeping the text's font
 * metrics. It then draws the drawable shifted down by an offset computed from the line bottom, the
 * drawable's bounds and height, and the paint's ascent and descent. The drawable is fetched
 * through a weakly held cache that getDrawable refills.
 */
package com.netease.gamebox.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class DrawableImageSpan extends ImageSpan {

    public DrawableImageSpan(Drawable drawable) {
        super(drawable);

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        // Copying the paint's own metrics keeps the line height set by the text, so a taller image
        // does not enlarge the line.
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;
            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        // Returns bounds.right, which equals the width only when the bounds start at 0, as
        // CircleAvatarDrawable's are set.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {

        Drawable b = getCachedDrawable();
        canvas.save();

        int transY = 0;
        int h = b.getIntrinsicHeight();
        int fm = paint.getFontMetricsInt().ascent;
        int fmDe = paint.getFontMetricsInt().descent;
        transY = bottom - b.getBounds().bottom;
        // For example, with a line bottom of 60, bounds bottom 54, height 54, ascent -40 and
        // descent 10, transY is 6 + (54 - 10 - 40) / 2 = 8.
        transY = transY + (h - fmDe + fm) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the cached drawable, falling back to getDrawable() when the cache is empty.
     */
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = cachedDrawable;
        Drawable d = null;

        if (wr != null) {
            d = wr.get();
        }

        if (d == null) {
            d = getDrawable();
            // Held weakly, so the drawable can be collected and is then fetched again from
            // getDrawable.
            cachedDrawable = new WeakReference<>(d);
        }

        return d;
    }

    private WeakReference<Drawable> cachedDrawable;

}
