/*
 * Draws its text centered with a horizontal two-color fill: startColor from the left edge up to
 * fraction of the width, and a state color after it. The state color is defaultColor until
 * setVoted is called, then votedColor or unvotedColor, and setFloat moves the split. Both setters
 * store the value and invalidate, and onDraw rebuilds the gradient from the stored fields on every
 * draw.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.gamebox.R;

public class VoteTextView extends TextView {

	private Paint paint;

	private LinearGradient gradient;
	/**
	 * Split point as a fraction of the view width; meant to lie between 0 and 1, since it is used
	 * directly as a gradient stop.
	 */
	private float fraction = 0f;
	private Rect textBounds = new Rect();
	private int width;
	private boolean voted = false;
	/**
	 * Stays false until setVoted is first called, which keeps the neutral defaultColor instead of
	 * the unvoted one.
	 */
	private boolean voteStateSet = false;
	private int defaultColor;
	private int startColor;
	private int votedColor;
	private int unvotedColor;

	public VoteTextView(Context context) {
		this(context, null);
	}

	public VoteTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Reads the colors from the view's XML attributes; the array is recycled once all four are
		// read.
		TypedArray ta = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.VoteTextView, 0, 0);
		// Attribute indexes 0 to 3 follow R.styleable.VoteTextView. The ARGB defaults are opaque
		// black, red, blue and black.
		defaultColor = ta
				.getColor(0, 0xFF000000);
		startColor = ta
				.getColor(1, 0xFFFF0000);
		votedColor = ta
				.getColor(2, 0xFF0000FF);
		unvotedColor = ta
				.getColor(3, 0xFF000000);
		ta.recycle();
	}

	public void setFloat(float fraction) {
		this.fraction = fraction;
		invalidate();
	}

	public void setVoted(boolean voted) {
		this.voted = voted;
		this.voteStateSet = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint = getPaint();
		String text = getText().toString();
		paint.getTextBounds(text, 0, text.length(), textBounds);
		width = getMeasuredWidth();
		// Hard color stop at fraction: startColor on the left, state color on the right
		if (voteStateSet == false) {
			// Example: width 200 and fraction 0.3 give startColor from x 0 to 60 and defaultColor
			// from 60 to 200, and the repeated stop makes the edge hard.
			gradient = new LinearGradient(0, 0, width, 0,
					new int[] { startColor, startColor, defaultColor,
							defaultColor }, new float[] { 0.0f, fraction,
							fraction, 1.0f }, Shader.TileMode.CLAMP);
		} else {
			if (!voted) {
				gradient = new LinearGradient(0, 0, width, 0, new int[] {
						startColor, startColor, unvotedColor, unvotedColor },
						new float[] { 0.0f, fraction, fraction, 1.0f },
						Shader.TileMode.CLAMP);
			} else {
				gradient = new LinearGradient(0, 0, width, 0,
						new int[] { startColor, startColor, votedColor,
								votedColor }, new float[] { 0.0f, fraction,
								fraction, 1.0f }, Shader.TileMode.CLAMP);
			}
		}
		
		getPaint().setShader(gradient);
		// Centers by text bounds: x is half the width minus half the text width, and y is half the
		// height plus half the text height.
		canvas.drawText(text, getMeasuredWidth() / 2 - textBounds.width() / 2,
				getMeasuredHeight() / 2 + textBounds.height() / 2, getPaint());

	}
}
