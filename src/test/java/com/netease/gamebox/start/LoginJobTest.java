/*
 * Drives MobileLoginActivity the way a user does: type a number, tap send, read the code the test
 * servers recorded for that number through Servers.smsCode, type it in, then check what the screen
 * stores, shows or starts. setUp builds a fresh screen after a reset, so each test owns the
 * activity in the screen field. sendCode must come before typeCode, since the code only exists
 * once the server has sent it. Other tests cover the number field's formatting and send-button
 * rule, a frozen number's dialog and web page, and the no-code-received answer.
 */
package com.netease.gamebox.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.server.Servers;
import com.netease.gamebox.ui.LauncherAfterActivity;
import com.netease.gamebox.ui.MobileLoginActivity;
import com.netease.gamebox.ui.WebLinksActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Log in with a mobile number and the SMS code the server sent. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * The login screen under test, built anew for every test in setUp.
     */
    private MobileLoginActivity screen;

    @Before
    public void setUp() {
        TestApp.reset();
        screen = Robolectric.buildActivity(MobileLoginActivity.class).setup().get();
    }

    /** Leaves no login behind for the test classes that run next in this JVM. */
    @After
    public void tearDown() {
        TestApp.reset();
    }

    /** Types the number, taps "send" and waits until the server has sent a code. */
    private String sendCode(final String mobile) {
        ((EditText) screen.findViewById(R.id.gamebox_mobile_login_phone)).setText(mobile);
        screen.findViewById(R.id.gamebox_mobile_login_sms).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the server holds a code for this number; the same lookup then
                // returns it.
                return Servers.smsCode(mobile) != null;
            }
        });
        return Servers.smsCode(mobile);
    }

    /** Types the code digit by digit, as the six cells take it. */
    private void typeCode(String code) {
        EditText input = (EditText) screen.findViewById(R.id.gamebox_mobile_login_code);
        // Appends one character at a time, so the field's text handling sees each digit as typing
        // would.
        for (char c : code.toCharArray()) input.append(String.valueOf(c));
    }

    @Test
    public void numberAndSentCodeLogInAndReachAccounts() {
        typeCode(sendCode("13800000001"));
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the screen to finish before the stored login and the next screen are
                // checked.
                return screen.isFinishing();
            }
        });
        // The stored mobile login keeps the number in its extra field.
        assertEquals("13800000001", CacheStore.getInstance().getMobileLogin().extra);
        // Opens the next screen as LauncherAfterActivity, waits for the first account to appear,
        // then checks the second.
        final LauncherAfterActivity accounts = StartSteps.next(screen, LauncherAfterActivity.class);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestApp.screenText(accounts).contains("player1@mail.example");
            }
        });
        assertTrue(TestApp.screenText(accounts), TestApp.screenText(accounts).contains("player2@mail.example"));
    }

    @Test
    public void wrongCodeShowsError() {
        String code = sendCode("13800000001");
        // Picks a code sure to differ from the one sent: 111111 if the server sent 000000,
        // otherwise 000000.
        typeCode(code.equals("000000") ? "111111" : "000000");
        final TextView error = (TextView) screen.findViewById(R.id.gamebox_mobile_login_error);
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });
        // A wrong code shows the matching error string, stores no mobile login and keeps the
        // screen open.
        assertEquals(screen.getString(R.string.gamebox_login_mobile_sms_login_err_413), error.getText().toString());
        assertNull(CacheStore.getInstance().getMobileLogin());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void tenDigitNumberLeavesSendDisabled() {
        EditText phone = (EditText) screen.findViewById(R.id.gamebox_mobile_login_phone);
        View send = screen.findViewById(R.id.gamebox_mobile_login_sms);
        phone.setText("1380000000");
        // Ten digits keep send disabled; appending the eleventh enables it.
        assertFalse(send.isEnabled());
        phone.append("1");
        assertTrue(send.isEnabled());
    }

    /** "138 1" loses its first digit: the text is formatted again and the cursor stays at the start. */
    @Test
    public void deletingFirstDigitReformatsNumber() {
        EditText phone = (EditText) screen.findViewById(R.id.gamebox_mobile_login_phone);
        phone.setText("1381");
        assertEquals("138 1", phone.getText().toString());
        // Deleting index 0 leaves "38 1", which the field regroups as "381", and the selection
        // stays at 0 instead of moving to the end.
        phone.getText().delete(0, 1);
        assertEquals("381", phone.getText().toString());
        assertEquals(0, phone.getSelectionStart());
    }

    @Test
    public void frozenNumberOffersUnfreezeReport() {
        ((EditText) screen.findViewById(R.id.gamebox_mobile_login_phone)).setText("13800000009");
        // For this number, tapping send is expected to bring up a dialog with the 602 error text
        // rather than send a code.
        screen.findViewById(R.id.gamebox_mobile_login_sms).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartSteps.dialogText().contains(screen.getString(R.string.gamebox_login_mobile_common_err_602));
            }
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.gamebox_dialog_positive).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks so the queued intent stays in place for the checks below.
                return shadowOf(screen).peekNextStartedActivity() != null;
            }
        });
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebLinksActivity.class.getName(), page.getComponent().getClassName());
        // The web page's url extra carries the frozen-number error type.
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").contains("error_type=mobile_frozen"));
    }

    @Test
    public void noCodeReceivedShowsServerAnswer() {
        sendCode("13800000001");
        // Tapping the no-code link after a send shows a dialog with the server's answer, which
        // names the number the code went to.
        screen.findViewById(R.id.gamebox_no_recieve_code).performClick();
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StartSteps.dialogText().contains("验证码已发送至13800000001");
            }
        });
    }
}
