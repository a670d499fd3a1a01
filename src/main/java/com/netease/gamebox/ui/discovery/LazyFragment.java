package com.netease.gamebox.ui.discovery;

import android.os.Bundle;
import android.view.View;

import com.trello.rxlifecycle.components.support.RxFragment;

/**
 * Defers onLazyLoad until the view exists and the fragment is visible, then reports each
 * visibility change through onVisibleChanged. State is reset whenever the fragment is created or
 * onDestroy runs.
 */
public abstract class LazyFragment extends RxFragment {
    private boolean loaded;
    private boolean needsLazyLoad;
    private View rootView;
    private boolean reuseRootView;

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Calls before the view is attached are dropped; onViewCreated repeats the visible steps
        // once the view arrives.
        if (rootView != null) {

            // The deferred load runs once, the first time the fragment becomes visible.
            if (needsLazyLoad && isVisibleToUser) {
                this.onLazyLoad();
                // Cleared only after onLazyLoad returns, so the load runs once per reset.
                this.needsLazyLoad = false;
            }

            if (isVisibleToUser) {
                this.onVisibleChanged(true);
                loaded = true;
            } else if (loaded) {
                loaded = false;
                this.onVisibleChanged(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = view;
            // Mirrors the visible branch of setUserVisibleHint, because calls to it while rootView
            // was null were ignored.
            if (getUserVisibleHint()) {
                if (this.needsLazyLoad) {
                    this.onLazyLoad();
                    this.needsLazyLoad = false;
                }
                this.onVisibleChanged(true);
                loaded = true;
            }
        }

        // Only the first view is kept in rootView; when reuseRootView is true, super receives that
        // view instead of the current one.
        if (reuseRootView) {
            super.onViewCreated(rootView, savedInstanceState);
        } else {
            super.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetState();
    }

    /**
     * Restores the first-run state, so the next view gets a fresh lazy load.
     */
    private void resetState() {
        needsLazyLoad = true;
        loaded = false;
        rootView = null;
        reuseRootView = true;
    }

    protected void onVisibleChanged(boolean visibility) {
    }

    protected void onLazyLoad() {
    }

    protected boolean isLoaded() {
        return loaded;
    }
}
