/*
 * Drives the app's start path under Robolectric from the stored state alone. Each test seeds the
 * CacheStore with nothing, a stored login, or a phone session whose link is broken. It then builds
 * AdActivity and waits until that screen has moved on. StartSteps.next follows each started intent
 * through LauncherActivity to the screen that the stored state leads to. TestApp.reset runs both
 * before and after every test, so no login carries over between tests.
 */
package com.netease.gamebox.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.ui.AdActivity;
import com.netease.gamebox.ui.LauncherActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.MobileLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The start path from the launcher activity, by what is stored. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Before
    public void setUp() {
        // Clearing first makes the outcome independent of whatever an earlier test class left in
        // this JVM.
        TestApp.reset();
    }

    /** Leaves no login behind for the test classes that run next in this JVM. */
    @After
    public void tearDown() {
        TestApp.reset();
    }

    @Test
    public void firstStartRoutesToPhoneLogin() {
        AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // With nothing stored there is no server answer to poll for, so this test runs main-looper
        // tasks posted within one second, which is what gets the ad screen to start the launcher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LauncherActivity launcher = StartSteps.next(ad, LauncherActivity.class);
        MobileLoginActivity login = StartSteps.next(launcher, MobileLoginActivity.class);
        // The screen's text is the failure message, so a wrong route shows what the login screen
        // actually displayed.
        assertTrue(TestApp.screenText(login), login.findViewById(com.netease.gamebox.R.id.gamebox_mobile_login_phone).isShown());
    }

    @Test
    public void storedLoginRoutesToMainPagerAfterVerify() {
        DownloadRecord stored = TestApp.loginAccount("13800000001", "player1@mail.example");
        // A title that differs from the server's makes the later title assertion prove that the
        // login was replaced from the verify answer rather than kept as stored.
        stored.title = "stale nickname";
        CacheStore.getInstance().saveCurrentLoginInfo(stored);
        final AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        // waitFor polls the condition; the ad screen finishing marks that it has handed over to
        // the next screen.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ad.isFinishing();
            }
        });
        LauncherActivity launcher = StartSteps.next(ad, LauncherActivity.class);
        StartSteps.next(launcher, MainPagerActivity.class);
        // The login was stored afresh from the verify answer.
        assertEquals("星海旅人", CacheStore.getInstance().getCurrentLogin().title);
        // The url field has to come through the re-store unchanged, while the title is refreshed.
        assertEquals(stored.url, CacheStore.getInstance().getCurrentLogin().url);
    }

    @Test
    public void invalidPhoneSessionClearsLoginAndShowsTip() {
        TestApp.loginAccount("13800000001", "player1@mail.example");
        ShareRecord phone = CacheStore.getInstance().getMobileLogin();
        // Breaking the stored phone link makes the session check fail on the stub server.
        phone.link = "expired";
        CacheStore.getInstance().saveMobileLogin(phone);
        final AdActivity ad = Robolectric.buildActivity(AdActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The restart on an invalid session is looked for on the application rather than
                // the ad activity; peek leaves the intent queued, so StartSteps.next can still
                // take it.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        // Both the phone session and the current login are gone before the launcher is even
        // followed.
        assertNull(CacheStore.getInstance().getMobileLogin());
        assertNull(CacheStore.getInstance().getCurrentLogin());
        LauncherActivity launcher = StartSteps.next(ad, LauncherActivity.class);
        StartSteps.next(launcher, MobileLoginActivity.class);
        assertTrue(StartSteps.dialogText(), StartSteps.dialogText().contains("手机登录已失效"));
    }
}
