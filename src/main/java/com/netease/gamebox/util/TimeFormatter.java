/*
 * Formats a past Date as a short, human-readable relative label using string resources and
 * local-time date patterns. It also provides a base class for work that repeats on a Handler until
 * a subclass says it is finished.
 */
package com.netease.gamebox.util;

import android.content.res.Resources;
import android.os.Handler;

import com.netease.gamebox.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {

    public static String formatRelativeTime(Resources resources, Date date) {

        SimpleDateFormat format1 = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        SimpleDateFormat format3 = new SimpleDateFormat("HH:mm", Locale.getDefault());

        long now = System.currentTimeMillis();
        long times = date.getTime();
        long discrete = now - times;

        long twoMins = 2 * 60 * 1000;
        long oneHour = 60 * 60 * 1000;

        // Future dates give a negative difference and so also read as "just now".
        if (discrete <= twoMins) {
            return resources.getString(R.string.gamebox_time_just_now);
        } else if (discrete <= oneHour) {
            // The minute count is truncated, so 30.9 minutes before now gives "30" followed by the
            // resource suffix.
            return discrete / (60 * 1000) + resources.getString(R.string.gamebox_time_minutes_before);
        } else if (date.getDate() == new Date().getDate() &&
                date.getYear() == new Date().getYear() &&
                date.getMonth() == new Date().getMonth()) {
            // Older than an hour but on today's calendar day, for example 90 minutes ago at 14:05,
            // gives the today label plus " 14:05".
            return resources.getString(R.string.gamebox_time_today) + " " + format3.format(date);
        } else if (date.getYear() == new Date().getYear()) {
            // Other dates in this year drop the year ("MM-dd HH:mm"). Dates in other years include
            // it.
            return format1.format(date);
        } else {
            return format2.format(date);
        }
    }

    /**
     * Runs onTick repeatedly with getDelay() milliseconds between runs until isFinished() returns
     * true. isFinished is checked before each tick, and once it returns true the task stops
     * posting itself. The Handler binds to the Looper of the constructing thread, so that thread
     * must have one.
     */
    public static abstract class PeriodicTask {
        public PeriodicTask() {
            final Handler handler = new Handler();
            // The one-element array lets the anonymous Runnable re-post itself, since it cannot
            // name its own local variable inside its initializer.
            final Runnable[] tasks = new Runnable[1];
            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    if (!isFinished()) {
                        onTick();
                        handler.postDelayed(tasks[0], getDelay());
                    }
                }
            };
            tasks[0] = task;
            // The first tick is posted rather than run directly. Subclass fields are then
            // initialized before onTick or getDelay is first called, as long as construction
            // happens on the handler's thread.
            handler.post(task);
        }

        abstract protected long getDelay();
        abstract protected void onTick();
        abstract protected boolean isFinished();
    }
}
