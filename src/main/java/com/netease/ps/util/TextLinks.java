/*
 * Holds two small helpers. One makes link spans in a TextView respond to taps. The other drops
 * clicks that arrive too soon after the last accepted click.
 */
package com.netease.ps.util;

import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

public class TextLinks {
    public static final void enableLinkMovement(TextView tv) {
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static abstract class ThrottledClickListener implements View.OnClickListener {
        private long intervalMillis;
        private long lastClickTime = 0;

        public ThrottledClickListener(long intervalMillis) {
            this.intervalMillis = intervalMillis;
        }

        public ThrottledClickListener() {
            this(1000L);
        }

        @Override
        public void onClick(View v) {
            // Uses the monotonic elapsedRealtime clock. With the default 1000 ms, a tap 400 ms
            // after an accepted one is ignored and does not restart the window.
            if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis)
                return;
            lastClickTime = SystemClock.elapsedRealtime();
            onThrottledClick(v);
        }

        protected abstract void onThrottledClick(View v);
    }
}
