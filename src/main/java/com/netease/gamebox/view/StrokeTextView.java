/*
 * TextView that outlines its text by drawing it four times in strokeColor, offset by strokeWidth
 * to the right, left, down and up, and then drawing it normally on top. Without a stroke colour
 * attribute it draws as a plain TextView.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.gamebox.R;

public class StrokeTextView extends TextView {
    private Integer strokeColor;
    private float strokeWidth;

    public StrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(attrs);
    }

    public void applyAttributes(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
            // 索引0为描边颜色，索引1为描边宽度
            if(a.hasValue(0)) {
                // The width is read only when a colour is set and defaults to 1; otherwise
                // strokeColor stays null and onDraw skips the outline.
                strokeWidth = a.getFloat(1, 1);
                strokeColor = a.getColor(0, Color.BLACK);
            }
            a.recycle();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (strokeColor != null) {
            // The normal colour is saved here and restored before the final draw.
            int currentColor = getCurrentTextColor();
            setTextColor(strokeColor);

            // Each translate is undone before the next offset, so the canvas is back at its origin
            // for the last draw.
            canvas.translate(strokeWidth, 0);
            super.onDraw(canvas);
            canvas.translate(-strokeWidth, 0);
            canvas.translate(-strokeWidth, 0);
            super.onDraw(canvas);
            canvas.translate(strokeWidth, 0);

            canvas.translate(0, strokeWidth);
            super.onDraw(canvas);
            canvas.translate(0, -strokeWidth);
            canvas.translate(0, -strokeWidth);
            super.onDraw(canvas);
            canvas.translate(0, strokeWidth);

            setTextColor(currentColor);
        }
        super.onDraw(canvas);
    }

}
