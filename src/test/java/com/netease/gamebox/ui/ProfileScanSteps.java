package com.netease.gamebox.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Steps shared by the profile and scan tests. */
final class ProfileScanSteps {
    static final String PHONE = "13800000001";

    private ProfileScanSteps() {
    }

    /**
     * A fresh app signed in with the phone and then this linked account; the accounts screen that
     * follows the phone login has stored the linked accounts.
     */
    static void login(String account) {
        TestApp.reset();
        TestApp.loginAccount(PHONE, account);
        Robolectric.buildActivity(LauncherAfterActivity.class).setup();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return CacheStore.getInstance().getRelatedAccounts() != null;
            }
        });
    }

    /** An installed app that answers this kind of request (a gallery). */
    static void installAppFor(Intent request) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.gallery";
        app.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(GameBoxApplication.getInstance().getPackageManager()).addResolveInfoForIntent(request, app);
    }

    /** Clicks the visible view showing exactly this text (toolbar actions included). */
    static void clickText(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in: " + TestApp.screenText(activity), v);
        click(v);
    }

    /**
     * A tap. The app's buttons ignore a tap within a second of their last one, counted from a
     * clock that starts at 0 here, so the clock is first brought to 1 s.
     */
    static void click(View v) {
        long early = 1000 - SystemClock.elapsedRealtime();
        if (early > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(early));
        v.performClick();
    }

    /**
     * Like TestApp.waitFor, but lets the clock run too, so that frames are drawn (image loads
     * wait for a view's size).
     */
    static void waitDrawn(final Callable<Boolean> condition) {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return condition.call();
            }
        });
    }

    /** The message of the dialog shown last, or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView message = d == null ? null : (TextView) d.findViewById(R.id.gamebox_dialog_message);
        return message == null || !d.isShowing() ? null : String.valueOf(message.getText());
    }

    /** Waits until the activity has started another one, and returns its intent. */
    static Intent nextStarted(final Activity activity) {
        final Intent[] started = new Intent[1];
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    static void waitFinishing(final Activity activity) {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
