/*
 * Draws three dots in a row and animates which one is lit while loading. A repeating ValueAnimator
 * writes litDot, and onDraw colours the matching dot. reset and showDisabled cancel the animator
 * and clear litDot; showDisabled also paints every dot in the disabled colour. startLoading leaves
 * the disabled look and starts the animator unless it is already running.
 */
package com.netease.gamebox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.netease.gamebox.R;

/**
 * 加载更多时的动画：三个圆点依次变亮。
 */
public class PullLoadMoreAnimationView extends View {

    private static final int DOT_COUNT = 3;

    private Paint paint;
    private ValueAnimator animator;
    /**
     * 0 to 3: which dot is lit; -1 lights none.
     */
    private int litDot = -1;
    /**
     * While set, onDraw ignores litDot and uses disabledColor for every dot.
     */
    private boolean disabled = false;
    private int normalColor;
    private int litColor;
    private int disabledColor;

    public PullLoadMoreAnimationView(Context context) {
        super(context);
        init(context);
    }

    public PullLoadMoreAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullLoadMoreAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        paint.setAntiAlias(true);
        normalColor = context.getResources().getColor(R.color.gamebox_load_more_dot);
        litColor = context.getResources().getColor(R.color.gamebox_load_more_dot_lit);
        disabledColor = context.getResources().getColor(R.color.gamebox_divider);

        // One pass over the three dots takes 900 ms, repeated until reset.
        animator = ValueAnimator.ofInt(0, DOT_COUNT);
        animator.setDuration(900);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Values run from 0 to 3 over each pass; 3 is reached only at the end of a pass
                // and matches no dot.
                litDot = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    public void reset() {
        // Back to idle: animation stopped, no dot lit, all dots in the normal colour.
        animator.cancel();
        disabled = false;
        litDot = -1;
        invalidate();
    }

    public void startLoading() {
        disabled = false;
        startAnimation();
    }

    public void showDisabled() {
        animator.cancel();
        disabled = true;
        litDot = -1;
        invalidate();
    }

    public void startAnimation() {
        // The guard keeps repeated calls from restarting the cycle at dot 0.
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The animator repeats without end, so it is stopped here, or it would keep invalidating a
        // detached view.
        animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // The dots share the width in equal cells; each is a third of its cell across.
        float cell = width / (float) DOT_COUNT;
        // The radius is also capped at half the content height so the dots fit; width 90 and
        // height 20 give cell 30, radius min(10, 10) = 10, and centres at 15, 45 and 75 past the
        // left padding.
        float radius = Math.min(cell / 3f, height / 2f);
        float cy = getPaddingTop() + height / 2f;
        for (int i = 0; i < DOT_COUNT; i++) {
            if (disabled) {
                paint.setColor(disabledColor);
            } else {
                paint.setColor(i == litDot ? litColor : normalColor);
            }
            canvas.drawCircle(getPaddingLeft() + cell * i + cell / 2f, cy, radius, paint);
        }
    }
}
