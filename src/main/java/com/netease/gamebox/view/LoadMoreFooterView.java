/*
 * Builds a footer row for a list that can load more items. initViews inflates the footer layout
 * and keeps its content view and animation view, and every other method acts on one of those two.
 * setState moves the animation view between ready, loading, hidden (0) and disabled. The margin
 * and height methods change the content view's layout params so the footer's bottom gap and
 * visible height can be adjusted from outside.
 */
package com.netease.gamebox.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.netease.gamebox.R;

public class LoadMoreFooterView extends LinearLayout {

	/**
	 * Values accepted by setState besides 0, which hides the animation view and is also the
	 * starting state.
	 */
	public static final int STATE_READY = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_DISABLE = 3;

	private View footerContent;
	private PullLoadMoreAnimationView loadMoreView;
	private int state = 0;
	private Context context;

	public LoadMoreFooterView(Context context) {
		super(context);
		initViews(context);
	}

	/**
	 * Any value other than 0, 1, 2 or 3 is ignored and leaves both the view and the stored state
	 * unchanged. There is no same-state guard, so calling STATE_LOADING twice calls startLoading
	 * twice. Both 0 and STATE_DISABLE hide the view; 0 resets it while disabled calls
	 * showDisabled.
	 */
	public void setState(int state) {
		if (state == STATE_READY) {
			loadMoreView.setVisibility(View.VISIBLE);
			loadMoreView.reset();
			this.state = state;
		} else if (state == STATE_LOADING) {
			loadMoreView.setVisibility(View.VISIBLE);
			loadMoreView.startLoading();
			this.state = state;
		} else if (state == 0) {
			loadMoreView.setVisibility(View.GONE);
			loadMoreView.reset();
			this.state = state;
		} else if (state == STATE_DISABLE) {
			loadMoreView.setVisibility(View.GONE);
			loadMoreView.showDisabled();
			this.state = state;
		}
	}

	public int getState() {
		return state;
	}

	public void setBottomMargin(int height) {
		// Negative heights are ignored, so this method never sets a negative margin; 0 is accepted
		// and clears the margin.
		if (height < 0)
			return;
		// The cast expects LinearLayout params on the content view; the params object is changed
		// in place and set back so a new layout pass is requested.
		LayoutParams params = (LayoutParams) footerContent.getLayoutParams();
		params.bottomMargin = height;
		footerContent.setLayoutParams(params);
	}

	public int getBottomMargin() {
		LayoutParams params = (LayoutParams) footerContent.getLayoutParams();
		return params.bottomMargin;
	}

	/**
	 * Starts the animation without touching the stored state, so getState still reports whatever
	 * setState last stored.
	 */
	public void startLoadingAnimation() {
		loadMoreView.startAnimation();
	}

	/**
	 * Collapses the content to zero height while leaving its visibility alone; showFooter undoes
	 * this by going back to WRAP_CONTENT.
	 */
	public void hideFooter() {
		LayoutParams params = (LayoutParams) footerContent.getLayoutParams();
		params.height = 0;
		footerContent.setLayoutParams(params);
	}

	public void showFooter() {
		LayoutParams params = (LayoutParams) footerContent.getLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		footerContent.setLayoutParams(params);
	}

	/**
	 * Inflates the footer layout and finds its content and animation views.
	 */
	@SuppressLint("InflateParams")
	private void initViews(Context context) {
		this.context = context;
		// Inflated with a null parent, so the layout root's own params are dropped and replaced
		// after addView with full width and wrapped height.
		LinearLayout moreView = (LinearLayout) LayoutInflater.from(this.context).inflate(R.layout.xlistview_footer, null);
		addView(moreView);
		moreView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Both lookups search inside the inflated view, and the rest of the class uses the results
		// without null checks.
		footerContent = moreView.findViewById(R.id.xlistview_footer_content);
		loadMoreView = (PullLoadMoreAnimationView) moreView
				.findViewById(R.id.pull_loadmore_view);
	}
}
