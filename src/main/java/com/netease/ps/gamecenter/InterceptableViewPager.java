/*
 * ViewPager with two extra touch controls. setNoScroll makes it ignore all touches, and an
 * optional TouchInterceptor can claim a gesture for the pager before the pager's own interception
 * logic runs.
 */
package com.netease.ps.gamecenter;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InterceptableViewPager extends ViewPager {
	protected TouchInterceptor interceptListener;
	protected boolean scrollDisabled = false;

	public InterceptableViewPager(Context context) {
		super(context);
	}

	public InterceptableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The disabled check comes first, so a locked pager neither consults the interceptor nor
		// lets the ViewPager logic start a drag.
		if (scrollDisabled) { return false; }
		// Returning true here makes the rest of the gesture go to this pager's onTouchEvent
		// instead of its children.
		if (interceptListener != null && interceptListener.intercept(ev)) { return true; }
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false declines the gesture, so a locked pager cannot be dragged even by
		// touches that land on it directly.
		if (scrollDisabled) { return false; }
		return super.onTouchEvent(ev);
	}

	public void setOnInterceptTouchListener(TouchInterceptor listener) {
		interceptListener = listener;
	}

	public void setNoScroll(boolean noScroll) {
		scrollDisabled = noScroll;
	}

	public interface TouchInterceptor {
		boolean intercept(MotionEvent event);
	}
}
