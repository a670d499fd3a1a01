/*
 * Inflates a text bar into a detached view and lets chained setters style it. On show it adds the
 * bar across the parent's width with a 300 ms fade-in, then removes it 3 seconds later. Gravity is
 * read only at show time, and the FrameLayout params let it take effect in a FrameLayout parent.
 */
package com.netease.gamebox.view.curstomzablesnackbar;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 加在 parent 上的一条提示，显示一段时间后自动移除。设置方法都返回自身，可以链式调用。
 */
public class CustomSnackbar {

    private static final int DURATION = 3000;

    private final ViewGroup parent;
    private final TextView view;
    private int gravity = Gravity.BOTTOM;

    private CustomSnackbar(ViewGroup parent, String text) {
        this.parent = parent;
        // Inflated with parent but left unattached; show attaches it.
        view = (TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gamebox_custom_snackbar, parent, false);
        view.setText(text);
    }

    public static CustomSnackbar make(ViewGroup parent, String text) {
        return new CustomSnackbar(parent, text);
    }

    /**
     * Gravity.TOP or Gravity.BOTTOM of the parent.
     */
    public CustomSnackbar setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * 提示的文字样式：白色、居中。
     */
    public CustomSnackbar applyStyle() {
        view.setTextColor(parent.getResources().getColor(R.color.gamebox_color_white));
        view.setGravity(Gravity.CENTER);
        return this;
    }

    public CustomSnackbar setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public void show() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity);
        parent.addView(view, params);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        view.startAnimation(fadeIn);
        // Removal is posted on the bar itself, so it runs on the main thread 3000 ms after show,
        // fade-in included.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(view);
            }
        }, DURATION);
    }
}
