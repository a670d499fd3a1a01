/*
 * Checks the third tab and the screens it opens, with each test starting from a reset app and a
 * logged-in account. Content arrives asynchronously, so every test waits through TestApp.waitFor,
 * polling either on-screen text or a list count. The helpers count list rows without headers and
 * footers, find a grid cell by its label by walking the view tree, and click after a one-second
 * idle so the app's double-tap filter does not drop the click. The h3000dp qualifier gives a very
 * tall screen, so lists and grids can lay out their items as child views, which the helpers
 * search.
 */
package com.netease.gamebox.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.ui.ConsumeRecordsActivity;
import com.netease.gamebox.ui.EcardBalanceActivity;
import com.netease.gamebox.ui.EcardConsumeHistoryActivity;
import com.netease.gamebox.ui.LoginHistoryActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.SecurityCheckActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity;
import com.netease.gamebox.ui.discovery.FeatureFragment;
import com.netease.gamebox.view.LoadMoreFooterView;
import com.netease.gamebox.view.PullRefreshHeaderView;
import com.netease.gamebox.view.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Tab 3 against the server replacement: the feature grid, the safety check, the consume records,
 * the login records with a revoke, and the e-card balance and history.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h3000dp")
public class SecurityTabJobTest {

    @Before
    public void setUp() {
        TestApp.reset();
        TestApp.loginAccount("13800000001", "player1@mail.example");
    }

    @Test
    public void theGridShowsTheServersFeaturesAndOpensThemByKey() {
        MainPagerActivity main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        // Selecting the tab and idling lets the pager create its fragment; FragmentPagerAdapter
        // tags fragments "android:switcher:<pager id>:<position>", which is how the fragment at
        // position 2 is looked up.
        main.selectTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":2");
        assertTrue(tab instanceof FeatureFragment);
        // The grid comes from the server, so the test waits for one of its labels before reading
        // the rest of the screen.
        waitForText(main, "点卡余额");
        String screen = TestApp.screenText(main);
        assertTrue(screen, screen.contains("安全检测") && screen.contains("帐号安全") && screen.contains("消费查询"));
        assertTrue(screen, screen.contains("登录记录") && screen.contains("游戏消费") && screen.contains("点卡消费"));

