/*
 * TextView that draws its own text, right-aligned and ellipsized, in two colours with a hard edge
 * between them. setNoCoverWidth and setVoted store state and request a redraw. onDraw turns
 * noCoverWidth into the split point and chooses the second colour from voteStateSet and voted.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 投票内容的TextView，文字按比例分两种颜色绘制
 */
public class VoteContentTextView extends TextView {

	private Paint paint;
	// 视图的宽度
	private int viewWidth;
	// 不覆盖的宽度
	private int noCoverWidth = Integer.MAX_VALUE;
	private Rect textBounds = new Rect();
	private LinearGradient gradient;
	private boolean voted = false;
	private boolean voteStateSet = false; // 是否设置过投票状态，未设置和已设置时显示不同效果

	private int defaultColor; // 未设置投票状态时后段的颜色
	private int startColor; // 渐变前段的颜色
	private int votedColor; // 已投票时后段的颜色
	private int pendingColor; // 已设置投票状态但未投票时后段的颜色

	public VoteContentTextView(Context context) {
		this(context, null);
	}

	public VoteContentTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VoteContentTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VoteContentTextView, 0, 0);
		// Style indices: 0 is the start colour, 1 pending, 2 default and 3 voted.
		defaultColor = a.getColor(2, Color.BLACK);
		startColor = a.getColor(0, Color.RED);
		votedColor = a.getColor(3, Color.BLUE);
		pendingColor = a.getColor(1, Color.BLACK);
		a.recycle();
	}

	public void setNoCoverWidth(int noCoverWidth) {
		this.noCoverWidth = noCoverWidth;
		invalidate();
	}

	public void setVoted(boolean voted) {
		this.voted = voted;

		// 设置过一次投票状态之后，以后对于投票状态的改变，无论改变成什么，均视为voteStateSet为true
		voteStateSet = true;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// super.onDraw is not called, so all text output comes from the drawText at the end.
		paint = getPaint();
		viewWidth = getMeasuredWidth();

		// 先把需要展示的文字算出来
		String finalText = TextUtils.ellipsize(getText().toString(), getPaint(), getMeasuredWidth(), TextUtils.TruncateAt.END).toString();

		paint.getTextBounds(finalText, 0, finalText.length(), textBounds);

		// With width 300, noCoverWidth 120 and text 240 wide, the ratio is 180/240 = 0.75. With
		// the default Integer.MAX_VALUE the ratio is negative and clamps to 0, so the whole text
		// takes the second colour.
		float mark = (float) (viewWidth - noCoverWidth) / textBounds.width(); // 计算不用覆盖的占文字宽度的比值

		// 限制在0到1之间
		if (mark > 1) {
			mark = 1;
		}
		if (mark < 0) {
			mark = 0;
		}
		// 根据需要可以绘制不同样式
		if (!voteStateSet) { // 未设置投票状态
			// Repeating each colour at mark gives a sharp edge instead of a blend; the gradient
			// spans x from 0 to the text width, and CLAMP holds the end colours beyond that.
			gradient = new LinearGradient(0, 0, textBounds.width(), 0, new int[] { startColor, startColor, defaultColor, defaultColor }, new float[] { 0, mark, mark, 1 }, Shader.TileMode.CLAMP);
		} else {

			if (!voted) { // 已设置投票状态，未投票
				gradient = new LinearGradient(0, 0, textBounds.width(), 0, new int[] { startColor, startColor, pendingColor, pendingColor }, new float[] { 0, mark, mark, 1 },
						Shader.TileMode.CLAMP);
			} else { // 已设置投票状态，已投票
				gradient = new LinearGradient(0, 0, textBounds.width(), 0, new int[] { startColor, startColor, votedColor, votedColor }, new float[] { 0, mark, mark, 1 }, Shader.TileMode.CLAMP);
			}
		}

		getPaint().setShader(gradient);
		// RIGHT alignment makes the x passed to drawText the right edge of the text. The y centres
		// the text bounds vertically: half the height, plus half the bounds height, minus the
		// bounds' bottom.
		getPaint().setTextAlign(Paint.Align.RIGHT);

		// 右对齐
		canvas.drawText(finalText, getMeasuredWidth(), getMeasuredHeight() / 2 + textBounds.height() / 2 - textBounds.bottom, getPaint());
	}
}
