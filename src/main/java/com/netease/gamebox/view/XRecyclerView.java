/*
 * Wraps the caller's adapter so wrapper position 0 is a pull-to-refresh header and the last
 * position a load-more footer, and drives both from touch and scroll events. Dragging down while
 * the header is attached grows it. Releasing past its full height sets refreshing and calls
 * resetState, and refreshComplete later closes the header. When scrolling stops with the footer in
 * view, onLoadMore runs once, and no other load starts until loadMoreComplete or noMoreLoading.
 * The refreshing, loadingData and noMore flags are shared by these paths, and a new refresh clears
 * noMore.
 */
package com.netease.gamebox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 支持下拉刷新和滚动到底部加载更多的 RecyclerView。刷新时调用 LoadingListener.resetState，
 * 加载更多时调用 onLoadMore；完成后调用 refreshComplete / loadMoreComplete，没有更多时调用
 * noMoreLoading。
 */
public class XRecyclerView extends RecyclerView {

    public interface LoadingListener {
        /**
         * Pull to refresh: reload from the first page.
         */
        void resetState();

        void onLoadMore();
    }

    /**
     * Reserved view types: a caller type equal to 10000 or 10001 would be created as the header or
     * footer.
     */
    private static final int TYPE_REFRESH_HEADER = 10000;
    private static final int TYPE_FOOTER = 10001;
    private static final float OFFSET_RATIO = 2f;

    private PullRefreshHeaderView headerView;
    private LoadMoreFooterView footerView;
    private LoadingListener loadingListener;
    private WrapAdapter wrapAdapter;
    private boolean pullRefreshEnabled = true;
    private boolean loadingMoreEnabled = true;
    /**
     * True from the release that starts a refresh until refreshComplete; it blocks new pulls and
     * load-more.
     */
    private boolean refreshing = false;
    /**
     * True from onLoadMore until loadMoreComplete or noMoreLoading, so idle scrolls in between
     * start no second load.
     */
    private boolean loadingData = false;
    private boolean noMore = false;
    private float lastY = -1;
    private ValueAnimator headerAnimator;

