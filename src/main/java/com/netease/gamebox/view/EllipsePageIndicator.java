/*
 * Draws one dot per ViewPager page, with the selected page's dot stretched into a capsule, and
 * keeps it in step with the pager by registering itself as the pager's page-change listener.
 * onPageScrolled and onPageSelected store the scroll position, offset and selected page and
 * invalidate, and onDraw turns those into capsule widths so the stretch shrinks out of one dot and
 * grows into its neighbour during a swipe. Touches drive the pager the other way: drags past the
 * paging slop become fake drags, and taps in the outer thirds step one page. Pager callbacks are
 * forwarded to an optional OnPageChangeListener, and selected indices to an optional
 * PageIndexListener. Until setViewPager binds a pager, onDraw draws nothing, touches are not
 * consumed and setCurrentItem throws.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.netease.gamebox.R;
import com.viewpagerindicator.PageIndicator;

public class EllipsePageIndicator extends View implements PageIndicator {

	private Paint paint;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	private PageIndexListener indexListener;
	/**
	 * Page index from the latest onPageScrolled, the first page the pager shows; compared with
	 * currentPage to tell which pair of dots shares the capsule.
	 */
	private int scrollPosition;

	/**
	 * Fraction of the way from scrollPosition to the next page, 0 to 1; it splits ellipseWidth
	 * between the two dots involved.
	 */
	private float positionOffset;
	private int scrollState;
	private int unselectedColor;
	private int selectedColor;

	private int currentPage;
	private int radius;

	private int spacing;
	/**
	 * Extra length of the stretched dot in pixels; it is added once to the measured width and
	 * shifts every dot right of the selected one.
	 */
	private int ellipseWidth;

	public EllipsePageIndicator(Context context) {
		this(context, null);
	}

	public EllipsePageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EllipsePageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		// Layout previews skip resource and attribute loading; viewPager stays null there, so
		// onDraw returns before drawing.
		if (isInEditMode())
			return;

		paint = new Paint();
		paint.setAntiAlias(true);

		unselectedColor = context.getResources().getColor(R.color.gamebox_color_white);
		selectedColor = context.getResources().getColor(R.color.gamebox_color_white);
		radius = context.getResources().getDimensionPixelSize(
				R.dimen.gamebox_padding_6) / 2;
		spacing = context.getResources().getDimensionPixelSize(
				R.dimen.gamebox_padding_6);
		ellipseWidth = context.getResources().getDimensionPixelSize(
				R.dimen.gamebox_padding_6) / 2;

		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EllipsePageIndicator,
				0, 0);
		unselectedColor = array.getColor(0, unselectedColor);
		selectedColor = array.getColor(1, selectedColor);
		radius = array.getDimensionPixelSize(3, radius);
		// The styleable value is a length added to the dot's diameter; e.g. if gamebox_padding_6
		// were 12px and no attributes were set, radius is 6, spacing 12 and ellipseWidth 6 + 12 =
		// 18.
		ellipseWidth = array.getDimensionPixelSize(2, ellipseWidth)
				+ radius * 2;
		spacing = array.getDimensionPixelSize(4, spacing);
		array.recycle();

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		// Paging slop that onTouchEvent requires before a move counts as a drag.
		touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * Unless the width is exact, sums the padding, every dot's diameter, the gaps, the stretch and
	 * one extra pixel, capped by an AT_MOST limit; e.g. 3 pages, radius 6, spacing 12,
	 * ellipseWidth 18 give 36 + 24 + 18 + 1 = 79 plus padding. With no bound pager the spec size
	 * is returned as is.
	 */
	private int measureWidth(int measureSpec) {
		int size = View.MeasureSpec.getSize(measureSpec);

		final int specMode = View.MeasureSpec.getMode(measureSpec);

		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told how big to be.
			size = View.MeasureSpec.getSize(measureSpec);
		} else {
			// Calculate the width according the views count.
			if (viewPager != null) {
				size = viewPager.getAdapter().getCount();

				final int count = size;
				size = (int) (getPaddingLeft() + getPaddingRight()
						+ count * 2 * radius + (count - 1) * spacing 
						+ ellipseWidth + 1);

				// Respect AT_MOST value if that was what is called for by
				// measureSpec.
				if (specMode == View.MeasureSpec.AT_MOST) {
					size = Math.min(size, View.MeasureSpec.getSize(measureSpec));
				}
			}
		}

		return size;
	}

	/**
	 * Unless the spec is exact, the height is one dot diameter plus vertical padding plus one
	 * pixel, e.g. radius 6 with no padding gives 13, capped by an AT_MOST limit.
	 */
	private int measureHeight(int measureSpec) {
		int size = View.MeasureSpec.getSize(measureSpec);
		final int specMode = View.MeasureSpec.getMode(measureSpec);
		if (specMode == View.MeasureSpec.EXACTLY) {
			// We were told how big to be.
			size = View.MeasureSpec.getSize(measureSpec);
		} else {
			// Measure the height.
			size = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);

			// Respect AT_MOST value if that was what is called for by
			// measureSpec.
			if (specMode == View.MeasureSpec.AT_MOST) {
				size = Math.min(size, View.MeasureSpec.getSize(measureSpec));
			}
		}

		return size;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (viewPager == null) {
			return;
		}

		int viewsCount = viewPager.getAdapter().getCount();

		if (viewsCount == 0) {
			return;
		}

		// A shrunk adapter can leave currentPage past the end; clamping moves the pager to the
		// last page and skips this frame, and the invalidate in setCurrentItem brings a redraw.
		if (currentPage >= viewsCount) {
			setCurrentItem(viewsCount - 1);
			return;
		}

		// At rest positionOffset is 0, so centerWidth is all of ellipseWidth and sideWidth 0; at
		// offset 0.25 with ellipseWidth 18 the dot being left keeps 13.5 and the arriving dot gets
		// 4.5.
		final float cy = getPaddingTop() + radius;
		float sideWidth = ellipseWidth * positionOffset;
		float centerWidth = ellipseWidth * (1 - positionOffset);

		for (int count = 0; count < viewsCount; count++) {
			if (currentPage == count) {
				paint.setColor(selectedColor);
			} else {
				paint.setColor(unselectedColor);
			}

			// The first dot never shifts; when it is not the selected page it carries the
			// centerWidth capsule if scrollPosition is 0 and is a plain dot otherwise.
			if (count == 0) {
				float cx = getPaddingLeft() + radius;
				if (currentPage == 0) {
					if (currentPage == scrollPosition) {
						drawDot(canvas, cx, cy, centerWidth, paint);
					} else if (currentPage > scrollPosition) {
						drawDot(canvas, cx, cy, centerWidth, paint);
					}
				} else {
					if (scrollPosition == 0) {
						drawDot(canvas, cx, cy, centerWidth, paint);
					} else {
						drawDot(canvas, cx, cy, 0, paint);
					}
				}
			} else if (currentPage < count) { //right
				// Dots right of the selection sit ellipseWidth further right to make room. In a
				// forward swipe the next dot starts centerWidth past its unshifted slot and spans
				// sideWidth, so its right end stays at the shifted slot while the selected dot's
				// capsule shrinks.
				if (isSettled()) {
					if (currentPage == count - 1) {
						drawDot(canvas, getPaddingLeft() + (spacing + radius * 2)
								* count + centerWidth + radius, cy,
								sideWidth, paint);
					} else {
						drawDot(canvas, getPaddingLeft() + (spacing + radius * 2)
								* count + ellipseWidth + radius, cy, 0,
								paint);
					}
				} else {
					float cx = getPaddingLeft() + (spacing + radius * 2)
							* count + ellipseWidth + radius;
					drawDot(canvas, cx, cy, 0, paint);
				}
			} else { //left
				// When scrollPosition is behind the selected dot, the pager is between the
				// previous page and this one: the capsule starts centerWidth past the dot and
				// spans sideWidth, keeping its right end at the slot plus ellipseWidth.
				if (currentPage == count) {
					if (isSettled()) {
						drawDot(canvas, getPaddingLeft() + (spacing + radius * 2)
								* count + radius, cy,
								centerWidth, paint);
					} else {
						drawDot(canvas, getPaddingLeft() + (spacing + radius * 2)
								* count + centerWidth + radius, cy,
								sideWidth, paint);	
					}
				} else {
					float cx = getPaddingLeft() + (spacing + radius * 2)
							* count + radius;
					if (isSettled()) {
						drawDot(canvas, cx, cy, 0, paint);
					} else {
						// The page the pager is scrolling between on the left takes the
						// centerWidth share, completing the split with the selected dot.
						if (scrollPosition == count) {
							drawDot(canvas, cx, cy,
									centerWidth, paint);
						} else {
							drawDot(canvas, cx, cy,
									0, paint);
						}
					}
				}
			}
		}
	}

	/**
	 * True when the pager is at rest or moving forward from the selected page; then only the
	 * selected dot and the one after it can be stretched.
	 */
	private boolean isSettled() {
		return currentPage == scrollPosition;
	}

	/**
	 * Draws a plain dot, or for a nonzero width a capsule: two circles width apart joined by a
	 * rectangle of dot height, width + 2 * radius long in total.
	 */
	private void drawDot(Canvas canvas, float cx, float cy, float centerWidth, Paint paint) {
		canvas.drawCircle(cx, cy, radius, paint);
		if (centerWidth != 0) {
			canvas.drawCircle(cx + centerWidth, cy, radius, paint);
			canvas.drawRect(cx, cy - radius, cx + centerWidth, cy + radius,
					paint);
		}
	}
	
	public void setIndexListener(PageIndexListener listener) {
		this.indexListener = listener;
	}

	/**
	 * Detaches from any previous pager, then resets the selection to page 0, which also moves the
	 * new pager there, and reports index 0 to the index listener. The adapter check matters
	 * because measuring, drawing and touch handling all read its count.
	 */
	public void setViewPager(ViewPager view) {
		if (this.viewPager != null) {
			// If we already have a ViewPager, remove us as the listener from
			// it
			this.viewPager.setOnPageChangeListener(null);
		}

		if (view.getAdapter() == null) {
			throw new IllegalStateException(
					"ViewPager does not have adapter instance.");
		}

		this.viewPager = view;
		this.viewPager.setOnPageChangeListener(this);
		invalidate();
		requestLayout();
		setCurrentItem(0);
		scrollPosition = 0;
		if (indexListener != null) {
			indexListener.onIndexChanged(0);
		}
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		// The one-argument call moves the pager to page 0 first; this then jumps it to
		// initialPosition.
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	private boolean isDragging;
	private int activePointerId;
	private float lastMotionX;
	private int touchSlop;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (super.onTouchEvent(ev)) {
			return true;
		}
		if ((viewPager == null)
				|| (viewPager.getAdapter().getCount() == 0)) {
			return false;
		}

		final int action = ev.getAction();

		// Masking with 0xff strips the pointer index bits so multi-touch actions match the plain
		// action constants.
		switch (action & 0xff) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = MotionEventCompat.getPointerId(ev, 0);
			lastMotionX = ev.getX();
			break;

		case MotionEvent.ACTION_MOVE: {
			final int activePointerIndex = MotionEventCompat.findPointerIndex(ev,
					activePointerId);
			final float x = MotionEventCompat.getX(ev, activePointerIndex);

			final float deltaX = x - lastMotionX;

			// Movement is ignored until it exceeds the paging slop; after that each move's finger
			// delta is passed to the pager as a fake drag, starting one if needed.
			if (!isDragging) {
				if (Math.abs(deltaX) > touchSlop) {
					isDragging = true;
				}
			}

			if (isDragging) {
				lastMotionX = x;

				if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
					viewPager.fakeDragBy(deltaX);
				}
			}

			break;
		}

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A release without a drag is a tap: left of the middle third steps back, right of it
			// forward, e.g. width 300 gives zones x < 100 and x > 200. A cancel there is consumed
			// without changing page.
			if (!isDragging) {
				final int count = viewPager.getAdapter().getCount();
				final int width = getWidth();
				final float halfWidth = width / 2f;
				final float sixthWidth = width / 6f;

				if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)) {
					if (action != MotionEvent.ACTION_CANCEL) {
						viewPager.setCurrentItem(currentPage - 1);
					}
					return true;
				} else if ((currentPage < count - 1)
						&& (ev.getX() > halfWidth + sixthWidth)) {
					if (action != MotionEvent.ACTION_CANCEL) {
						viewPager.setCurrentItem(currentPage + 1);
					}
					return true;
				}
			}

			// End of gesture: clearing drag state and ending any fake drag lets the pager settle
			// on a page.
			isDragging = false;
			activePointerId = -1;
			if (viewPager.isFakeDragging()) {
				viewPager.endFakeDrag();
			}
			break;

		case MotionEvent.ACTION_POINTER_DOWN: {
			final int index = MotionEventCompat.getActionIndex(ev);
			// The new finger becomes the active pointer and its x becomes the base for the next
			// delta.
			lastMotionX = MotionEventCompat.getX(ev, index);
			activePointerId = MotionEventCompat.getPointerId(ev, index);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			final int pointerIndex = MotionEventCompat.getActionIndex(ev);
			final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
			if (pointerId == activePointerId) {
				// If the active finger lifts, the other of the first two pointers takes over and
				// lastMotionX moves to it so the next delta does not jump.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
			}
			lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev,
					activePointerId));
			break;
		}

		return true;
	}

	/**
	 * Moves the pager and the indicator's selection together; throws until setViewPager has bound
	 * a pager.
	 */
	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		viewPager.setCurrentItem(item);
		this.currentPage = item;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.pageListener = listener;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Only stores scroll state for onDraw and forwards it; the selected page changes in
		// onPageSelected.
		this.scrollPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
		if (pageListener != null) {
			pageListener.onPageScrolled(position, positionOffset,
					positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		this.currentPage = position;
		invalidate();
		if (indexListener != null) {
			indexListener.onIndexChanged(position);
		}
		if (pageListener != null) {
			pageListener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		this.scrollState = state;
		if (pageListener != null) {
			pageListener.onPageScrollStateChanged(state);
		}
	}
}
