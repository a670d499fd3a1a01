/*
 * Exercises the game center against the server run by Servers. It covers the category list it
 * fetches, the fallback list shown when the server is stopped, the list kept on disk after one
 * fetch, the detail screen with its screenshots, and the download button's network check. Each
 * test starts from TestApp.reset and a simulated fresh process, so one test's fetch cannot serve
 * the next. Screens are compared as text: findTexts walks visible views depth first and pageTexts
 * joins each pager page's texts with " | ", so the assertions depend on layout order.
 */
package com.netease.gamebox.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.server.Servers;
import com.netease.gamebox.ui.GameCenterActivity;
import com.netease.gamebox.ui.GameDetailActivity;
import com.netease.ps.gamecenter.GameCenterRepository;
import com.netease.ps.gamecenter.GameScreenshotActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The game center from the "me" tab: list by category, asset fallback, details, download. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GameCenterJobTest {

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        // GameCenterRepository keeps its last fetch time and disk cache in static fields, and
        // these are not reset with the application, so they are cleared before every test.
        freshProcess();
        // Throttled clicks count from boot; a device has been up for more than a second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @Test
    public void listShowsServerAppsByCategory() {
        final GameCenterActivity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        waitForText(a, "云上茶馆");
        String screen = TestApp.screenText(a);
        // The screen text joins the three category tab titles in order, one per pager page checked
        // below.
        assertTrue(screen, screen.contains("休闲经营 | 冒险 | 工具"));
        // The bundled example titles appear only in the fallback case tested below, not when the
        // server answers.
        assertFalse(screen, screen.contains("示例游戏一"));
        List<String> pages = pageTexts(a);
        assertEquals(3, pages.size());
        assertTrue(pages.contains("云上茶馆 | 经营你的云端茶馆 | 下载"));
        assertTrue(pages.contains("山河旅人 | 一人一马走山河 | 下载"));
        assertTrue(pages.contains("星海助手 | 查装备、算属性 | 下载"));
    }

    @Test
    public void serverDownShowsTheAssetList() {
        // The server is stopped inside try so that finally restarts it even if an assertion fails,
        // keeping it reachable for later tests.
        Servers.stop();
        try {
            final GameCenterActivity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
            waitForText(a, "示例游戏一");
            String screen = TestApp.screenText(a);
            assertTrue(screen, screen.contains("已安装 | 游戏 | 工具"));
            List<String> pages = pageTexts(a);
            // The fallback list has its own categories, and its first page holds two apps, whose
            // texts run on in layout order.
            assertTrue(pages.toString(), pages.contains("示例游戏一 | 角色扮演，组队冒险 | 下载 | 示例游戏二 | 休闲益智，随时来一局 | 下载"));
            assertTrue(pages.toString(), pages.contains("示例工具 | 游戏好帮手 | 下载"));
        } finally {
            Servers.start();
        }
    }

    @Test
    public void serverDownAfterAFetchShowsTheCachedList() throws Exception {
        // The first activity fetches once from the live server, which fills the disk cache;
        // freshProcess then drops the in-memory state, so the second activity has only that cache
        // to read.
        waitForText(Robolectric.buildActivity(GameCenterActivity.class).setup().get(), "云上茶馆");
        Servers.stop();
        try {
            freshProcess();
            GameCenterActivity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
            // There is no wait here, because the cached list is expected on screen as soon as
            // setup returns.
            String screen = TestApp.screenText(a);
            assertTrue(screen, screen.contains("休闲经营 | 冒险 | 工具"));
            assertTrue(pageTexts(a).contains("云上茶馆 | 经营你的云端茶馆 | 下载"));
        } finally {
            Servers.start();
        }
    }

    @Test
    public void detailShowsDescriptionAndScreenshots() {
        GameDetailActivity d = openDetail("云上茶馆");
        assertEquals("招待八方来客，调出独门好茶。",
                ((TextView) d.findViewById(R.id.ntes_ps_gamecenter__app_description)).getText().toString());
        LinearLayout shots = (LinearLayout) d.findViewById(R.id.ntes_ps_gamecenter__screenshot_portrait);
        List<View> images = new ArrayList<View>();
        // Children of the portrait strip that have no screenshot view are skipped, so only images
        // are counted.
        for (int i = 0; i < shots.getChildCount(); i++) {
            View image = shots.getChildAt(i).findViewById(R.id.ntes_ps_gamecenter__app_screenshot);
            if (image != null) images.add(image);
        }
        assertEquals(2, images.size());

        // Tapping the second image must start the viewer with index 1, and the viewer's pager must
        // hold both images and open on that one.
        images.get(1).performClick();
        Intent shot = shadowOf(d).getNextStartedActivity();
        assertEquals(GameScreenshotActivity.class.getName(), shot.getComponent().getClassName());
        assertEquals(1, shot.getIntExtra("screenshot_index", -1));
        GameScreenshotActivity viewer = Robolectric.buildActivity(GameScreenshotActivity.class, shot).setup().get();
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.ntes_ps_gamecenter__screenshot_landscape);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void downloadAsksFirstOnMobileDataThenOpensTheDownloadUrl() {
        GameDetailActivity d = openDetail("云上茶馆");
        // On mobile data the first tap only shows a confirm dialog; the URL opens after the
        // positive button, and the looper is idled so a posted start can run.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        View download = d.findViewById(R.id.ntes_ps_gamecenter__app_download);
        download.performClick();
        assertNull(shadowOf(d).getNextStartedActivity());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getDataString(), open.getDataString().startsWith("https://cdn.example/gamebox/apk/cloudtea.html?udid="));

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The two-second advance keeps this second tap outside the click throttle; on Wi-Fi the
        // URL opens without a dialog.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        download.performClick();
        open = shadowOf(d).getNextStartedActivity();
        assertNotNull(open);
        assertTrue(open.getDataString(), open.getDataString().startsWith("https://cdn.example/gamebox/apk/cloudtea.html?udid="));
    }

    /** Opens the game center, waits for the server's list and taps the row of this app. */
    private GameDetailActivity openDetail(String title) {
        GameCenterActivity a = Robolectric.buildActivity(GameCenterActivity.class).setup().get();
        waitForText(a, title);
        View row = null;
        // Of the TextViews showing the title, only the one with the app-name id marks the row,
        // whose grandparent is the clickable row. If none matches, row stays null and the next
        // line throws NullPointerException.
        for (TextView name : findTexts(a.getWindow().getDecorView(), title)) {
            if (name.getId() == R.id.ntes_ps_gamecenter__app_name) row = (View) name.getParent().getParent();
        }
        assertEquals(R.id.content, row.getId());
        row.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(GameDetailActivity.class.getName(), detail.getComponent().getClassName());
        return Robolectric.buildActivity(GameDetailActivity.class, detail).setup().get();
    }

    /** A new process: no list fetched yet, and the disk cache opened anew from this test's files. */
    private static void freshProcess() throws Exception {
        // Sets the state a new process would start with: no last fetch time and no opened disk
        // cache.
        GameCenterRepository.lastFetchTime = null;
        Field cache = GameCenterRepository.class.getDeclaredField("diskCache");
        cache.setAccessible(true);
        // The target is null because diskCache is static; setAccessible is needed because the
        // field is not public.
        cache.set(null, null);
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the given type the active, connected network, which decides whether the download
        // tap asks first.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static void waitForText(final Activity a, final String text) {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestApp.screenText(a).contains(text);
            }
        });
    }

    /** The text of each page of the category pager. */
    private static List<String> pageTexts(Activity a) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.games_pager);
        List<String> pages = new ArrayList<String>();
        // Reads the pages the pager currently holds as children, in child order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            for (TextView t : findTexts(pager.getChildAt(i), null)) {
                // The separator goes before every text except the first, giving "a | b | c".
                sb.append(sb.length() > 0 ? " | " : "").append(t.getText());
            }
            pages.add(sb.toString());
        }
        return pages;
    }

    /** Visible TextViews under v in layout order, all of them or those showing text. */
    private static List<TextView> findTexts(View v, String text) {
        List<TextView> out = new ArrayList<TextView>();
        // A view that is not VISIBLE ends the walk for its whole subtree, so texts under hidden
        // parents are never collected.
        if (v.getVisibility() != View.VISIBLE) return out;
        // A null text collects every TextView; otherwise only views whose full text equals it are
        // kept.
        if (v instanceof TextView && (text == null || text.equals(((TextView) v).getText().toString()))) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(findTexts(((ViewGroup) v).getChildAt(i), text));
        }
        return out;
    }
}
