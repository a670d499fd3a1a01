/*
 * Base for the app's screens. onCreate sets the layout from getLayoutId unless it is 0.
 * onContentChanged then takes a Toolbar with id toolbar as the action bar, and its up button
 * finishes the screen. Helpers add a lazily created loading spinner, a text view for menu actions,
 * a way back to the launcher when the login is invalid, and an RxLifecycle binding.
 */
package com.netease.gamebox.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;
import com.trello.rxlifecycle.LifecycleTransformer;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

/**
 * 所有界面的基类。getLayoutId 非 0 时由这里设置内容；布局里有 id 为 toolbar 的 Toolbar 时把它作为
 * ActionBar。
 */
public class BaseActivity extends RxAppCompatActivity {

    protected Toolbar toolbar;
    /**
     * Stays null until the first showLoading(true).
     */
    private ProgressBar loadingView;

    /**
     * 0 means the subclass calls setContentView itself.
     */
    public int getLayoutId() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            // setContentView triggers onContentChanged, which sets up the toolbar.
            setContentView(layoutId);
        }
    }

    /**
     * Runs after every setContentView, so screens that set their content themselves get the
     * toolbar too.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View view = findViewById(R.id.toolbar);
        // instanceof is false for null or for a non-Toolbar with that id. The identity check skips
        // setting the same toolbar again when the content changes but keeps it.
        if (view instanceof Toolbar && view != toolbar) {
            toolbar = (Toolbar) view;
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is the up arrow enabled in onContentChanged. It finishes this screen rather than
        // opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 菜单项上用的文字按钮，调用方再设置文字、颜色和点击事件。
     */
    public TextView createActionTextView() {
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return textView;
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public Context getActivityContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * 在内容上方居中显示或隐藏加载进度。
     */
    public void showLoading(boolean show) {
        // Hiding before any show creates nothing. Without content, for example before any content
        // view exists, nothing is added and a later show tries again.
        if (loadingView == null) {
            if (!show) {
                return;
            }
            ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            loadingView = new ProgressBar(this);
            loadingView.setIndeterminate(true);
            // Added last to the content frame, so the centred spinner draws above the views
            // already there.
            content.addView(loadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 登录已失效：清除当前登录，回到启动页并显示提示。
     */
    public void handleLoginInvalid(String message) {
        // The stored login is cleared before the launcher starts.
        CacheStore.getInstance().clearCurrentLogin();
        Intent intent = new Intent(this, LauncherActivity.class);
        // NEW_TASK | CLEAR_TOP | CLEAR_TASK, as ApiClient does for an invalid session.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The message travels under "tip" for the launcher screen to show.
        intent.putExtra("tip", message);
        startActivity(intent);
        finish();
    }

    public <T> LifecycleTransformer<T> bindLifecycle() {
        // Delegates to RxAppCompatActivity.bindToLifecycle, which ends a stream at the lifecycle
        // event that matches the one at which it was bound.
        return bindToLifecycle();
    }
}
