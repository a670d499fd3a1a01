/*
 * Drives the fourth tab of the main pager and the screens it opens (mailbox, feedback, settings)
 * under Robolectric against the test server, checking both what the UI shows and what the server
 * then holds. Each test starts from TestApp.reset and a logged-in account. openTab builds
 * MainPagerActivity and stores the tab's view in the shared fields main and tab; next then clicks
 * a row there, reads the intent it started and builds that screen. Server state is read back
 * through a fresh ApiClient (serverMessages) or Servers, and asynchronous work is polled with
 * waitFor.
 */
package com.netease.gamebox.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.data.Message;
import com.netease.gamebox.receiver.NpnsReceiver;
import com.netease.gamebox.server.Servers;
import com.netease.gamebox.ui.AdActivity;
import com.netease.gamebox.ui.FeedbackActivity;
import com.netease.gamebox.ui.MailBoxActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.SettingActivity;
import com.netease.gamebox.ui.WebLinksActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tab 4 against the server replacement: the mailbox and its red dot, push messages, feedback,
 * the update check and logout.
 */
@RunWith(RobolectricTestRunner.class)
public class MeJobTest {
    /**
     * Set only by openTab, so a test must call openTab before passing main to next.
     */
    private MainPagerActivity main;
    /**
     * Root view of the pager's fourth page; all row ids used with next are looked up under it.
     */
    private View tab;

    @Before
    public void setUp() {
        // Reset runs before the login, so the account is created on top of the freshly reset
        // state.
        TestApp.reset();
        TestApp.loginAccount("13800000001", "player1@mail.example");
    }

