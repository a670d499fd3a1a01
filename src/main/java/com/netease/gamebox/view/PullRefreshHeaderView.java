/*
 * Draws a pull-to-refresh header that is slid in and out by a negative top margin: at rest it sits
 * headerHeight above its slot, and setVisiableHeight lowers it as a caller reports a larger
 * visible height. Once the visible height passes a smaller threshold, it also drives the rotation
 * of the refresh animation view. setState switches between idle, ready and refreshing, and
 * refreshing starts a repeating horizontal pulse and a loop animation. getVisiableHeight reads the
 * margin back with the inverse formula, so both height methods agree on the same number.
 */
package com.netease.gamebox.view;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.netease.gamebox.R;
import com.netease.gamebox.util.ViewUtils;

public class PullRefreshHeaderView extends LinearLayout {

    /**
     * Set to 85dp and 40dp in pixels in initViews; rotation starts above the threshold and reaches
     * 270 degrees at the full header height.
     */
    private int headerHeight;
    public static final int STATE_NORMAL = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_REFRESHING = 2;
    private PullRefreshAnimationView refreshView;
    private LinearLayout header;
    private int state = 0;
    private ObjectAnimator animator;
    private int thresholdHeight;

    public PullRefreshHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    @SuppressLint("InflateParams")
    private void initViews(Context context) {
        headerHeight = ViewUtils.dpToPx(context, 85);
        thresholdHeight = ViewUtils.dpToPx(context, 40);
        header = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Starting at minus the full height hides the header completely, which getVisiableHeight
        // reports as 0.
        params.topMargin = -headerHeight;
        addView(header, params);
        setGravity(Gravity.BOTTOM);

        refreshView = (PullRefreshAnimationView) findViewById(R.id.refresh_view);

        // Scales the header horizontally between 1 and 1.1, 200 ms each way and reversing on each
        // repeat; it only starts in the refreshing state.
        animator = ObjectAnimator.ofFloat(header, "scaleX", 1, 1.1f);
        animator.setDuration(200);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(1000);
    }

    public void setState(int state) {
        // A repeated call with the current state does nothing, so a running pulse is not
        // restarted.
        if (state == this.state) return;
        switch (state) {
            case STATE_NORMAL:
                animator.end();
                header.setScaleX(1f);
                refreshView.resetAnimation();
                break;
            // Entering ready stops the pulse and resets the scale and animation, exactly as normal
            // does.
            case STATE_READY:
                if (this.state != STATE_READY) {
                    animator.end();
                    header.setScaleX(1f);
                    refreshView.resetAnimation();
                }
                break;
            case STATE_REFRESHING:
                animator.start();
                refreshView.startLoopAnimation();
                break;
            // Unknown values still get stored in state below, without touching any animation.
            default:
                break;
        }
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setVisiableHeight(int height) {
        // Negative heights clamp to 0, which hides the header fully.
        if (height < 0) height = 0;
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        params.topMargin = height - headerHeight;
        header.setLayoutParams(params);

        if (height > thresholdHeight) {
            // With density 2 the header is 170 px and the threshold 80 px, so a height of 125
            // gives 45 / 90 * 270 = 135 degrees. Heights above headerHeight are not capped, so the
            // angle keeps growing past 270.
            refreshView.setAngle((height - thresholdHeight) * 1f / (headerHeight - thresholdHeight) * 270);
        } else {
            refreshView.setAngle(0);
        }
    }

    /**
     * The full header height, 85dp: pulling past it means release to refresh.
     */
    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getVisiableHeight() {
        LayoutParams params = (LayoutParams) header.getLayoutParams();
        // Inverts setVisiableHeight: a top margin of -headerHeight gives 0, and a margin of 0
        // gives headerHeight.
        return params.topMargin + headerHeight;
    }
}