    /**
     * Shifts each reported position by one because the header holds wrapper position 0; three
     * items inserted at 0 become an insert at wrapper positions 1 to 3.
     */
    private final AdapterDataObserver dataObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            wrapAdapter.notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeChanged(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            wrapAdapter.notifyItemRangeChanged(positionStart + 1, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeInserted(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            wrapAdapter.notifyItemRangeRemoved(positionStart + 1, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            wrapAdapter.notifyItemMoved(fromPosition + 1, toPosition + 1);
        }
    };

    public XRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headerView = new PullRefreshHeaderView(context);
        headerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footerView = new LoadMoreFooterView(context);
        footerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        footerView.setState(LoadMoreFooterView.STATE_READY);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (wrapAdapter != null) {
            wrapAdapter.adapter.unregisterAdapterDataObserver(dataObserver);
        }
        wrapAdapter = new WrapAdapter(adapter);
        super.setAdapter(wrapAdapter);
        adapter.registerAdapterDataObserver(dataObserver);
    }

    public void setLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setPullLoadEnable(boolean enable) {
        loadingMoreEnabled = enable;
        if (enable) {
            footerView.showFooter();
        } else {
            footerView.hideFooter();
        }
    }

    public void refreshComplete() {
        if (refreshing) {
            refreshing = false;
            headerView.setState(PullRefreshHeaderView.STATE_NORMAL);
            smoothScrollHeaderTo(0);
        }
    }

    public void loadMoreComplete() {
        loadingData = false;
        footerView.setState(noMore ? LoadMoreFooterView.STATE_DISABLE : LoadMoreFooterView.STATE_READY);
    }

    public void noMoreLoading() {
        loadingData = false;
        noMore = true;
        footerView.setState(LoadMoreFooterView.STATE_DISABLE);
    }

    /**
     * The header view has a parent only while wrapper position 0 is laid out, which is taken as
     * the list being at its top.
     */
    private boolean isOnTop() {
        return headerView.getParent() != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Seeds lastY when a move arrives with no tracked gesture, so the first delta is zero
        // rather than the whole raw Y.
        if (lastY == -1) {
            lastY = e.getRawY();
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float deltaY = e.getRawY() - lastY;
                lastY = e.getRawY();
                // Handles the move as a pull while the header is partly out or the finger moves
                // down; with the header closed, an upward move falls through to normal scrolling.
                if (pullRefreshEnabled && !refreshing && isOnTop()
                        && (headerView.getVisiableHeight() > 0 || deltaY > 0)) {
                    if (headerAnimator != null) {
                        headerAnimator.cancel();
                    }
                    // Adds half the move, truncated: a 7 px move adds 3 px, and a 1 px move adds
                    // nothing.
                    headerView.setVisiableHeight(headerView.getVisiableHeight() + (int) (deltaY / OFFSET_RATIO));
                    // With a header height of 100, 120 visible shows the ready state and 80 the
                    // normal one.
                    headerView.setState(headerView.getVisiableHeight() > headerView.getHeaderHeight()
                            ? PullRefreshHeaderView.STATE_READY : PullRefreshHeaderView.STATE_NORMAL);
                    // While the header is out the list itself does not scroll.
                    if (headerView.getVisiableHeight() > 0) {
                        return false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (pullRefreshEnabled && !refreshing && isOnTop()) {
                    // Past the full height a refresh starts with the header held at exactly its
                    // full height; otherwise the header slides closed.
                    if (headerView.getVisiableHeight() > headerView.getHeaderHeight()) {
                        refreshing = true;
                        headerView.setState(PullRefreshHeaderView.STATE_REFRESHING);
                        smoothScrollHeaderTo(headerView.getHeaderHeight());
                        // A refresh reloads from the first page, so the end-of-data flag and
                        // footer are reset before the listener runs.
                        noMore = false;
                        footerView.setState(LoadMoreFooterView.STATE_READY);
                        if (loadingListener != null) {
                            loadingListener.resetState();
                        }
                    } else {
                        smoothScrollHeaderTo(0);
                    }
                }
                break;
        }
        return super.onTouchEvent(e);
    }

    /**
     * Cancels any earlier animation first so two animators never set the height in turn, then
     * animates from the current visible height over 300 ms.
     */
    private void smoothScrollHeaderTo(int height) {
        if (headerAnimator != null) {
            headerAnimator.cancel();
        }
        headerAnimator = ValueAnimator.ofInt(headerView.getVisiableHeight(), height);
        headerAnimator.setDuration(300);
        headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                headerView.setVisiableHeight((Integer) animation.getAnimatedValue());
            }
        });
        headerAnimator.start();
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || loadingListener == null || loadingData || !loadingMoreEnabled
                || noMore || refreshing) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        // Other layout managers never load more, as only LinearLayoutManager and its subclasses
        // report the last visible position here.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        // Counts include header and footer. With 20 caller items there are 22 positions, so seeing
        // position 21 with 8 children laid out starts a load. With 3 caller items, all 5 positions
        // fit on screen and no load starts.
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // Loads more only once the footer is in sight and the list is longer than the screen.
        if (lastVisible >= layoutManager.getItemCount() - 1
                && layoutManager.getItemCount() > layoutManager.getChildCount()) {
            // Set before the call so a loadMoreComplete made from inside onLoadMore is not undone
            // afterwards.
            loadingData = true;
            footerView.setState(LoadMoreFooterView.STATE_LOADING);
            loadingListener.onLoadMore();
        }
    }

    /**
     * Puts the refresh header first and the load-more footer last around the caller's adapter.
     * The caller's items keep their own view holders.
     */
    private class WrapAdapter extends Adapter<ViewHolder> {
        private final Adapter adapter;

        WrapAdapter(Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getItemCount() {
            // Header and footer are always present, so an empty caller adapter still yields 2
            // positions.
            return adapter.getItemCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return TYPE_REFRESH_HEADER;
            }
            // With 3 caller items, position 0 is the header, 1 to 3 are items at caller positions
            // 0 to 2, and 4 is the footer.
            if (position == getItemCount() - 1) {
                return TYPE_FOOTER;
            }
            return adapter.getItemViewType(position - 1);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_REFRESH_HEADER) {
                return new SimpleViewHolder(headerView);
            }
            if (viewType == TYPE_FOOTER) {
                return new SimpleViewHolder(footerView);
            }
            return adapter.onCreateViewHolder(parent, viewType);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(ViewHolder holder, int position) {
            // SimpleViewHolder is private and used only for the header and footer, which have
            // nothing to bind; other holders get their caller position.
            if (!(holder instanceof SimpleViewHolder)) {
                adapter.onBindViewHolder(holder, position - 1);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewAttachedToWindow(ViewHolder holder) {
            if (!(holder instanceof SimpleViewHolder)) {
                adapter.onViewAttachedToWindow(holder);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewDetachedFromWindow(ViewHolder holder) {
            if (!(holder instanceof SimpleViewHolder)) {
                adapter.onViewDetachedFromWindow(holder);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onViewRecycled(ViewHolder holder) {
            if (!(holder instanceof SimpleViewHolder)) {
                adapter.onViewRecycled(holder);
            }
        }
    }

    private static class SimpleViewHolder extends ViewHolder {
        SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }
}
