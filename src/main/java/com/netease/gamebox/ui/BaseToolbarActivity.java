/*
 * Lets subclasses name their layout through getLayoutResId, which feeds BaseActivity's
 * getLayoutId, and exposes the support action bar and its up arrow.
 */
package com.netease.gamebox.ui;

import android.support.v7.app.ActionBar;

/**
 * 子类通过 getLayoutResId 给出布局，标题栏通过 getActionBarHelper 控制。
 */
public class BaseToolbarActivity extends BaseActivity {

    public int getLayoutResId() {
        return 0;
    }

    @Override
    public int getLayoutId() {
        return getLayoutResId();
    }

    public ActionBar getActionBarHelper() {
        return getSupportActionBar();
    }

    public void setHomeUpEnabled(boolean enabled) {
        ActionBar actionBar = getSupportActionBar();
        // The action bar is null when the layout has no Toolbar with id toolbar.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }
}
