/*
 * Runs onPrepare on the calling thread, then runInBackground on a new thread, then posts
 * onComplete to the handler's thread once the background work returns.
 */
package com.netease.ps.util;

import android.os.Handler;

public abstract class BackgroundTask {
    protected Runnable backgroundTask = new Runnable() {
        @Override
        public void run() {
            runInBackground();
            handler.post(postResult);
        }
    };

    protected Runnable postResult = new Runnable() {
        @Override
        public void run() {
            onComplete();
        }
    };

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that constructs the
     * task, and that thread must have one.
     */
    protected Handler handler = new Handler();

    public BackgroundTask start2() {
        onPrepare();
        new Thread(backgroundTask).start();
        return this;
    }

    public abstract void runInBackground();

    public void onComplete() {
    }

    public void onPrepare() {
    }
}
