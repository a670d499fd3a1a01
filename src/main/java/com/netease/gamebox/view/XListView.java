/*
 * ListView with a pull-to-refresh header and a load-more footer. onTouchEvent turns vertical
 * finger movement into the header's visible height or the footer's bottom margin. On release it
 * starts a refresh or a load if the pull went far enough, and a Scroller then animates the header
 * or footer back through computeScroll. Refreshes and loads start in beginRefresh and
 * startLoadMore, which set pullRefreshing or pullLoading and call the listener; the caller ends
 * them with stopRefresh or stopLoadMore. noMoreData blocks loading until resetFooter or a refresh
 * clears it.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

/**
 * 支持下拉刷新和加载更多的 ListView。下拉超过头部高度后松手刷新；上拉、点击底部或滚动到底部时
 * 加载更多。结果通过 OnXListViewListener 通知，调用方完成后调用 stopRefresh / stopLoadMore。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * One Scroller serves both; this tells computeScroll whether its value is a header height or a
     * footer margin.
     */
    private static final int SCROLL_BACK_HEADER = 0;
    private static final int SCROLL_BACK_FOOTER = 1;
    private static final int SCROLL_DURATION = 400;
    /**
     * Pulling the footer up more than this many pixels loads more on release.
     */
    private static final int PULL_LOAD_MORE_DELTA = 50;
    /**
     * Finger movement is divided by this, so the header follows at about half speed.
     */
    private static final float OFFSET_RATIO = 1.8f;

    /**
     * Raw Y of the previous touch event; -1 means no gesture has been seen yet and is set again on
     * UP or CANCEL.
     */
    private float lastY = -1;
    private Scroller scroller;
    private int scrollBack;

    private OnXListViewListener listener;

    private PullRefreshHeaderView headerView;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing = false;

    private LoadMoreFooterView footerView;
    /**
     * Off until setPullLoadEnable(true), which shows the footer and makes it clickable.
     */
    private boolean enablePullLoad = false;
    private boolean pullLoading = false;
    private boolean noMoreData = false;
    /**
     * Makes sure the footer is added once, on the first setAdapter.
     */
    private boolean footerAdded = false;

    /**
     * Latest total from onScroll; getLastVisiblePosition() == totalItemCount - 1 means the final
     * row is on screen.
     */
    private int totalItemCount;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Registers the list for its own scroll callbacks, which keep totalItemCount current and
        // start a load at the bottom.
        super.setOnScrollListener(this);

        headerView = new PullRefreshHeaderView(context);
        // The header is in place from construction, ahead of any adapter.
        addHeaderView(headerView);

        footerView = new LoadMoreFooterView(context);
        footerView.hideFooter();
        footerView.setState(0);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes last, after any footer the caller added before setting the adapter.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    public void setXListViewListener(OnXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // A running refresh keeps its header until stopRefresh; otherwise the header is hidden at
        // once.
        if (!enable && !pullRefreshing) {
            headerView.setVisiableHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        // Disabling hides the footer and drops its click handler; enabling clears pullLoading and
        // shows the ready or disabled state by noMoreData.
        if (!enable) {
            footerView.hideFooter();
            footerView.setOnClickListener(null);
        } else {
            pullLoading = false;
            footerView.showFooter();
            footerView.setState(noMoreData ? LoadMoreFooterView.STATE_DISABLE : LoadMoreFooterView.STATE_READY);
            footerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        }
    }

    /**
     * Shows the header as refreshing and calls onRefresh, as if the user had pulled.
     */
    public void startRefresh() {
        // Does nothing while pull refresh is off or a refresh is running; otherwise scrolls to the
        // top and opens the header to full height.
        if (!enablePullRefresh || pullRefreshing) {
            return;
        }
        setSelection(0);
        headerView.setVisiableHeight(headerView.getHeaderHeight());
        beginRefresh();
    }

    public void stopRefresh() {
        // No-op unless refreshing; the header is then scrolled out by resetHeaderHeight.
        if (pullRefreshing) {
            pullRefreshing = false;
            headerView.setState(PullRefreshHeaderView.STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    public void stopLoadMore() {
        // Back to ready, or to disabled if showNoMoreData came in meanwhile.
        if (pullLoading) {
            pullLoading = false;
            footerView.setState(noMoreData ? LoadMoreFooterView.STATE_DISABLE : LoadMoreFooterView.STATE_READY);
        }
    }

    /**
     * The last page is loaded: the footer stops offering more until resetFooter or a refresh.
     */
    public void showNoMoreData() {
        noMoreData = true;
        pullLoading = false;
        footerView.setState(LoadMoreFooterView.STATE_DISABLE);
    }

    public void resetFooter() {
        noMoreData = false;
        pullLoading = false;
        // Also drops any margin left from a pull.
        footerView.setBottomMargin(0);
        footerView.setState(enablePullLoad ? LoadMoreFooterView.STATE_READY : 0);
    }

    /**
     * Shared by a pull past the header height and by startRefresh.
     */
    private void beginRefresh() {
        pullRefreshing = true;
        headerView.setState(PullRefreshHeaderView.STATE_REFRESHING);
        // A new first page may have more after it again.
        if (noMoreData) {
            resetFooter();
        }
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        // At most one load at a time, and none during a refresh or after showNoMoreData.
        if (!enablePullLoad || pullLoading || noMoreData || pullRefreshing) {
            return;
        }
        pullLoading = true;
        footerView.setState(LoadMoreFooterView.STATE_LOADING);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    private void updateHeaderHeight(float delta) {
        // delta is already divided by OFFSET_RATIO and is truncated here, so a 36 px finger move
        // adds 20 px; past the full header height the header shows ready, below it normal.
        headerView.setVisiableHeight((int) delta + headerView.getVisiableHeight());
        if (enablePullRefresh && !pullRefreshing) {
            if (headerView.getVisiableHeight() > headerView.getHeaderHeight()) {
                headerView.setState(PullRefreshHeaderView.STATE_READY);
            } else {
                headerView.setState(PullRefreshHeaderView.STATE_NORMAL);
            }
        }
        // Keeps the list at the top while the header grows.
        setSelection(0);
    }

    /**
     * Scrolls the header back: to its full height while refreshing, otherwise out of sight.
     */
    private void resetHeaderHeight() {
        int height = headerView.getVisiableHeight();
        // Nothing to animate when the header is hidden, or when it is refreshing at or below full
        // height.
        if (height == 0) {
            return;
        }
        if (pullRefreshing && height <= headerView.getHeaderHeight()) {
            return;
        }
        // The target is full height when refreshing and pulled past it, else 0; with header 80,
        // visible 130 and refreshing, it scrolls from 130 by -50 to 80.
        int finalHeight = 0;
        if (pullRefreshing && height > headerView.getHeaderHeight()) {
            finalHeight = headerView.getHeaderHeight();
        }
        scrollBack = SCROLL_BACK_HEADER;
        // The Scroller's y carries the height, applied each frame by computeScroll.
        scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
        invalidate();
    }

    private void updateFooterHeight(float delta) {
        // The margin grows with an upward pull; delta is already scaled and is truncated to int
        // here.
        int height = footerView.getBottomMargin() + (int) delta;
        footerView.setBottomMargin(height);
    }

    private void resetFooterHeight() {
        int bottomMargin = footerView.getBottomMargin();
        // Only a positive margin is animated back to 0.
        if (bottomMargin > 0) {
            scrollBack = SCROLL_BACK_FOOTER;
            scroller.startScroll(0, bottomMargin, 0, -bottomMargin, SCROLL_DURATION);
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // If no DOWN has set lastY, the first event seeds it, so that event's delta is 0.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive deltaY is a downward move.
                final float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header takes the move when the list is at its top and the header is open or
                // the finger moves down, so an upward move also shrinks an open header.
                if (enablePullRefresh && getFirstVisiblePosition() == 0
                        && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    updateHeaderHeight(deltaY / OFFSET_RATIO);
                } else if (enablePullLoad && !noMoreData && getLastVisiblePosition() == totalItemCount - 1
                        && (footerView.getBottomMargin() > 0 || deltaY < 0)) {
                    // Negated, so an upward move raises the margin; -90 px gives +50.
                    updateFooterHeight(-deltaY / OFFSET_RATIO);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The next gesture starts from a fresh lastY.
                lastY = -1;
                if (getFirstVisiblePosition() == 0) {
                    // A refresh starts only when released past full header height;
                    // resetHeaderHeight runs either way, settling to full height or hiding.
                    if (enablePullRefresh && !pullRefreshing
                            && headerView.getVisiableHeight() > headerView.getHeaderHeight()) {
                        beginRefresh();
                    }
                    resetHeaderHeight();
                }
                if (getLastVisiblePosition() == totalItemCount - 1) {
                    // A margin above PULL_LOAD_MORE_DELTA loads more; the margin is animated back
                    // either way.
                    if (footerView.getBottomMargin() > PULL_LOAD_MORE_DELTA) {
                        startLoadMore();
                    }
                    resetFooterHeight();
                }
                break;
        }
        // Every event still reaches ListView, so normal scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void computeScroll() {
        // True while the Scroller runs; postInvalidate asks for another frame, which calls
        // computeScroll again until the scroll ends.
        if (scroller.computeScrollOffset()) {
            if (scrollBack == SCROLL_BACK_HEADER) {
                headerView.setVisiableHeight(scroller.getCurrY());
            } else {
                footerView.setBottomMargin(scroller.getCurrY());
            }
            postInvalidate();
        }
        super.computeScroll();
    }

    /**
     * Fires only when scrolling stops with the final row showing; startLoadMore itself refuses
     * when loading is off, busy or exhausted.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Scrolling to the footer loads the next page too.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == totalItemCount - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the total is kept; the visible positions are read through getFirstVisiblePosition
        // and getLastVisiblePosition.
        this.totalItemCount = totalItemCount;
    }
}
