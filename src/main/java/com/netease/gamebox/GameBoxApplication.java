/*
 * Sets up app-wide services once at startup and runs the app lock. A lifecycle counter tracks how
 * many activities are started, leaving out launcher and ad screens. When the count returns from
 * zero and a gesture password or fingerprint is on, the time since the last recorded moment is
 * checked against the chosen verify interval, and ConfirmLockActivity is opened if it has run out.
 * A one-minute countdown reports each second to whichever TimerListener is attached. Network
 * changes are passed to one optional listener.
 */
package com.netease.gamebox;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.netease.gamebox.analytics.AnalyticsInit;
import com.netease.gamebox.database.GameBoxDatabase;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.receiver.NpnsReceiver;
import com.netease.gamebox.ui.AdActivity;
import com.netease.gamebox.ui.ConfirmLockActivity;
import com.netease.gamebox.ui.LauncherActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.tencent.connect.common.AssistActivity;

public class GameBoxApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null before the application object is created.
     */
    private static GameBoxApplication instance;
    private static final int DEFAULT_LOCK_TIME = 1000 * 60;

    public static GameBoxApplication getInstance() {
        return instance;
    }

    private LockTimer lockTimer;
    TimerListener listener;
    private NetworkStateListener networkStateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AnalyticsInit.init(this);
        GameBoxDatabase.initialize();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        com.netease.npnssdk.c.b.a(getApplicationContext(), "YOUR_NPNS_APP_ID",
                "YOUR_NPNS_APP_KEY", NpnsReceiver.class);
        com.netease.npnssdk.c.b.a();
        // Counts down 60 000 ms in 1 000 ms steps; each tick and the finish first update the
        // stored remaining time through super, then reach the listener if one is attached.
        lockTimer = new LockTimer(DEFAULT_LOCK_TIME, 1000) {
            @Override
            public void onTick(long remaining) {
                super.onTick(remaining);
                if (listener != null) {
                    listener.onLockTimerTick(remaining);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (listener != null) {
                    listener.onLockTimerFinish();
                }
            }
        };

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            // Started activities, not counting launcher and ad screens
            private int activityCount = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                String appPassword = CacheStore.getInstance().getGesturePassword();
                boolean hasPassword = appPassword != null && !TextUtils.isEmpty(appPassword);
                boolean isFingerPrintOn = CacheStore.getInstance().isFingerPrint();
                // Launcher and ad screens are decremented here and incremented again at the end,
                // so they leave the count unchanged: starting a LauncherActivity at 0 goes to -1,
                // skips both checks and returns to 0.
                if (activity instanceof LauncherActivity || activity instanceof AdActivity) {
                    activityCount--;
                }
                // A count of 0 means no counted activity is started yet, so the main pager coming
                // to the front is reset to its first tab.
                if (activityCount == 0 && activity instanceof MainPagerActivity) {
                    ((MainPagerActivity) activity).selectTab(0);
                }

                if (activityCount == 0 && (hasPassword || isFingerPrintOn)) {
                    long current = System.currentTimeMillis();
                    long lastTime = CacheStore.getInstance().getLastTime();
                    if (lastTime > 0) {
                        String verifyTime = CacheStore.getInstance().getVerifyTime();
                        // With no verify interval stored, the activity is still counted before
                        // returning, so no lock is shown.
                        if (verifyTime == null) {
                            activityCount++;
                            return;
                        }
                        long time;
                        // Maps the stored interval choice to 1 minute, 5 minutes, 1 hour or 24
                        // hours in milliseconds; any other value gives 0, so any elapsed time at
                        // all asks for the lock.
                        if (verifyTime.equals("1分钟"))
                            time = 1 * 60 * 1000L;
                        else if (verifyTime.equals("5分钟"))
                            time = 5 * 60 * 1000L;
                        else if (verifyTime.equals("1小时"))
                            time = 1 * 60 * 60 * 1000L;
                        else if (verifyTime.equals("24小时"))
                            time = 24 * 60 * 60 * 1000L;
                        else
                            time = 0L;

                        // Example: with the 5 minute choice (300 000 ms) and lastTime 360 000 ms
                        // ago, 360 000 > 300 000 and the confirm screen opens; 200 000 ms ago
                        // would not.
                        if ((current - lastTime) > time) {
                            Intent intent = new Intent(activity, ConfirmLockActivity.class);
                            activity.startActivity(intent);
                        }
                    }
                }
                activityCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A resumed AssistActivity is closed at once with RESULT_CANCELED and its own
                // intent, unless it is already finishing.
                if (activity instanceof AssistActivity) {
                    AssistActivity assistActivity = (AssistActivity) activity;
                    if (!assistActivity.isFinishing()) {
                        assistActivity.setResult(Activity.RESULT_CANCELED, assistActivity.getIntent());
                        assistActivity.finish();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stopped ConfirmLockActivity is finished, so the lock screen does not stay
                // behind once it leaves view.
                if (activity instanceof LauncherActivity || activity instanceof AdActivity) {
                    //don't do anything
                } else {
                    if (activity instanceof ConfirmLockActivity) {
                        activity.finish();
                    }
                    activityCount--;
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void startLockTimer() {
        lockTimer.start();
    }

    /**
     * Calling onFinish by hand resets the remaining time to 0 and, through the override, also
     * tells the listener the timer finished.
     */
    public void stopLockTimer() {
        lockTimer.cancel();
        lockTimer.onFinish();
    }

    public void setListener(TimerListener listener) {
        this.listener = listener;
        // A newly attached listener gets the current remaining time at once when a countdown is
        // running, rather than waiting for the next tick.
        if (listener != null && lockTimer.getRemainingMillis() > 0) {
            listener.onLockTimerTick(lockTimer.getRemainingMillis());
        }
    }

    public void setNetworkStateListener(NetworkStateListener listener) {
        this.networkStateListener = listener;
    }

    public void removeNetworkStateListener() {
        this.networkStateListener = null;
    }

    /**
     * Called by the connectivity receiver; does nothing while no listener is set.
     */
    public void notifyNetworkStateChanged(int type) {
        if (networkStateListener != null) {
            networkStateListener.onNetworkStateChanged(type);
        }
    }

    class LockTimer extends CountDownTimer {
        private long remainingMillis;

        public LockTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            remainingMillis = millisUntilFinished;
        }

        @Override
        public void onFinish() {
            remainingMillis = 0;
        }

        public long getRemainingMillis() {
            return remainingMillis;
        }
    }

    public interface TimerListener {
        void onLockTimerTick(long remainingMillis);

        void onLockTimerFinish();
    }
}