    @Test
    public void theRedDotShowsForAnUnreadMessageAndGoesOnceItIsOpened() throws Exception {
        // the seeded unread messages are read elsewhere; one new message arrives
        for (String id : serverMessages(1)) {
            // Every id the server lists with status 1 is sent back with status 1, so that the
            // message added below is the only one the final status-1 check has to see disappear.
            api().updateMessagesStatus(deviceId(), phoneToken(), id, 1);
        }
        // Its title is expected at list position 1, and its link is matched by prefix when the row
        // is opened.
        Servers.addMessage("13800000001", "新版本上线", "快来看看新功能", "https://help.example/news.html");

        openTab();
        // The dot is updated asynchronously after the tab loads, so its visibility is polled
        // rather than read once.
        final View dot = tab.findViewById(R.id.new_point);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dot.getVisibility() == View.VISIBLE;
            }
        });

        MailBoxActivity mailbox = next(main, MailBoxActivity.class, R.id.lin_message, tab);
        // Four counts the messages in the wrapped adapter; the pull header holds list position 0,
        // so position 1 is the first message, here the new one.
        ListView list = messageList(mailbox, 4);
        assertEquals("新版本上线", ((Message) list.getItemAtPosition(1)).title);
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent page = shadowOf(mailbox).getNextStartedActivity();
        assertEquals(WebLinksActivity.class.getName(), page.getComponent().getClassName());
        // Only a prefix is compared, so the started url may carry more text after the message's
        // link.
        assertTrue(page.getStringExtra("url").startsWith("https://help.example/news.html"));
        // Lets the dot update that opening the message posted to the main looper run before the
        // dot is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The dot is hidden as INVISIBLE, not GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, dot.getVisibility());
        // The server is told asynchronously, so the test polls until no status-1 id is left.
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return serverMessages(1).isEmpty();
            }
        });
    }

    @Test
    public void deletingAMessageRemovesIt() throws Exception {
        // Built directly rather than through the tab, so openTab is not needed and main stays
        // null.
        MailBoxActivity mailbox = Robolectric.buildActivity(MailBoxActivity.class).setup().get();
        // Three seeded messages; position 2 is the second message because of the header at 0.
        ListView list = messageList(mailbox, 3);
        assertEquals("活动通知", ((Message) list.getItemAtPosition(2)).title);
        // Captured before the delete so the server check can look for this exact id.
        final String deleted = ((Message) list.getItemAtPosition(2)).id;
        // The listener returns true when it takes the long press; the sheet it opens is posted,
        // hence the idle before reading the latest dialog.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(textView(sheet.getWindow().getDecorView(), "删除"));

        // Three messages minus the deleted one; the header is not counted in the wrapped adapter.
        assertEquals(2, ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        assertFalse(TestApp.screenText(mailbox).contains("活动通知"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Status 0 selects every id, so this checks both that the deleted id is gone and
                // that no other message was lost.
                return !serverMessages(0).contains(deleted) && serverMessages(0).size() == 2;
            }
        });
    }

    @Test
    public void aTypeOnePushPostsANotificationThatOpensTheMailbox() {
        Context app = GameBoxApplication.getInstance();
        // A type 1 push whose body gives the notification's title and content, and whose extra
        // carries a message id and the url to open.
        String message = "{\"type\":1,\"body\":{\"title\":\"帐号安全提醒\",\"content\":\"您的帐号在新设备登录\","
                + "\"notifyType\":{\"vibrate\":false,\"LED\":false,\"sound\":true},"
                + "\"extra\":{\"type\":1,\"message\":{\"id\":\"m9\",\"url\":\"https://help.example/notice.html\",\"internal\":false}}}}";
        // the push SDK hands its broadcast to the receiver it was registered with
        app.sendBroadcast(new Intent(app, NpnsReceiver.class).putExtra("message", message));
        // Runs the receiver and the notification work it posts on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one notification must come from one push.
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("帐号安全提醒", shadowOf(n).getContentTitle().toString());
        // the message page, with the mailbox under it
        List<Intent> opened = Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
        // The first saved intent is the mailbox and the last the web page, so pressing back from
        // the page lands in the mailbox.
        assertEquals(MailBoxActivity.class.getName(), opened.get(0).getComponent().getClassName());
        Intent page = opened.get(opened.size() - 1);
        assertEquals(WebLinksActivity.class.getName(), page.getComponent().getClassName());
        // Exact match here, unlike the prefix check when the page is opened from the mailbox list.
        assertEquals("https://help.example/notice.html", page.getStringExtra("url"));
    }

    /** Text typed before a rotation is kept, and it can be sent at once. */
    @Test
    public void feedbackTextSurvivesARotation() {
        // setup takes the activity through create, start and resume.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.content)).setText("希望增加夜间模式");
        // recreate destroys and rebuilds the activity as a rotation does; the send button can only
        // be enabled if the typed text comes back.
        FeedbackActivity feedback = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The button is found by its label anywhere under the decor view.
        assertTrue(textView(feedback.getWindow().getDecorView(), "发送").isEnabled());
    }

    @Test
    public void emptyFeedbackCannotBeSentAndTextReachesTheServer() {
        openTab();
        final FeedbackActivity feedback = next(main, FeedbackActivity.class, R.id.lin_feedback, tab);
        TextView send = textView(feedback.getWindow().getDecorView(), "发送");
        TextView content = (TextView) feedback.findViewById(R.id.content);
        // With no text yet, the button starts disabled.
        assertFalse(send.isEnabled());
        // Text of spaces only counts as empty.
        content.setText("   ");
        assertFalse(send.isEnabled());

        content.setText("希望增加夜间模式");
        assertTrue(send.isEnabled());
        click(send);
        // The activity finishes once the server call succeeds, which happens off the main thread.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        assertEquals("提交成功。", toastText());
        List<String> received = Servers.feedback();
        assertEquals(1, received.size());
        // The stored text starts with the typed text and a space; what follows is not checked. The
        // stored text is the failure message.
        assertTrue(received.get(0), received.get(0).startsWith("希望增加夜间模式 "));
    }

    @Test
    public void theUpdateCheckSaysCurrentOrOffersTheDownload() {
        openTab();
        SettingActivity settings = next(main, SettingActivity.class, R.id.lin_setting, tab);
        // The installed version is current, so the first check only shows a toast.
        click(settings.findViewById(R.id.gamebox_settings_update));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "当前已经是最新版本。".equals(toastText());
            }
        });

        // an older build of the app
        shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 150;
        // After versionCode is lowered to 150, the same button must offer the update instead.
        click(settings.findViewById(R.id.gamebox_settings_update));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Polled because the dialog appears after the server answers; textView returns
                // null when no view shows the update label.
                return d instanceof AlertDialog && d.isShowing() && textView(d.getWindow().getDecorView(), "现在更新") != null;
            }
        });
        click(ShadowDialog.getLatestDialog().findViewById(R.id.gamebox_dialog_positive));
        Intent download = shadowOf(settings).getNextStartedActivity();
        // The download opens as an ACTION_VIEW of the page's address, not inside the app.
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://help.example/download/app.html", download.getDataString());
    }

    @Test
    public void logoutClearsTheLoginAndReturnsToTheStart() {
        openTab();
        SettingActivity settings = next(main, SettingActivity.class, R.id.lin_setting, tab);
        // The exit row asks first; nothing is cleared until the dialog's positive button is
        // pressed.
        click(settings.findViewById(R.id.gamebox_setting_account_exit));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        click(confirm.findViewById(R.id.gamebox_dialog_positive));

        // Both the current login and the phone login must be null after logout.
        assertNull(CacheStore.getInstance().getCurrentLogin());
        assertNull(CacheStore.getInstance().getMobileLogin());
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), start.getComponent().getClassName());
        // CLEAR_TASK drops the screens under the start screen, so back cannot return to the
        // logged-in app.
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // ---- helpers ----

    private void openTab() {
        main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        // Runs the tab switch and the fragment view creation it posts.
        main.selectTab(4);
        shadowOf(Looper.getMainLooper()).idle();
        // The fourth page sits at pager position 3, and its fragment is found by the tag format
        // FragmentPagerAdapter uses: android:switcher:<pager id>:<position>.
        tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3").getView();
        // Null here means the page's fragment has not built its view.
        assertNotNull(tab);
    }

    /** Clicks the row with this id and builds the screen it starts. */
    private static <T extends Activity> T next(Activity from, Class<T> type, int rowId, View in) {
        click(in.findViewById(rowId));
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the started intent so the screen gets the same extras it would get in the
        // app.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The mailbox list once it holds n messages (its first row is the pull header). */
    private static ListView messageList(MailBoxActivity mailbox, final int n) {
        final ListView list = (ListView) mailbox.findViewById(R.id.gamebox_mail_listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Counts only the wrapped adapter, so the header is excluded; position 1 must
                // already hold a Message and not a loading row.
                return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == n
                        && list.getItemAtPosition(1) instanceof Message;
            }
        });
        return list;
    }

    private static ApiClient api() {
        // A new client on the application context for each call; nothing is shared between calls.
        return new ApiClient(GameBoxApplication.getInstance());
    }

    private static String deviceId() {
        // Needs the dev config that the reset and login leave in the cache.
        return CacheStore.getInstance().getDevConfig().tag;
    }

    private static String phoneToken() {
        // Throws NullPointerException unless the phone login from setUp is still cached, so this
        // is not usable after logout.
        return CacheStore.getInstance().getMobileLogin().link;
    }

    /** Ids of the messages the server holds for this phone, all (status 0) or with this status. */
    private static java.util.ArrayList<String> serverMessages(int status) throws Exception {
        // Reads only the first fetch, called with 1 and null; the messages field is parsed as a
        // JSON array string.
        JSONArray all = new JSONArray(api().fetchMailboxList(deviceId(), phoneToken(), 1, null).messages);
        java.util.ArrayList<String> ids = new java.util.ArrayList<String>();
        for (int i = 0; i < all.length(); i++) {
            // Status 0 returns every id; any other value keeps only entries whose status field
            // equals it, e.g. 1 keeps just the status-1 ids.
            if (status == 0 || all.getJSONObject(i).getInt("status") == status) ids.add(all.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /** The text of the app's toast (its own layout) last shown. */
    private static String toastText() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; a toast without the app's txt_single view
        // makes this throw.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.txt_single)).getText().toString();
    }

    private static TextView textView(View root, String text) {
        // Depth-first, parent before children; only an exact text match counts, and the first one
        // found wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textView(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null when no view under root shows this text.
        return null;
    }

    /** Clicks as a user does, a moment after the last click (the app ignores double taps). */
    private static void click(View v) {
        assertNotNull(v);
        // Moves the looper clock on a second so the app's double-tap guard treats this as a new
        // tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns true only when a click listener ran, so a row with no handler fails
        // here.
        assertTrue(v.performClick());
        // Runs whatever the click posted, such as starting a screen or showing a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> c) {
        // All polling goes through TestApp.waitFor.
        TestApp.waitFor(c);
    }
}
