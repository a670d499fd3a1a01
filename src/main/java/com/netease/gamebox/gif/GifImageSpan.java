package com.netease.gamebox.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

/**
 * 画出 GifImage 当前帧的文字样式，高度与文字大小相同，宽度按图片比例。
 */
public class GifImageSpan extends ReplacementSpan {

    /**
     * Its current frame, size and animation are all read from here.
     */
    private final GifImage image;
    /**
     * Reused by every draw call so drawing allocates nothing.
     */
    private final Rect dest = new Rect();

    public GifImageSpan(GifImage image) {
        this.image = image;
    }

    GifImage getImage() {
        return image;
    }

    /**
     * The width keeps the image's ratio at the text's height. For example, text size 40 and a
     * 120x60 image give 40 * 120 / 60 = 80. A height of 0 or less would divide by zero, so the
     * width falls back to a square of the text size.
     */
    private int getSpanWidth(Paint paint) {
        int size = (int) paint.getTextSize();
        if (image.getHeight() <= 0) {
            return size;
        }
        return size * image.getWidth() / image.getHeight();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        int size = (int) paint.getTextSize();
        if (fm != null) {
            // The image stands on the baseline, as tall as the text size.
            Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
            // Ascent is negative above the baseline, so min keeps whichever reaches higher. A font
            // ascent of -37 with size 40 becomes -40, which leaves room for the image.
            fm.ascent = Math.min(metrics.ascent, -size);
            // Top must reach at least as high as the widened ascent, or the line would clip the
            // image.
            fm.top = Math.min(metrics.top, fm.ascent);
            fm.descent = metrics.descent;
            fm.bottom = metrics.bottom;
        }
        return getSpanWidth(paint);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                     Paint paint) {
        Bitmap frame = image.getFrame();
        // The frame is null when the bytes could not be decoded, and a recycled bitmap cannot be
        // drawn.
        if (frame == null || frame.isRecycled()) {
            return;
        }
        int size = (int) paint.getTextSize();
        // The bottom sits on the baseline y and the top is size above it, matching the ascent
        // reserved in getSize.
        dest.set((int) x, y - size, (int) x + getSpanWidth(paint), y);
        canvas.drawBitmap(frame, null, dest, paint);
    }
}
