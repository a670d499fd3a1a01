/*
 * Draws a bar drawable that sweeps up and down inside the padded area, plus an L-shaped bracket in
 * each corner. onSizeChanged and onDraw both call updateBounds, which places the bar from
 * sweepFraction; while animating, onDraw recomputes that fraction from the drawing time and
 * invalidates again, so the view redraws on every frame.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.netease.gamebox.R;

public class SweepingView extends View {

	private Drawable sweepDrawable;
	private Rect bounds;
	private boolean animating = true;
	/**
	 * Position of the bar's centre as a share of the content height, 0 at the top padding to 1 at
	 * the bottom.
	 */
	private float sweepFraction = 0.5f;
	private int duration = 3000;
	private int barHeight = 20;
	private int margin = 20;
	private int cornerLength = 60;
	private int strokeWidth = 20;
	private int color = 0xFFFFFFFF;
	private Paint paint;

	public SweepingView(Context context) {
		this(context, null);
	}

	public SweepingView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		TypedArray attrs = context.getTheme().obtainStyledAttributes(
				attributeSet, R.styleable.SweepingView, 0, 0);
		animating = attrs.getBoolean(7, true);
		color = attrs.getColor(0, 0xFFFFFFFF);
		barHeight = attrs.getDimensionPixelSize(2, 20);
		margin = attrs.getDimensionPixelSize(3, 20);
		cornerLength = attrs.getDimensionPixelSize(4, 60);
		strokeWidth = attrs.getDimensionPixelSize(5, 20);
		duration = attrs.getInt(6, 3000);

		sweepDrawable = attrs.getDrawable(1);
		// Without a drawable attribute the bar is an oval with a vertical gradient from a fixed
		// edge colour to color at its middle.
		if (sweepDrawable == null) {
			GradientDrawable drawable = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
							0x33FFFFFF, color, 0x33FFFFFF });
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setGradientCenter(0.5f, 0.5f);
			sweepDrawable = drawable;
		}
		
        paint = new Paint();
        paint.setAntiAlias(true);
        // The corner brackets use this fixed paint colour, not the color attribute.
        paint.setColor(0xffff0000);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);

		bounds = new Rect();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);
		updateBounds(w, h);
		invalidate();
	}

	private void updateBounds(int w, int h) {
		int right, top, bottom, left;
		int paddingTop = getPaddingTop();
		// Centres the bar at sweepFraction of the content height, e.g. height 400, no padding,
		// barHeight 20 and fraction 0.5 give top 190 and bottom 210.
		top = paddingTop
				+ (int) (((h - paddingTop - getPaddingBottom()) * sweepFraction - (barHeight / 2.0f)));
		bottom = top + barHeight;
		left = getPaddingLeft();
		right = (w - getPaddingRight());
		bounds.left = left;
		bounds.right = right;
		bounds.top = top;
		bounds.bottom = bottom;
		sweepDrawable.setBounds(bounds);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		sweepDrawable.draw(canvas);
		
		drawCorners(canvas);

		if (animating) {
			// A sine with a period of duration milliseconds, halved and shifted by 0.5, keeps
			// sweepFraction between 0 and 1; the new bounds show on the next frame, which
			// invalidate schedules at once.
			sweepFraction = (float) ((Math.sin(((double) getDrawingTime() * 2
					* Math.PI / (double) duration)) / 2) + 0.5f);
			updateBounds(getWidth(), getHeight());
			invalidate();
		}
	}

	/**
	 * Each corner is two lines of cornerLength set margin in from both edges; each line starts
	 * strokeWidth / 2 beyond the corner point so the two thick strokes overlap into a square
	 * corner.
	 */
	private void drawCorners(Canvas canvas) {
		canvas.drawLine(margin - strokeWidth / 2, margin, margin
				+ cornerLength, margin, paint);
		canvas.drawLine(margin, margin - strokeWidth / 2, margin, margin
				+ cornerLength, paint);
		canvas.drawLine(getWidth() - margin + strokeWidth / 2, margin, getWidth()
				- margin - cornerLength, margin, paint);
		canvas.drawLine(getWidth() - margin, margin - strokeWidth / 2, getWidth()
				- margin, margin + cornerLength, paint);
		canvas.drawLine(margin, getHeight() - margin + strokeWidth / 2, margin,
				getHeight() - margin - cornerLength, paint);
		canvas.drawLine(margin - strokeWidth / 2, getHeight() - margin, margin
				+ cornerLength, getHeight() - margin, paint);
		canvas.drawLine(getWidth() - margin, getHeight() - margin
				+ strokeWidth / 2, getWidth() - margin, getHeight() - margin
				- cornerLength, paint);
		canvas.drawLine(getWidth() - margin + strokeWidth / 2, getHeight()
				- margin, getWidth() - margin - cornerLength, getHeight()
				- margin, paint);
	}
}
