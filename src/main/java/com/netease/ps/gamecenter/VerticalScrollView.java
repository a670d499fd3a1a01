/*
 * ScrollView that decides once per gesture whether to take part in interception. A gesture whose
 * first real move is more horizontal than vertical is never intercepted, so horizontally scrolling
 * children receive it. Otherwise ScrollView's own logic decides. Scroll offset changes are passed
 * to an optional listener, and interception can be switched off entirely.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.netease.ps.util.Logger;

public class VerticalScrollView extends ScrollView {
	private ScrollListener scrollListener;
	private float downX = -1;
	private float downY = -1;
	private boolean gestureLocked = false;
	private Boolean horizontalGesture = null;
	private boolean interceptionEnabled = true;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * When disabled, onInterceptTouchEvent returns false for every event, so children receive all
	 * gestures.
	 */
	public void setInterceptionEneabled(boolean interceptionEnabled) {
		this.interceptionEnabled = interceptionEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!interceptionEnabled) { return false; }

		int action = ev.getActionMasked();
		// ACTION_DOWN starts a new gesture, so the start point and the direction decision from the
		// previous gesture are reset here.
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			gestureLocked = false;
			horizontalGesture = null;
		}

		// Once a gesture has been classed as horizontal, each later event of that gesture returns
		// false without reaching ScrollView.
		if (horizontalGesture != null && !horizontalGesture) {
			return false;
		}

		// On the first move of a gesture, decide once whether it is mostly vertical;
		// mostly horizontal gestures are left to the children.
		if (!gestureLocked) {
			if (horizontalGesture == null) {
				float x = ev.getX();
				float y = ev.getY();
				if (action == MotionEvent.ACTION_MOVE) {
					// A move back to the exact start point postpones the decision. With a start at
					// (100, 100), a move to (130, 110) gives 30 > 10 and is left to the children,
					// while (105, 140) or the tie (110, 110) counts as vertical.
					if (x == downX && y == downY) { return false; } else if (Math.abs(x - downX) > Math
							.abs(y - downY)) {
						horizontalGesture = false;
						return false;
					} else {
						horizontalGesture = true;
					}
				}
			}
		}

		Logger.logMessage("intercepting");
		// Even after the gesture is classed as vertical, ScrollView still decides whether this
		// event is actually intercepted.
		return super.onInterceptTouchEvent(ev);
	}

	public void setOnScrollChangedListener(ScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The listener is called after ScrollView has updated its state, receiving the new offsets
		// l and t and the previous ones.
		if (scrollListener != null) { scrollListener.onScroll(this, l, t, oldl, oldt); }
	}

	public interface ScrollListener {
		void onScroll(VerticalScrollView scrollView, int l, int t, int oldl, int oldt);
	}
}
