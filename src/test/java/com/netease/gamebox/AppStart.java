/*
 * Drives one full start of the app: launches the manifest's launcher activity, steps from each
 * activity to the one it starts, and fills in and taps views by id. It calls TestApp.waitFor
 * between steps because server calls finish asynchronously. Each screen's visible text is printed,
 * and each of four main tabs must be visible after its loads settle. A second launch then expects
 * the stored login to lead straight to the main pager. TestApp.reset runs before and after so
 * server and cache state do not leak between tests.
 */
package com.netease.gamebox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gamebox.server.Servers;
import com.netease.gamebox.start.StartSteps;
import com.netease.gamebox.ui.BindUrsActivity;
import com.netease.gamebox.ui.LauncherActivity;
import com.netease.gamebox.ui.LauncherAfterActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.MobileLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The start command: boots the app from the manifest's launcher activity under Robolectric against
 * the stand-in servers, as a first run with nothing stored, logs in through the app's own screens
 * and prints what each screen shows, up to the main pager and its four tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String MOBILE = "13800000001";
    private static final String ACCOUNT = "player1@mail.example";

    /** Leaves no login behind for the test classes that run next in this JVM. */
    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void start() throws Exception {
        // Seed server and empty store, whatever an earlier test left.
        TestApp.reset();
        Context app = RuntimeEnvironment.getApplication();
        // The launcher class comes from the manifest's launch intent, so the test starts wherever
        // the manifest says.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity first = show(Robolectric.buildActivity(launcherClass, launch).setup().get());
        // Advances the main looper one second so delayed posts of the first activity run before
        // the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Activity launcher = StartSteps.next(first, LauncherActivity.class);
        final MobileLoginActivity login = show(StartSteps.next(launcher, MobileLoginActivity.class));
        ((EditText) login.findViewById(R.id.gamebox_mobile_login_phone)).setText(MOBILE);
        login.findViewById(R.id.gamebox_mobile_login_sms).performClick();
        // A code recorded by the server for the number shows the send request reached it.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Servers.smsCode(MOBILE) != null;
            }
        });
        String code = Servers.smsCode(MOBILE);
        System.out.println("== typed " + MOBILE + ", tapped send");
        show(login);
        System.out.println("== typing the SMS code " + code);
        EditText codeInput = (EditText) login.findViewById(R.id.gamebox_mobile_login_code);
        // Typed one character at a time and no button is tapped, so the screen must start the
        // login from the typed code alone.
        for (char c : code.toCharArray()) codeInput.append(String.valueOf(c));
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });

        final LauncherAfterActivity accounts = StartSteps.next(login, LauncherAfterActivity.class);
        // The account list fills asynchronously; this waits until it shows the linked account.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestApp.screenText(accounts).contains(ACCOUNT);
            }
        });
        show(accounts);
        System.out.println("== choosing " + ACCOUNT);
        // findText returns the label; climbing to the recycler's direct child reaches the row view
        // that is clicked.
        View row = findText(accounts.findViewById(R.id.recycler), ACCOUNT);
        while (row.getParent() != accounts.findViewById(R.id.recycler)) row = (View) row.getParent();
        row.performClick();
        accounts.findViewById(R.id.txt_confirm).performClick();

        final BindUrsActivity bind = show(StartSteps.next(accounts, BindUrsActivity.class));
        System.out.println("== typing the password, tapping next");
        ((EditText) bind.findViewById(R.id.gamebox_pw)).setText("pass1234");
        bind.findViewById(R.id.txt_next).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(bind).peekNextStartedActivity() != null;
            }
        });

        MainPagerActivity main = StartSteps.next(bind, MainPagerActivity.class);
        System.out.println("== dialog: " + StartSteps.dialogText() + "; tapping agree");
        ShadowDialog.getLatestDialog().findViewById(R.id.gamebox_dialog_positive).performClick();
        // Pages are looked up by the loop counter i, so tab 3 pairs with pager position 2 and tab
        // 4 with position 3.
        int[] tabs = {0, 1, 3, 4};
        for (int i = 0; i < tabs.length; i++) {
            main.selectTab(tabs[i]);
            // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + i);
            System.out.println("== " + MainPagerActivity.class.getSimpleName() + " tab " + tabs[i] + " ("
                    + page.getClass().getSimpleName() + "): " + settle(page));
            assertTrue(page.isVisible());
        }

        System.out.println("== second start, with the login stored");
        final Activity again = show(Robolectric.buildActivity(launcherClass, launch).setup().get());
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.isFinishing();
            }
        });
        // The second launch must pass through LauncherActivity directly to MainPagerActivity,
        // skipping the login screens.
        show(StartSteps.next(StartSteps.next(again, LauncherActivity.class), MainPagerActivity.class));
    }

    /**
     * Returns its argument so it can wrap a launch or step inline.
     */
    private static <T extends Activity> T show(T a) {
        System.out.println("== " + a.getClass().getSimpleName() + ": " + TestApp.screenText(a));
        return a;
    }

    /**
     * Depth-first search for the first TextView whose text equals text exactly; returns null when
     * none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lets a tab's loads finish: runs the main looper until its text stays the same for 0.5 s (5 s at most). */
    private static String settle(Fragment page) throws InterruptedException {
        String last = null;
        // same counts unchanged reads in a row and drops to 0 on any change. Each round idles 50
        // ms of looper time and sleeps 50 ms of real time so background work can post back.
        for (int i = 0, same = 0; i < 100 && same < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
            // A page with no view yet counts as empty text.
            String now = page.getView() == null ? "" : StartSteps.viewText(page.getView());
            same = now.equals(last) ? same + 1 : 0;
            last = now;
        }
        return last;
    }
}
