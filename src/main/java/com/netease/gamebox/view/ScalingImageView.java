/*
 * ImageView whose measured height follows its width and the drawable's aspect ratio.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScalingImageView extends ImageView {
    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            float onerw = (float) d.getIntrinsicWidth();
            float onerh = (float) d.getIntrinsicHeight();
            // Width over height: a 400×200 drawable gives 2, so a width of 300 forces an exact
            // height of 150. Without a drawable both specs pass through unchanged.
            float scale = onerw / onerh;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / scale), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
