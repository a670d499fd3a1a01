/*
 * Radio button that can draw a small filled oval beside its label; setRemind toggles a flag, and
 * onDraw paints the dot after drawing the normal button.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

/**
 * 这个自定义RadioButton提供setRemind方法，可在文字右侧显示小红点
 */
public class RemindRadioButton extends RadioButton {
    private boolean remind = false;
    private GradientDrawable dot;
    private int dotRadius;

    public RemindRadioButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.radioButtonStyle);
    }

    public RemindRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initDot();
    }

    private void initDot() {
        dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(getResources().getColor(R.color.gamebox_color_red));
        dotRadius = ViewUtils.dpToPx(getContext(), 8);
        // Bounds are centred on the origin and span dotRadius across, so after the translate in
        // onDraw the dot's centre lands on the translated point.
        dot.setBounds(-dotRadius / 2, -dotRadius / 2, dotRadius / 2, dotRadius / 2);
    }

    /**
     * 决定RadioButton文字右侧是否显示小红点
     */
    public void setRemind(boolean hasMsg) {
        remind = hasMsg;
        // Requests a redraw so onDraw picks up the new flag.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (remind) {
            int count = canvas.save();
            // Assumes the text is centred, and places the dot half the text width past the view's
            // centre plus a dotRadius gap. With width 200, text 60 and dotRadius 16 this gives x =
            // 30+100+16 = 146, and y is half the height. restoreToCount undoes the translate.
            canvas.translate(getPaint().measureText(getText().toString()) / 2 + getWidth() / 2 + dotRadius, getHeight() / 2);
            dot.draw(canvas);
            canvas.restoreToCount(count);
        }
    }
}
