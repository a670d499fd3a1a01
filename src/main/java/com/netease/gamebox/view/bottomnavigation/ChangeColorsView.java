/*
 * Paints color changes as circles that grow from a point until they cover the view. addColorCircle
 * queues a circle with a 2dp radius. Each onDraw grows every queued circle by one thirtieth of the
 * view's diagonal and asks for another frame. A circle that has reached the diagonal becomes the
 * background color and is removed from the list. Circles are drawn in the order they were added,
 * so later ones paint over earlier ones.
 */
package com.netease.gamebox.view.bottomnavigation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.netease.gamebox.util.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangeColorsView extends View {

	private Context context;
	private Paint paint;
	private float maxRadius;
	List<ColorCircle> colorCircles;

	public ChangeColorsView(Context context) {
		super(context);
		init(context);
	}

	public ChangeColorsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	void init(Context context) {
		this.context = context;
		colorCircles = new ArrayList<>();
		paint = new Paint();
		paint.setAntiAlias(true);
		setFitsSystemWindows(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The diagonal is at least the distance from any point in the view to its farthest corner,
		// so a circle of this radius covers the view wherever it starts; for a 1080 by 168 px view
		// it is about 1093 px.
		maxRadius = (float) Math.sqrt(getMeasuredHeight() * getMeasuredHeight() + getMeasuredWidth() * getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Iterator<ColorCircle> it = colorCircles.iterator();
		while (it.hasNext()) {
			ColorCircle circle = it.next();
			paint.setColor(circle.color);
			if (circle.radius < maxRadius) {
				// Thirty steps of maxRadius / 30 take a circle from 2dp to full size, so one sweep
				// lasts about thirty frames.
				circle.radius += maxRadius / 30f;
				canvas.drawOval(new RectF(circle.centerX - circle.radius, circle.centerY - circle.radius, circle.centerX + circle.radius, circle.centerY
						+ circle.radius), paint);
			} else {
				// Setting the background keeps the final color once the circle is removed from the
				// list.
				setBackgroundColor(circle.color);
				canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
				it.remove();
			}
			// Each pass with circles still queued asks for another frame, which keeps the
			// animation running; once the list is empty, onDraw stops asking.
			invalidate();
		}
	}

	public void addColorCircle(int color, float centerX, float centerY) {
		ColorCircle circle = new ColorCircle();
		circle.color = color;
		circle.radius = ViewUtils.dpToPx(context, 2);
		circle.centerX = centerX;
		circle.centerY = centerY;
		colorCircles.add(circle);
		invalidate();
	}


	class ColorCircle {
		public int color;
		public float radius;
		public float centerX, centerY;
	}
}
