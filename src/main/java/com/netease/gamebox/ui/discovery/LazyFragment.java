package com.netease.gamebox.ui.discovery;

import android.os.Bundle;
import android.view.View;

/**
 * Defers onLazyLoad until the view exists and the fragment is visible, then reports each
 * visibility change through onVisibleChanged. State is reset whenever the fragment is created or p
 * runs.
 */
public abstract class LazyFragment extends com.f.a.b.a.b {
    private boolean loaded;
    private boolean needsLazyLoad;
    private View rootView;
    private boolean reuseRootView;

    @Override
    public void c(final boolean isVisibleToUser) {
        super.c(isVisibleToUser);

        // Calls before the view is attached are dropped; a repeats the visible steps once the view
        // arrives.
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
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        resetState();
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = view;
            // Mirrors the visible branch of c, because calls to c while rootView was null were
            // ignored.
            if (i()) {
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
            super.a(rootView, savedInstanceState);
        } else {
            super.a(view, savedInstanceState);
        }
    }

    @Override
    public void o() {
        super.o();
    }

    @Override
    public void p() {
        super.p();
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
