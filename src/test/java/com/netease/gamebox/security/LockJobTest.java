/*
 * Drives the app lock end to end under Robolectric. One test walks from the settings menu to the
 * security screen, draws a pattern twice and picks a grace time. The others write a pattern or a
 * fingerprint flag into CacheStore, send an activity to the background and bring it back, and
 * check whether the lock screen starts and what dismisses it. CacheStore is the state the tests
 * and the app share. awayFor simulates time away by back-dating the stored last verification, and
 * draw turns dot indices into touch events on LockView's 3x3 grid.
 */
package com.netease.gamebox.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.ui.ConfirmLockActivity;
import com.netease.gamebox.ui.GestureLockActivity;
import com.netease.gamebox.ui.SecuritySettingActivity;
import com.netease.gamebox.ui.SettingActivity;
import com.netease.gamebox.ui.VerifyTimeActivity;
import com.netease.gamebox.view.LockView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.util.Date;

/**
 * The app lock: a pattern set from the security settings, and the lock screen GameBoxApplication
 * shows when the app comes back to the foreground after the grace time.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LockJobTest {
    /**
     * Dot indices on the 3x3 grid, numbered row by row from 0 at the top left: 0,1,2,5,8 is the
     * top row, then down the right column, and it is stored as the digit string "01258".
     */
    private static final int[] PATTERN = {0, 1, 2, 5, 8};
    /**
     * A pattern unlike PATTERN, used to check that a wrong drawing leaves the lock screen up.
     */
    private static final int[] WRONG = {6, 7, 8, 5};

    @Before
    public void setUp() {
        // Each test starts from a reset and a logged-in account, because the tests read and write
        // CacheStore directly.
        TestApp.reset();
        TestApp.loginAccount("13800000001", "player1@mail.example");
    }

    @Test
    public void aPatternDrawnTwiceIsSavedWithTheChosenGraceTime() {
        SettingActivity settingsMenu = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The security screen is reached by clicking the settings entry and launching the intent
        // it started, so the menu wiring is checked as well as the screen.
        settingsMenu.findViewById(R.id.gamebox_settings_security).performClick();
        Intent security = shadowOf(settingsMenu).getNextStartedActivity();
        SecuritySettingActivity settings = Robolectric.buildActivity(SecuritySettingActivity.class, security).setup().get();
        settings.findViewById(R.id.switch_gesture).performClick();
        // The gesture switch starts GestureLockActivity for a result; the intent is kept so that
        // result can later be handed back to settings.
        ShadowActivity.IntentForResult gestureIntent = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(GestureLockActivity.class.getName(), gestureIntent.intent.getComponent().getClassName());

        GestureLockActivity gesture = Robolectric.buildActivity(GestureLockActivity.class, gestureIntent.intent).setup().get();
        LockView lock = (LockView) gesture.findViewById(R.id.lockview);
        // The first drawing only asks for the pattern again: nothing is saved until the same
        // pattern is drawn a second time.
        draw(lock, PATTERN);
        assertEquals("请再次输入手势密码", text(gesture, R.id.txtTips));
        assertNull(CacheStore.getInstance().getGesturePassword());
        draw(lock, PATTERN);
        // The saved password is the dot indices joined as digits, so 0,1,2,5,8 becomes "01258".
        assertEquals("01258", CacheStore.getInstance().getGesturePassword());
        assertTrue(gesture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gesture).getResultCode());
        // The activities run under separate controllers, so the OK result is delivered to settings
        // by hand before the next click.
        shadowOf(settings).receiveResult(gestureIntent.intent, Activity.RESULT_OK, null);

        settings.findViewById(R.id.gamebox_verify_time).performClick();
        ShadowActivity.IntentForResult timeIntent = shadowOf(settings).getNextStartedActivityForResult();
        VerifyTimeActivity times = Robolectric.buildActivity(VerifyTimeActivity.class, timeIntent.intent).setup().get();
        ListView list = (ListView) times.findViewById(R.id.lv_verify);
        // Clicking the first row of the verify-time list picks the 1-minute grace time and
        // finishes that screen with a result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(times.isFinishing());
        // The result code and data the time screen set are passed on unchanged, so settings both
        // stores the choice and updates its label.
        shadowOf(settings).receiveResult(timeIntent.intent, shadowOf(times).getResultCode(), shadowOf(times).getResultIntent());
        assertEquals("1分钟", CacheStore.getInstance().getVerifyTime());
        assertEquals("1分钟", text(settings, R.id.txt_verify_time));
    }

    @Test
    public void after61SecondsAwayTheLockShowsAndOnlyTheSavedPatternOpensIt() {
        lockWithPattern();
        ActivityController<SecuritySettingActivity> app = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // 61 seconds is just past the 1-minute grace time that lockWithPattern saves, so the
        // return to the app must start ConfirmLockActivity.
        Intent lockIntent = awayFor(app, 61);
        assertEquals(ConfirmLockActivity.class.getName(), lockIntent.getComponent().getClassName());

        ConfirmLockActivity lock = Robolectric.buildActivity(ConfirmLockActivity.class, lockIntent).setup().get();
        // Back does not dismiss the lock; only a correct pattern finishes it.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        LockView view = (LockView) lock.findViewById(R.id.lockview);
        // A wrong pattern shows the retry message and leaves the lock in place.
        draw(view, WRONG);
        assertEquals("验证失败,请重试", text(lock, R.id.txtTips));
        assertFalse(lock.isFinishing());
        draw(view, PATTERN);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void after59SecondsAwayNoLockShows() {
        lockWithPattern();
        ActivityController<SecuritySettingActivity> app = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        // 59 seconds is inside the grace time, so the return starts no activity and awayFor gives
        // null.
        assertNull(awayFor(app, 59));
    }

    @Test
    public void aFingerprintUnlocks() {
        // Grants the permission and sets up Robolectric's shadow sensor with detected hardware and
        // one enrolled fingerprint.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager sensor = Shadow.extract(fingerprints);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // Unlike lockWithPattern, this saves no gesture password, only the fingerprint flag with
        // the same grace time.
        CacheStore.getInstance().saveFingerPrint(true);
        CacheStore.getInstance().saveVerifyTime("1分钟");
        CacheStore.getInstance().saveLastTime(new Date().getTime());
        ActivityController<SecuritySettingActivity> app = Robolectric.buildActivity(SecuritySettingActivity.class).setup();
        Intent lockIntent = awayFor(app, 61);
        assertEquals(ConfirmLockActivity.class.getName(), lockIntent.getComponent().getClassName());

        ConfirmLockActivity lock = Robolectric.buildActivity(ConfirmLockActivity.class, lockIntent).setup().get();
        assertFalse(lock.isFinishing());
        // The shadow reports a successful scan to the callback the lock screen registered; idling
        // the main looper runs that callback's work before the finish check.
        sensor.authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isFinishing());
    }

    // ---- helpers ----

    /** A pattern with a 1-minute grace time, as SecuritySettingActivity and LockView store them. */
    private static void lockWithPattern() {
        // The values the first test produced through the UI, written directly: "01258" is PATTERN
        // as digits, and the last verification is now.
        CacheStore.getInstance().saveGesturePassword("01258");
        CacheStore.getInstance().saveVerifyTime("1分钟");
        CacheStore.getInstance().saveLastTime(new Date().getTime());
    }

    /**
     * Sends the app's only activity to the background, lets the given seconds pass since the last
     * verification and brings it back; returns the activity it started on its return, if any.
     * GameBoxApplication reads the wall clock (System.currentTimeMillis), which a test can't move,
     * so the time passes by recording the last verification that many seconds before now.
     */
    private static Intent awayFor(ActivityController<? extends Activity> app, int seconds) {
        // Drains any activity started during setup, so the return value reflects only what the
        // return from the background started.
        shadowOf(app.get()).getNextStartedActivity();
        app.pause().stop();
        // The back-dating happens between stop and restart, so the app sees the elapsed time when
        // it comes back; seconds * 1000L forces long arithmetic, so 61 gives 61000 ms before now.
        CacheStore.getInstance().saveLastTime(System.currentTimeMillis() - seconds * 1000L);
        app.restart().resume();
        // Runs whatever the return posted before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.get()).getNextStartedActivity();
    }

    /** Draws the pattern through the dots' centres with one finger, as LockView lays them out. */
    private static void draw(LockView view, int[] dots) {
        // Lets layout finish first; the size check then fails plainly rather than sending touches
        // to a zero-sized view.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the pattern view is laid out", view.getWidth() > 0 && view.getHeight() > 0);
        // The grid is the largest centred square, with three cells per side; for example, a
        // 900x1200 view gives size 900, cell 300, left 0 and top 150.
        float size = Math.min(view.getWidth(), view.getHeight()), cell = size / 3f;
        float left = (view.getWidth() - size) / 2f, top = (view.getHeight() - size) / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // Column is index mod 3 and row is index div 3, so in that example dot 5 sits at x = 0
            // + 300*2 + 150 = 750 and y = 150 + 300*1 + 150 = 600.
            float x = left + cell * (dots[i] % 3) + cell / 2f, y = top + cell * (dots[i] / 3) + cell / 2f;
            // One gesture: DOWN on the first dot, then MOVE through the rest, each 50 ms apart
            // with the same down time.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, x, y, 0));
            // UP follows 10 ms after the last MOVE at the same point, which ends the drawing.
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView's current text; the cast fails if the id belongs to another kind of view.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
