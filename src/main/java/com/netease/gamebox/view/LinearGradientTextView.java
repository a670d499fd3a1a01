/*
 * A TextView that paints its text with a two-colour linear gradient, tilted by an angle read from
 * XML attributes. The shader is rebuilt each time the layout changes.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.gamebox.R;

public class LinearGradientTextView extends TextView {

    private double gradientAngle = 0;

    public LinearGradientTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LinearGradientTextView);
        // Index 0 of the styleable array, with a default of 0, which gives a horizontal gradient.
        // Math.tan reads the value as radians.
        gradientAngle = typedArray.getFloat(0, 0);
        typedArray.recycle();
    }

    public LinearGradientTextView(Context context) {
        this(context, null);
    }
    
    public LinearGradientTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        // Only a change in size or position needs a new shader, since the gradient spans the
        // view's width.
        if (changed) {

            int w = right - left;
            int h = bottom - top;
            
            TextPaint tp = getPaint();
            
            int x0 = 0;
            // The gradient line runs through the centre from the left edge to the right edge,
            // tilted by tan(angle)·w/2 on each side. With w 200 and h 40, angle 0 gives y0 = y1 =
            // 20, and angle 0.1 rad gives 30 and 9 after truncation.
            int y0 = (int) (h / 2 + Math.tan(gradientAngle) * (w / 2));
            int x1 = w;
            int y1 = (int) (h / 2 - Math.tan(gradientAngle) * (w / 2));
            int[] color = new int[]{getResources().getColor(R.color.gamebox_security_level_textcolor_begin), getResources().getColor(R.color.gamebox_security_level_textcolor_end)};
            // CLAMP fills the text beyond either endpoint with that end's colour.
            Shader.TileMode tile = Shader.TileMode.CLAMP;
            LinearGradient shader = new LinearGradient(x0, y0, x1, y1, color, null, tile);
            tp.setShader(shader);
        }
    }
    
}
