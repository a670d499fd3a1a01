/*
 * Starts Flurry analytics with the application context, logging off, uncaught exceptions captured,
 * and sessions continued if the app returns within 5 seconds.
 */
package com.netease.gamebox.analytics;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class AnalyticsInit {
    public static void init(Context context){
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.INFO)
                .withContinueSessionMillis(5000L)
                .withCaptureUncaughtExceptions(true)
                .withPulseEnabled(true)
                .build(context.getApplicationContext(), "YOUR_FLURRY_API_KEY");
    }
}
