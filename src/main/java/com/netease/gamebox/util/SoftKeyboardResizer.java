/*
 * Works around window resizing while the soft keyboard is shown in a fullscreen activity. It
 * resizes the activity's first content child to the visible window height whenever a layout pass
 * shows the visible area changed. Non-fullscreen activities are left alone.
 */
package com.netease.gamebox.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class SoftKeyboardResizer {

    private int originalContentHeight;
    private int lastVisibleHeight;
    private View contentView;
    private FrameLayout.LayoutParams contentParams;

    /**
     * The instance is kept reachable only by the layout listener it registers, so no reference
     * needs to be held. This should be called after setContentView, because it looks up the first
     * child of the content frame.
     */
    public static void attach(Activity activity) {
        new SoftKeyboardResizer(activity);
    }

    private SoftKeyboardResizer(Activity activity) {

        // The content frame must be a FrameLayout whose first child uses FrameLayout.LayoutParams,
        // otherwise the casts fail.
        if (ViewUtils.isFullscreen(activity)) {
            FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
            contentView = content.getChildAt(0);
            if (contentView == null) {
                return;
            }

            contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @Override
                        public void onGlobalLayout() {
                            adjustContentHeight();
                        }
                    });
            contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            originalContentHeight = contentParams.height;
        }
    }

    private void adjustContentHeight() {

        int visibleHeight = computeVisibleHeight();
        // lastVisibleHeight starts at 0, so the first layout pass always applies a height.
        if (visibleHeight != lastVisibleHeight) {
            int contentHeight = contentView.getRootView().getHeight();
            int heightDiff = contentHeight - visibleHeight;

            // A hidden area larger than a quarter of the root height is treated as the keyboard
            // being open. With a root height of 1920 and a visible height of 1100, 820 > 480, so
            // the content shrinks to 1100. A visible height of 1850 hides only 70, which restores
            // the original height.
            if (heightDiff > contentHeight / 4) {
                contentParams.height = contentHeight - heightDiff;
            } else {
                contentParams.height = originalContentHeight;
            }

            contentView.requestLayout();
            lastVisibleHeight = visibleHeight;
        }
    }

    private int computeVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return (rect.bottom - rect.top);
    }
}
