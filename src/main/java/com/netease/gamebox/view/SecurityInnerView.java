/*
 * Draws a static dial face: a red filled circle with a thick white border, a smaller concentric
 * red circle with a thin border, and 40 white ticks joining the two rims. Both diameters come from
 * dimension resources, and the drawables are positioned once at construction from the view's
 * top-left corner, so the face assumes the view is at least the outer diameter in size; no score
 * state is kept.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.netease.gamebox.R;

public class SecurityInnerView extends View {
	private Paint paint;
	private GradientDrawable innerDrawable, outerDrawable;
	private int outerDiameter, innerDiameter;

	public SecurityInnerView(Context context) {
		super(context);
		initDrawables();
	}

	public SecurityInnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawables();
	}

	public SecurityInnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDrawables();
	}

	private void initDrawables() {
		paint = new Paint();
		outerDiameter = getResources().getDimensionPixelSize(R.dimen.gamebox_score_outer);
		innerDiameter = getResources().getDimensionPixelSize(R.dimen.gamebox_score_inner);

		innerDrawable = new GradientDrawable();
		innerDrawable.setShape(GradientDrawable.OVAL);
		innerDrawable.setColor(0xFFFB1B48);
		innerDrawable.setStroke(2, getResources().getColor(R.color.gamebox_color_white));
		// Centres the inner circle inside the outer square, for example outer 200 px and inner 120
		// px give bounds 40 to 160 on both axes.
		innerDrawable.setBounds((outerDiameter - innerDiameter)/2, (outerDiameter - innerDiameter)/2, (outerDiameter + innerDiameter)/2, (outerDiameter + innerDiameter)/2);

		outerDrawable = new GradientDrawable();
		outerDrawable.setShape(GradientDrawable.OVAL);
		outerDrawable.setColor(0xFFFB1B48);
		outerDrawable.setStroke(12, getResources().getColor(R.color.gamebox_color_white));
		outerDrawable.setBounds(0, 0, outerDiameter, outerDiameter);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		outerDrawable.draw(canvas);
		innerDrawable.draw(canvas);

		paint.reset();
		paint.setStrokeWidth(2);
		paint.setAntiAlias(true);
		paint.setColor(getResources().getColor(R.color.gamebox_color_white));
		// 40 tick marks, 9 degrees apart, between the inner and outer circle
		for (int i = 1; i <= 40; i++) {
			// Each tick runs from a point on the inner radius to the same angle on the outer
			// radius around centre outerDiameter/2; the halves use integer division, so an odd
			// diameter such as 201 gives centre 100.
			float innerX = outerDiameter/2 + (float) (innerDiameter / 2) * (float) Math.cos(Math.toRadians(9 * i)), innerY = outerDiameter/2 + (float) (innerDiameter / 2)
					* (float) Math.sin(Math.toRadians(9 * i));
			float outerX = outerDiameter/2 + (float) (outerDiameter / 2) * (float) Math.cos(Math.toRadians(9 * i)), outerY = outerDiameter/2 + (float) (outerDiameter / 2)
					* (float) Math.sin(Math.toRadians(9 * i));
			canvas.drawLine(innerX, innerY, outerX, outerY, paint);

		}

	}
}
