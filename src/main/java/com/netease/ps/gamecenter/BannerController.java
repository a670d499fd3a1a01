/*
 * Rotates a banner ViewPager automatically and pauses the rotation while the user touches it. A
 * Handler re-posts one Runnable every 3000 ms to advance the current item by one. A single touch
 * listener, registered both as the pager's intercept hook and as its ordinary touch listener,
 * cancels that post on press and schedules it again on release.
 */
package com.netease.ps.gamecenter;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;

import com.viewpagerindicator.CirclePageIndicator;

@SuppressLint("ClickableViewAccessibility")
public class BannerController {
    private InterceptableViewPager viewPager;
    private CirclePageIndicator indicator;
    private Handler handler;
    private Runnable autoScrollTask;
    private PagerAdapter adapter;
    private TouchPauseListener touchListener;

    /**
     * The touching flag makes only the first DOWN or MOVE of a gesture pause scrolling, while UP
     * or CANCEL always reschedules and clears it. Returning false leaves every event to the pager,
     * so manual swiping still works.
     */
    private class TouchPauseListener implements InterceptableViewPager.TouchInterceptor, View.OnTouchListener {
        private boolean touching = false;

        @Override
        public boolean intercept(MotionEvent event) {
            return handleTouch(event);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return handleTouch(event);
        }

        private boolean handleTouch(MotionEvent event) {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!touching) {
                    pauseAutoScroll();
                    touching = true;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                resumeAutoScroll();
                touching = false;
                break;

            default:
                break;
            }

            return false;
        }
    }

    public BannerController(InterceptableViewPager viewPager, CirclePageIndicator indicator,
            PagerAdapter adapter) {
        // The Handler binds to the Looper of the constructing thread, which must therefore have
        // one; the task also runs on that thread.
        handler = new Handler();
        autoScrollTask = new Runnable() {
            @Override
            public void run() {
                // The task reads the viewPager field when it runs, and the constructor sets it
                // before anything is posted. Once the pager is GONE the task stops re-posting
                // itself, and only resumeAutoScroll starts it again.
                if (BannerController.this.viewPager.getVisibility() != View.GONE) {
                    int position = BannerController.this.viewPager.getCurrentItem();
                    BannerController.this.viewPager.setCurrentItem(position + 1);
                    handler.postDelayed(this, 3000);
                }
            }
        };

        this.viewPager = viewPager;
        this.indicator = indicator;
        this.adapter = adapter;

        touchListener = new TouchPauseListener();
        this.viewPager.setOnInterceptTouchListener(touchListener);
        this.viewPager.setOnTouchListener(touchListener);
        this.viewPager.setAdapter(this.adapter);

        // Only an adapter with more than one page shows the indicator and starts rotation;
        // otherwise the indicator is hidden.
        if (this.adapter.getCount() > 1) {
            this.indicator.setVisibility(View.VISIBLE);
            this.indicator.setViewPager(this.viewPager);
            resumeAutoScroll();
        } else {
            this.indicator.setVisibility(View.GONE);
            pauseAutoScroll();
        }
    }

    public void pauseAutoScroll() {
        handler.removeCallbacks(autoScrollTask);
    }

    public void resumeAutoScroll() {
        // Removing before posting keeps at most one pending task, so repeated resumes do not stack
        // into faster scrolling.
        if (viewPager.getAdapter().getCount() != 1) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 3000);
        }
    }
}
