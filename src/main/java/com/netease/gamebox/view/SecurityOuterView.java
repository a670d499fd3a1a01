/*
 * Draws the yellow score arc around the dial in two modes. Until setScore is called it spins: each
 * frame draws a quarter arc whose start moves on 5 degrees and calls invalidate, so drawing
 * repeats on its own. setScore stops the spin and animates a single arc from 12 o'clock, redrawing
 * on each animator update until the arc spans 3.6 degrees per score point.
 */
package com.netease.gamebox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.netease.gamebox.R;

public class SecurityOuterView extends View {
	private Paint paint;
	private RectF arcBounds;
	private int size;
	private boolean spinning = true;
	private float score = 100;
	private ValueAnimator scoreAnimator;
	float animatedFraction = 0;
	private float sweepAngle = 0;
	private long lastDrawTime = -1;

	public SecurityOuterView(Context context) {
		super(context);
		initViews();
	}

	public SecurityOuterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public SecurityOuterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		paint = new Paint();
		size = getResources().getDimensionPixelSize(R.dimen.gamebox_score_outer);
		arcBounds = new RectF();
		// Insetting by 6 px, half the 12 px stroke, keeps the whole stroke inside a view of the
		// given size.
		arcBounds.left = 6;
		arcBounds.top = 6;
		arcBounds.right = size - 6;
		arcBounds.bottom = size - 6;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// The first frame has no earlier time, so its duration is 0 and the spin branch only
		// requests another frame instead of drawing.
		if (lastDrawTime == -1) {
			lastDrawTime = getDrawingTime();
		}
		float duration = getDrawingTime() - lastDrawTime;
		lastDrawTime = getDrawingTime();
		// until a score is set, a quarter arc keeps spinning around the circle
		if (spinning) {
			// Frames whose drawing time has not advanced are skipped and redrawn, so the arc moves
			// at most once per elapsed tick.
			if (duration <= 0) {
				invalidate();
				return;
			}
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(R.color.gamebox_color_yellow));
			paint.setStrokeWidth(12);
			paint.setAntiAlias(true);
			// sweepAngle counts drawn frames, not time: after 18 frames the start is 18 * 5 - 90 =
			// 0 degrees, so the spin speed follows the frame rate.
			canvas.drawArc(arcBounds, sweepAngle * 5 - 90, 90, false, paint);
			canvas.restore();

			sweepAngle += 1;
			invalidate();
		} else {
			paint.reset();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(getResources().getColor(R.color.gamebox_color_yellow));
			paint.setStrokeWidth(12);
			paint.setAntiAlias(true);
			// The arc grows from the top: score 80 at fraction 0.5 sweeps 3.6 * 40 = 144 degrees,
			// and at fraction 1 it sweeps 288.
			canvas.drawArc(arcBounds, -90, 3.6f * (animatedFraction * score), false, paint);
			canvas.restore();
		}

	}

	public void setScore(float score) {
		spinning = false;
		this.score = score;
		scoreAnimator = ValueAnimator.ofFloat(0, this.score);
		// 34 ms per point, matching SecurityGradeView, so the arc and the inner dial finish
		// together; a score of 0 gives a zero-length animation.
		scoreAnimator.setDuration(17L * (long) score * 2L);
		scoreAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		scoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				animatedFraction = animation.getAnimatedFraction();
				invalidate();
			}
		});
		scoreAnimator.start();
	}
}
