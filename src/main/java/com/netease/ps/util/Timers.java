/*
 * Polls a condition on a Handler until it holds or a timeout passes. The first check runs inside
 * the constructor on the calling thread. Later checks are posted to that thread's Looper every
 * interval milliseconds.
 */
package com.netease.ps.util;

import android.os.Handler;
import android.os.SystemClock;

public class Timers {
    public static abstract class RepeatingTask {
        private long interval;
        private long timeout;
        private long startTime;

        public abstract boolean checkCondition();

        public abstract void onConditionMet();

        public void onTimeout() {
        }

        protected void setInterval(long ms) {
            interval = ms;
        }

        protected long getElapsedTime() {
            return SystemClock.elapsedRealtime() - startTime;
        }

        public RepeatingTask(long intervalMs, long timeoutMs) {
            final Handler spotCheckHandler = new Handler();
            // The one-element array lets the anonymous Runnable refer to itself when reposting.
            final Runnable[] spotCheckRunnable = new Runnable[]{null};

            startTime = SystemClock.elapsedRealtime();
            interval = intervalMs;
            timeout = timeoutMs;

            spotCheckRunnable[0] = new Runnable() {
                @Override
                public void run() {
                    if (checkCondition()) {
                        onConditionMet();
                        return;
                    }
                    // With a 5000 ms timeout and a 1000 ms interval, checks run near 0, 1000 and
                    // so on. The first failing check after 5000 ms have elapsed calls onTimeout. A
                    // passing check on that same tick still wins.
                    if (startTime + timeout < SystemClock.elapsedRealtime()) {
                        onTimeout();
                        return;
                    }
                    // interval is read again on every tick, so setInterval changes the spacing of
                    // later checks.
                    spotCheckHandler.postDelayed(spotCheckRunnable[0], interval);
                }
            };
            // The first check runs here, before any subclass field initializer or constructor
            // body, so overrides must not rely on subclass fields during that call.
            spotCheckRunnable[0].run();
        }
    };
}
