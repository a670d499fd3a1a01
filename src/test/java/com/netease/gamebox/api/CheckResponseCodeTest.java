/*
 * Drives ApiClient's private checkResponseCode through reflection with JSON bodies carrying codes
 * 500 to 507. It checks the ApiException each code throws and what the handler does to CacheStore,
 * MemoryCache and the next activity the application starts. Each test first seeds a last, current
 * or mobile login. It then runs a code and reads back what was cleared and which screen, tip and
 * flags were launched. The Before step empties every CacheStore entry so logins saved by one test
 * cannot leak into the next.
 */
package com.netease.gamebox.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.api.CacheModels.CacheEntry;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.ui.LauncherActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GameBoxApplication.class)
public class CheckResponseCodeTest {

    /**
     * Runs the private check on {"code":code,"msg":"m<code>","verify_url":"v"} and returns what
     * it throws.
     */
    private ApiClient.ApiException check(int code) throws Exception {
        // The check is private, so it is looked up by name and made accessible before it can be
        // called.
        Method method = ApiClient.class.getDeclaredMethod("checkResponseCode", JSONObject.class);
        method.setAccessible(true);
        JSONObject json = new JSONObject().put("code", code).put("msg", "m" + code).put("verify_url", "v");
        try {
            // invoke wraps whatever the check throws in InvocationTargetException, so the real
            // error is read from getCause below.
            method.invoke(new ApiClient(GameBoxApplication.getInstance()), json);
        } catch (InvocationTargetException e) {
            // If the check throws anything other than ApiException, this cast fails with
            // ClassCastException, which also fails the test.
            ApiClient.ApiException error = (ApiClient.ApiException) e.getCause();
            assertEquals(code, error.getCode());
            assertEquals("m" + code, error.getMessageText());
            return error;
        }
        // Reached only when the check returned normally, since every successful path above returns
        // from the catch.
        fail("code " + code + " did not throw");
        return null;
    }

    @Before
    public void clearStoredLogins() {
        CacheStore.getInstance().clearAllEntries();
    }

    private Intent nextStarted() {
        // Each call pops the oldest activity recorded as started from the application, or returns
        // null when none is left, so tests that expect no launch assert null.
        return shadowOf(GameBoxApplication.getInstance()).getNextStartedActivity();
    }

    private void saveMobileLogin() {
        ShareRecord mobile = new ShareRecord();
        mobile.link = "mobile-token";
        CacheStore.getInstance().saveMobileLogin(mobile);
    }

    @Test
    public void codes500To503ClearLoginAndRestartWithTip() throws Exception {
        CacheStore.getInstance().saveLastLogin("user-1");
        MemoryCache.putNested("tag", "key", new CacheEntry<String>().withValue("v"));
        // Code 500 is the widest reset: both the last-login record and the nested MemoryCache
        // entry must be gone, and AdActivity, named here as a string, is started with the message
        // as its tip.
        check(500);
        assertNull(CacheStore.getInstance().getLastLogin());
        assertNull(MemoryCache.get("tag", "key"));
        Intent launch = nextStarted();
        assertEquals("com.netease.gamebox.ui.AdActivity", launch.getComponent().getClassName());
        assertEquals("m500", launch.getStringExtra("tip"));

        // For 501 to 503 only the current login is dropped while the last-login id survives, and
        // LauncherActivity is started with flags that clear the old task.
        for (int code = 501; code <= 503; code++) {
            CacheStore.getInstance().saveCurrentLogin("user-1", 2, "token", "name", 1, "Nick", "a");
            CacheStore.getInstance().saveLastLogin("user-1");
            check(code);
            assertNull(CacheStore.getInstance().getCurrentLogin());
            assertEquals("user-1", CacheStore.getInstance().getLastLogin());
            Intent intent = nextStarted();
            assertEquals(LauncherActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("m" + code, intent.getStringExtra("tip"));
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    intent.getFlags());
        }
    }

    @Test
    public void codes504To507() throws Exception {
        check(504);
        check(507);
        // With no mobile login saved, 504 and 507 still throw but start nothing.
        assertNull(nextStarted());

        saveMobileLogin();
        check(504);
        assertNull(CacheStore.getInstance().getMobileLogin());
        assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());

        saveMobileLogin();
        check(507);
        assertNull(CacheStore.getInstance().getMobileLogin());
        Intent launch = nextStarted();
        assertEquals("com.netease.gamebox.ui.AdActivity", launch.getComponent().getClassName());
        assertEquals("m507", launch.getStringExtra("tip"));

        // 505 carries verify_url ("v") as its data, while 506 carries none and leaves a saved
        // mobile login and the activity queue untouched.
        assertEquals("v", check(505).getData());
        saveMobileLogin();
        assertNull(check(506).getData());
        assertNotNull(CacheStore.getInstance().getMobileLogin());
        assertNull(nextStarted());
    }
}