        // Each grid click must start the matching screen; getNextStartedActivity consumes the
        // intent, so each assertion sees only the intent from the click just before it.
        clickGridItem(tab.getView(), "点卡余额");
        assertEquals(EcardBalanceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        clickGridItem(tab.getView(), "登录记录");
        assertEquals(LoginHistoryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The safety check is opened from the img_login image, not from a grid cell.
        click(tab.getView().findViewById(R.id.img_login));
        assertEquals(SecurityCheckActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // a web feature opens the page the server links to its key
        clickGridItem(tab.getView(), "帐号申诉");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebLinkWithKeyActivity.class.getName(), web.getComponent().getClassName());
        WebLinkWithKeyActivity page = Robolectric.buildActivity(WebLinkWithKeyActivity.class, web).setup().get();
        final WebView view = (WebView) page.findViewById(R.id.gamebox_webview);
        // The page loads its address asynchronously, so the test polls the WebView's last loaded
        // URL until it is the appeal page with a uid parameter.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(shadowOf(view).getLastLoadedUrl()).startsWith("https://help.example/security/appeal.html?uid=");
            }
        });
    }

    @Test
    public void theSafetyCheckShowsItsScoreAndItems() {
        SecurityCheckActivity check = Robolectric.buildActivity(SecurityCheckActivity.class).setup().get();
        final TextView summary = (TextView) check.findViewById(R.id.txt_summary);
        final ListView items = (ListView) check.findViewById(R.id.list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll also advances the main looper by 500 ms, so work the screen posts with
                // a delay gets to run too.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return items.getAdapter() != null && items.getAdapter().getCount() > 0;
            }
        });
        // 100 - 2 x 10 for the seeded logins on another device - 10 for the missing password protection
        assertEquals("70", ((TextView) check.findViewById(R.id.txt_level)).getText().toString());
        assertEquals("您的帐号存在安全隐患，建议尽快处理", summary.getText().toString());
        List<String> names = new ArrayList<String>();
        // Collects the item names in adapter order, so the assertion checks the order of the items
        // as well as their names.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            names.add(((ApiClient.SafetyItem) items.getAdapter().getItem(i)).name);
        }
        assertEquals("[手机绑定, 登录记录, 密码保护]", names.toString());
        // the login-records item opens its screen
        click(items.getAdapter().getView(1, null, items));
        assertEquals(LoginHistoryActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
    }

    /** With no app config cached the screen still opens, and the list can be pulled again. */
    @Test
    public void consumeRecordsOpenWithoutConfigAndPullAgain() {
        CacheStore.getInstance().clearAppConfig();
        ConsumeRecordsActivity screen = Robolectric.buildActivity(ConsumeRecordsActivity.class).setup().get();
        final XListView list = (XListView) screen.findViewById(R.id.gamebox_consume_listview);
        // The first load shows the newest page; a pull then fetches the next, older page, which
        // shows when a record found only on that page appears.
        waitForText(screen, "星辰礼包");
        list.startRefresh();
        waitForText(screen, "典藏礼盒");
        // The header is reached from its refresh_view child two parents up, which ties the test to
        // that layout nesting.
        final PullRefreshHeaderView header = (PullRefreshHeaderView) list.findViewById(R.id.refresh_view).getParent().getParent();
        // A pull after the second page has loaded puts the header into the refreshing state at
        // once; the wait then shows that the refresh still ends and returns the header to normal.
        list.startRefresh();
        assertEquals(PullRefreshHeaderView.STATE_REFRESHING, header.getState());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return header.getState() == PullRefreshHeaderView.STATE_NORMAL;
            }
        });
    }

    @Test
    public void consumeRecordsListTheMonthsRecordsAndPageOn() {
        ConsumeRecordsActivity screen = Robolectric.buildActivity(ConsumeRecordsActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.gamebox_consume_listview);
        waitForText(screen, "星辰礼包");
        // the newest 10 of the 12 records in the last 11 months
        assertEquals(10, records(list));
        // The first page shows the newest records and the one-year note; 典藏礼盒 being absent shows
        // the older record is not loaded yet.
        String first = TestApp.screenText(screen);
        assertTrue(first, first.contains("月卡") && first.contains("数量60") && first.contains("仅显示近一年内的消费记录"));
        assertTrue(first, !first.contains("典藏礼盒"));

        // the pull asks for the records up to the page's last_record_date
        ((XListView) list).startRefresh();
        waitForText(screen, "典藏礼盒");
        // After the pull, the list holds only the remaining 2 of the 12 records, and 星辰礼包 being
        // gone shows the new page replaced the first rather than being added to it.
        assertEquals(2, records(list));
        String next = TestApp.screenText(screen);
        assertTrue(next, next.contains("时装") && !next.contains("星辰礼包"));
    }

    @Test
    public void loginRecordsListThisTestsLoginsAndRevokingOneMarksItAbnormal() throws Exception {
        LoginHistoryActivity screen = Robolectric.buildActivity(LoginHistoryActivity.class).setup().get();
        final XListView list = (XListView) screen.findViewById(R.id.gamebox_history_listview);
        // The device name comes from this test's own login, so waiting for it waits for this
        // session's row.
        waitForText(screen, "robolectric");
        String shown = TestApp.screenText(screen);
        // this test's login (just now, this device) above the seeded ones
        assertTrue(shown, shown.contains("刚刚") && shown.contains("Pixel 6") && shown.contains("广东广州"));
        // the phone login is another account's; this account's sign-in and session check, then the 3 seeded
        assertEquals(5, records(list));
        // The item at getHeaderViewsCount is the first record row after the pull header; its flag
        // is 0 before the revoke and is expected to be 1 after it.
        ApiClient.LoginRecord mine = (ApiClient.LoginRecord) list.getAdapter().getItem(list.getHeaderViewsCount());
        assertEquals("robolectric", mine.deviceName);
        assertEquals(0, mine.flag);

        // Builds that row's view from the adapter and taps its question mark, which opens a
        // PopupWindow naming the device.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        click(row.findViewById(R.id.question));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(((TextView) popup.getContentView().findViewById(R.id.txt_tip)).getText().toString().contains("robolectric"));
        // Confirming in the popup sends the revoke; the record's id is kept so the server can be
        // asked about it afterwards.
        click(popup.getContentView().findViewById(R.id.txt_confirm));
        final String id = mine.loginId;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the adapter's current item, not the old object, so a reloaded list is
                // picked up too.
                return ((ApiClient.LoginRecord) list.getAdapter().getItem(list.getHeaderViewsCount())).flag == 1;
            }
        });
        // A freshly built row shows the abnormal label and hides the question mark, so that record
        // no longer offers the revoke.
        row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_login_abnormal).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.question).getVisibility());
        // the server keeps the flag
        ApiClient.LoginRecordPage page = new ApiClient(GameBoxApplication.getInstance()).getLoginRecords(
                CacheStore.getInstance().getDevConfig().tag, CacheStore.getInstance().getCurrentLogin().url, id, "");
        assertEquals(1, page.records.get(0).flag);
    }

    @Test
    public void theEcardBalanceShowsThePointsByTypeAndTheHistoryPages() {
        EcardBalanceActivity balance = Robolectric.buildActivity(EcardBalanceActivity.class).setup().get();
        waitForText(balance, "1200点");
        String shown = TestApp.screenText(balance);
        // Each point type is shown as a "label | value" line, and each game's points as "value |
        // game".
        assertTrue(shown, shown.contains("通用点数 | 1200点") && shown.contains("寄售点数 | 300点") && shown.contains("专用点数"));
        assertTrue(shown, shown.contains("500点 | 星海战纪"));

        // The controller is kept so the history screen can be stopped and restarted later.
        ActivityController<EcardConsumeHistoryActivity> controller = Robolectric.buildActivity(EcardConsumeHistoryActivity.class).setup();
        EcardConsumeHistoryActivity history = controller.get();
        final ListView list = (ListView) history.findViewById(R.id.gamebox_ecard_listview);
        waitForText(history, "仅显示近一年内的点卡记录");
        assertEquals(10, records(list));
        String page = TestApp.screenText(history);
        assertTrue(page, page.contains("星海战纪通用点数") && page.contains("-100点") && page.contains("充值"));
        // Taps the footer view built from the adapter, which loads the next page and adds it to
        // the list, so the count goes from 10 to 12.
        click(loadMoreFooter(list));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return records(list) == 12;
            }
        });
        // back from another screen, both pages are still there
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12, records(list));
    }

    // ---- helpers ----

    private static int records(ListView list) {
        // With header or footer views the adapter counts them too, so they are subtracted; for
        // example, 12 items with one header and one footer are 10 records.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The list's "load more" footer, which a user taps for the next page. */
    private static View loadMoreFooter(ListView list) {
        // Searches from the end, where footers sit, building each view fresh from the adapter, and
        // fails the test if none is a LoadMoreFooterView.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            View v = list.getAdapter().getView(i, null, list);
            if (v instanceof LoadMoreFooterView) return v;
        }
        throw new AssertionError("no load-more footer");
    }

    /** Clicks the grid cell showing this name, as a user taps it. */
    private static void clickGridItem(View root, String name) {
        // Several grids may carry the grid id, so the grid holding the label is found first.
        AdapterView<?> grid = findGridWith(root, name);
        assertNotNull("no grid cell " + name, grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            // Matches the label exactly among the grid's laid-out children; if no child matches,
            // the method returns without clicking and the caller's intent check fails.
            if (name.equals(((TextView) cell.findViewById(R.id.txt)).getText().toString())) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // performItemClick returns true only when an item click listener ran, so this also
                // checks that the grid has one.
                assertTrue(grid.performItemClick(cell, i, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }

    private static AdapterView<?> findGridWith(View v, String name) {
        // A view matches only if it is an AdapterView with the grid id and one of its children's
        // txt labels equals the name; otherwise the search goes depth first through the children
        // and returns the first match, or null.
        if (v instanceof AdapterView && v.getId() == R.id.grid) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = (TextView) ((ViewGroup) v).getChildAt(i).findViewById(R.id.txt);
                if (t != null && name.equals(t.getText().toString())) return (AdapterView<?>) v;
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                AdapterView<?> found = findGridWith(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks as a user does, a moment after the last click (the app ignores double taps). */
    private static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(v.performClick());
        // Idles afterwards, so work the click posts runs before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForText(final Activity a, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestApp.screenText(a).contains(text);
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) {
        // Every poll in this class goes through this one call to TestApp.waitFor.
        TestApp.waitFor(condition);
    }
}
