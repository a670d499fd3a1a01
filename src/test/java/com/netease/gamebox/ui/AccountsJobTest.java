/*
 * Tests the accounts screen (LauncherAfterActivity) reached after a phone login, with TestApp
 * seeding stored logins and Servers shaping the stub server's answers. Robolectric launches
 * nothing by itself, so each test builds every screen from the intent the previous screen started
 * and hands results back by hand with receiveResult. openAccounts waits until the list holds the
 * expected number of accounts, and row finds an account's row by its display name. click advances
 * the clock past the app's one-second tap guard. prompt stands in for the verify page's script,
 * and fetch reads pages from the stub server. The accounts field is set only by
 * chooseAccountThatMustVerify and is read afterwards by the verify test.
 */
package com.netease.gamebox.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.server.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Choosing, binding and removing the accounts linked to the phone, and the verify page's bridge,
 * from the accounts screen that follows the phone login.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountsJobTest {
    /**
     * Every test logs in with this one phone number; the stub server links three accounts to it.
     */
    private static final String PHONE = "13800000001";
    /**
     * Kept in a field so the verify test can deliver the bind screen's result to the very accounts
     * screen that started it; null in the other tests.
     */
    private LauncherAfterActivity accounts;

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void choosingALinkedAccountWithItsPasswordOpensTheMainPager() {
        // Only the phone is logged in, so player1 has no stored ticket and choosing it must go
        // through the bind screen.
        TestApp.loginPhone(PHONE);
        LauncherAfterActivity launcher = openAccounts(3);
        Intent bind = choose(launcher, "player1@mail.example");
        BindUrsActivity bindUrs = Robolectric.buildActivity(BindUrsActivity.class, bind).setup().get();
        // Passing null leaves the account field as the bind screen filled it from the intent, so
        // only the password is typed.
        submit(bindUrs, null, "pass1234");
        assertEquals(MainPagerActivity.class.getName(), ProfileScanSteps.nextStarted(bindUrs).getComponent().getClassName());
        // The current login's type holds the user id, so u1 here means player1 was logged in.
        assertEquals("u1", CacheStore.getInstance().getCurrentLogin().type);
    }

    @Test
    public void choosingAnAccountSignedInBeforeVerifiesItsTicketAndAFirstLoginSetsUpTheProfile() {
        TestApp.loginAccount(PHONE, "player2@mail.example");
        // Only the current login is dropped; player2's per-account store stays, and getLoginStore
        // reads it below.
        CacheStore.getInstance().clearCurrentLogin();
        LauncherAfterActivity launcher = openAccounts(3);
        click(row(launcher, "player2@mail.example"));
        // With a ticket already stored, confirming verifies that ticket directly instead of
        // opening the bind screen, and a first login goes on to the profile set-up.
        click(launcher.findViewById(R.id.txt_confirm));
        assertEquals(InitUserInfoActivity.class.getName(), ProfileScanSteps.nextStarted(launcher).getComponent().getClassName());
        assertEquals("u2", CacheStore.getInstance().getCurrentLogin().type);
        // The current login is the same record as the one stored for u2, compared by its url.
        assertEquals(CacheStore.getInstance().getLoginStore("u2").url, CacheStore.getInstance().getCurrentLogin().url);
    }

    @Test
    public void removingAnAccountShrinksTheList() {
        TestApp.loginPhone(PHONE);
        final LauncherAfterActivity launcher = openAccounts(3);
        // A long press opens a bottom sheet of actions for that row, and performLongClick returns
        // true only if a listener handled it.
        assertTrue(row(launcher, "player2@mail.example").performLongClick());
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The sheet's list is laid out so that its delete row exists as a view for findText.
        layOut((RecyclerView) sheet.findViewById(R.id.list));
        click(findText(sheet.getWindow().getDecorView(), launcher.getString(R.string.gamebox_delete)));
        // The delete asks for confirmation in a second dialog, which becomes the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.gamebox_dialog_positive).performClick();
        // Removal finishes asynchronously, so the test polls until the count drops from 3 to 2.
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accountCount(launcher) == 2;
            }
        });
        assertFalse(TestApp.screenText(launcher).contains("player2@mail.example"));
    }

    @Test
    public void bindingWithAWrongPasswordShowsTheServersMessageAndTheRightOneAddsTheAccount() {
        TestApp.loginPhone(PHONE);
        final LauncherAfterActivity launcher = openAccounts(3);
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        // The last row is the extra, non-account row that accountCount leaves out; tapping it
        // starts the bind screen for a result.
        click(list.getChildAt(list.getChildCount() - 1));
        ShadowActivity.IntentForResult bind = shadowOf(launcher).getNextStartedActivityForResult();
        final BindUrsActivity bindUrs = Robolectric.buildActivity(BindUrsActivity.class, bind.intent).setup().get();
        final AutoCompleteTextView account = (AutoCompleteTextView) bindUrs.findViewById(R.id.gamebox_account);
        // Typing a partial name makes the field's adapter offer completions, and the test waits
        // for exactly one of them.
        account.setText("player3");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return account.getAdapter().getCount() == 1;
            }
        });
        // The offered completion becomes the account, sent first with a wrong password.
        submit(bindUrs, (String) account.getAdapter().getItem(0), "wrong123");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // The dialog may appear later than the submit, so the test polls for a showing
                // dialog whose text holds the server's error message.
                return d != null && d.isShowing() && text(d.getWindow().getDecorView()).contains("帐号或密码错误");
            }
        });
        // The error dialog is closed before the same form is submitted again with the right
        // password.
        ShadowDialog.getLatestDialog().dismiss();
        submit(bindUrs, null, "pass1234");
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bindUrs.isFinishing();
            }
        });
        // Delivers the bind screen's result to the accounts screen the way Android would once the
        // bind screen finishes; the list then reloads with a fourth account.
        shadowOf(launcher).receiveResult(bind.intent, shadowOf(bindUrs).getResultCode(), shadowOf(bindUrs).getResultIntent());
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accountCount(launcher) == 4;
            }
        });
        // row throws an AssertionError when no row matches, so this call is itself the assertion.
        row(launcher, "player3@mail.example");
    }

    @Test
    public void aVerifyAnswerOpensTheVerifyPageWhoseOnVerifyLogsTheAccountIn() throws Exception {
        Intent bind = chooseAccountThatMustVerify();
        BindUrsActivity bindUrs = Robolectric.buildActivity(BindUrsActivity.class, bind).setup().get();
        Intent verify = signIn(bindUrs);
        AccountVerifyActivity page = Robolectric.buildActivity(AccountVerifyActivity.class, verify).setup().get();
        WebView web = (WebView) page.findViewById(R.id.gamebox_webview);
        // The verify page's HTML holds a relative link to /verify with its query; the regex takes
        // the href value.
        Matcher link = Pattern.compile("href=\"(/verify\\?[^\"]*)\"").matcher(fetch(shadowOf(web).getLastLoadedUrl()));
        assertTrue(link.find());
        // The link comes from an HTML attribute, so each "&amp;" becomes "&" before the stub
        // server is asked for the page that finishes the check.
        String done = fetch("https://api.service.example" + link.group(1).replace("&amp;", "&"));
        // The finished page carries the on_verify call; its params, passed to the bridge, log the
        // account in and close the page.
        assertTrue(prompt(web, done, "on_verify"));
        assertTrue(page.isFinishing());
        assertEquals("u1", CacheStore.getInstance().getCurrentLogin().type);

        // The answer goes back through the bind screen to the accounts screen, which goes on.
        shadowOf(bindUrs).receiveResult(verify, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Receiving the verify page's result makes the bind screen finish too, passing the answer
        // on.
        assertTrue(bindUrs.isFinishing());
        // The accounts screen in the field gets the bind result and goes on to the main pager.
        shadowOf(accounts).receiveResult(bind, shadowOf(bindUrs).getResultCode(), shadowOf(bindUrs).getResultIntent());
        assertEquals(MainPagerActivity.class.getName(), ProfileScanSteps.nextStarted(accounts).getComponent().getClassName());
    }

    @Test
    public void closingTheVerifyPageLeavesTheBindScreenOpen() throws Exception {
        Intent bind = chooseAccountThatMustVerify();
        BindUrsActivity bindUrs = Robolectric.buildActivity(BindUrsActivity.class, bind).setup().get();
        Intent verify = signIn(bindUrs);
        AccountVerifyActivity page = Robolectric.buildActivity(AccountVerifyActivity.class, verify).setup().get();
        WebView web = (WebView) page.findViewById(R.id.gamebox_webview);
        // close_window is taken from the first page, whose params close the page without
        // verifying.
        assertTrue(prompt(web, fetch(shadowOf(web).getLastLoadedUrl()), "close_window"));
        assertTrue(page.isFinishing());
        shadowOf(bindUrs).receiveResult(verify, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // A closed verify page leaves the bind screen open, and no login is stored.
        assertFalse(bindUrs.isFinishing());
        assertNull(CacheStore.getInstance().getCurrentLogin());
    }

    @Test
    public void forgettingThePasswordOpensTheInAppPageWithItsTitle() {
        TestApp.loginPhone(PHONE);
        BindUrsActivity bindUrs = Robolectric.buildActivity(BindUrsActivity.class).setup().get();
        bindUrs.findViewById(R.id.gamebox_forget_pw).performClick();
        Intent intent = shadowOf(bindUrs).getNextStartedActivity();
        WebLinksActivity web = Robolectric.buildActivity(WebLinksActivity.class, intent).setup().get();
        // The retrieve-password page opens inside the app's own web screen, which also sets the
        // action bar title.
        assertEquals("https://accounts.example/reg/reg_mob2_retake_pw.jsp",
                shadowOf((WebView) web.findViewById(R.id.gamebox_webview)).getLastLoadedUrl());
        assertEquals("找回密码", web.getSupportActionBar().getTitle().toString());
    }

    // ---- helpers ----

    private static LauncherAfterActivity openAccounts(final int accounts) {
        // setup() creates, starts and resumes the screen; the account list then loads
        // asynchronously.
        final LauncherAfterActivity launcher = Robolectric.buildActivity(LauncherAfterActivity.class).setup().get();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the laid-out list shows the expected number of accounts, such as 3
                // for this phone.
                return accountCount(launcher) == accounts;
            }
        });
        return launcher;
    }

    private static int accountCount(LauncherAfterActivity launcher) {
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        layOut(list);
        // The adapter holds one row more than there are accounts, so 4 items mean 3 accounts.
        return list.getAdapter().getItemCount() - 1;
    }

    /** Lays the list out at once, so that its rows exist as views. */
    private static void layOut(RecyclerView list) {
        // An exact 1080x4000 size is tall enough that every row in these tests, at most four
        // accounts plus the extra row, is bound to a view.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static View row(LauncherAfterActivity launcher, String name) {
        RecyclerView list = (RecyclerView) launcher.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows without a display name view, such as the extra row, give null and are skipped.
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.txt_displayname);
            if (t != null && name.equals(t.getText().toString())) return list.getChildAt(i);
        }
        // The failure lists the screen's text, so a missing account shows what was listed instead.
        throw new AssertionError(name + " not listed: " + TestApp.screenText(launcher));
    }

    /** Selects the row and confirms; an account with no stored ticket goes to the bind screen. */
    private static Intent choose(LauncherAfterActivity launcher, String name) {
        click(row(launcher, name));
        click(launcher.findViewById(R.id.txt_confirm));
        // Taking the intent removes it from the shadow's queue, so a later call sees only the
        // screens started after it.
        Intent bind = shadowOf(launcher).getNextStartedActivity();
        assertEquals(BindUrsActivity.class.getName(), bind.getComponent().getClassName());
        return bind;
    }

    /** Phone login; player1 must verify this device; chooses player1 on the accounts screen. */
    private Intent chooseAccountThatMustVerify() {
        TestApp.loginPhone(PHONE);
        // The stub server is told to answer u1's sign-in by asking for verification of this
        // device.
        Servers.requireVerify("u1");
        accounts = openAccounts(3);
        return choose(accounts, "player1@mail.example");
    }

    /** Signs in with the right password; the 505 answer opens the verify page. */
    private static Intent signIn(BindUrsActivity bindUrs) {
        submit(bindUrs, null, "pass1234");
        // nextStarted returns the intent the bind screen started after the submit.
        Intent verify = ProfileScanSteps.nextStarted(bindUrs);
        assertEquals(AccountVerifyActivity.class.getName(), verify.getComponent().getClassName());
        return verify;
    }

    /**
     * Robolectric's WebView runs no script: does what the page's send(action, params) does,
     * prompt(JSON.stringify({action, params})), with the params the page's html passes.
     */
    private static boolean prompt(WebView web, String html, String action) {
        // The lazy match stops at the first "})", so the params are the object literal as written
        // up to there.
        Matcher call = Pattern.compile("send\\([\"']" + action + "[\"'],(\\{.*?\\})\\)").matcher(html);
        assertTrue(html, call.find());
        // Rebuilds the JSON that JSON.stringify would give for {action, params}; the params go in
        // verbatim because they are already an object literal.
        String message = "{\"action\":\"" + action + "\",\"params\":" + call.group(1) + "}";
        // Calls the page's chrome client directly, as a script prompt would, and returns whether
        // it handled the message; the result receiver does nothing because no reply is read.
        return shadowOf(web).getWebChromeClient().onJsPrompt(web, web.getUrl(), message, "",
                new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
    }

    private static void submit(BindUrsActivity bindUrs, String account, String password) {
        // A null account leaves the field untouched, so the value the bind screen set up is what
        // gets sent.
        if (account != null) ((TextView) bindUrs.findViewById(R.id.gamebox_account)).setText(account);
        ((TextView) bindUrs.findViewById(R.id.gamebox_pw)).setText(password);
        click(bindUrs.findViewById(R.id.txt_next));
    }

    /** The app's rows and buttons ignore a second tap within a second: let the clock pass one. */
    private static void click(View v) {
        // 1100 ms puts the clock past the one-second guard, and idling afterwards runs the work
        // that the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // performClick returns true only when a click listener ran, so a view that ignores taps
        // fails here.
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View root, String text) {
        // Depth-first exact match, returning the first view whose whole text equals the given
        // text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(View root) {
        StringBuilder sb = new StringBuilder();
        // Unlike StartSteps.viewText, this takes invisible and empty TextViews too, each followed
        // by " | ".
        if (root instanceof TextView) sb.append(((TextView) root).getText()).append(" | ");
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) sb.append(text(g.getChildAt(i)));
        }
        return sb.toString();
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole body from the stub server by plain URL and decodes it as UTF-8; read
        // returning 0 or -1 ends the loop.
        InputStream in = new URL(url).openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
