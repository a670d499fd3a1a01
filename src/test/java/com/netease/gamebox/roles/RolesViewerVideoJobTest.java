/*
 * Checks role sharing lists, rent records, the picture viewer opened from a web page's prompt
 * bridge, and the video player under Robolectric with Conscrypt off. The list screens get a
 * game_id intent and are read through waitForRows and rows, which render each adapter row and
 * flatten its visible text into one " | "-joined string; the rows are sorted so the checks don't
 * depend on adapter order. Video tests go through preparedVideo, which sets Wi-Fi, registers media
 * info for the URL with ShadowMediaPlayer and fires the VideoView's prepared listener itself. Each
 * test starts from TestApp.reset.
 */
package com.netease.gamebox.roles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.ui.PicGestureActivity;
import com.netease.gamebox.ui.RoleRentRecordActivity;
import com.netease.gamebox.ui.RoleShareByMeActivity;
import com.netease.gamebox.ui.RoleShareDetailActivity;
import com.netease.gamebox.ui.RoleShareToMeActivity;
import com.netease.gamebox.ui.VideoActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity;
import com.netease.gamebox.util.CodecUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** Role sharing (the older home's screens), the image viewer and the video player. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RolesViewerVideoJobTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void sharesByMeListTheServersSharesAndOpenTheirDetail() {
        TestApp.loginAccount("13800000001", "player1@mail.example");
        RoleShareByMeActivity a = Robolectric.buildActivity(RoleShareByMeActivity.class, game("g1")).setup().get();
        ListView list = (ListView) a.findViewById(R.id.role_list);
        List<String> rows = waitForRows(list, 2);
        // collect adds " | " only between separate TextViews, so the double spaces lie inside one
        // view's text; the deadline is matched by .* because it depends on the current time.
        assertTrue(rows.get(0), rows.get(0).matches("晨星 \\| 星海旅人  65 \\| 借给：山河客 \\| 截止：.*"));
        assertTrue(rows.get(1), rows.get(1).matches("远航 \\| 听潮  48 \\| 借给：小鱼 \\| 截止：.*"));
        // A role the server doesn't list as shared by this account must not appear.
        assertFalse(rows.toString(), rows.toString().contains("夜行者"));

        // An adapter position, headers included, as performItemClick expects.
        int position = positionOf(list, "星海旅人  65");
        list.performItemClick(null, position, position);
        Intent detail = shadowOf(a).getNextStartedActivity();
        RoleShareDetailActivity d = Robolectric.buildActivity(RoleShareDetailActivity.class, detail).setup().get();
        assertEquals("山河客", ((TextView) d.findViewById(R.id.renter_nickname)).getText().toString());
        // The limits text ends with the trading line on a line of its own.
        assertTrue(((TextView) d.findViewById(R.id.limit)).getText().toString().endsWith("\n交易：禁止"));
    }

    @Test
    public void sharesToMeListTheServersSharesAndDeletingOneRemovesIt() {
        TestApp.loginAccount("13800000001", "player1@mail.example");
        RoleShareToMeActivity a = Robolectric.buildActivity(RoleShareToMeActivity.class, game("g1")).setup().get();
        ListView list = (ListView) a.findViewById(R.id.role_list);
        List<String> rows = waitForRows(list, 3);
        assertTrue(rows.get(0), rows.get(0).matches("听潮  远航 \\| 小鱼  33 \\| 来自：远航 \\| 截止：.*"));
        assertTrue(rows.get(1), rows.get(1).matches("山河客  70 \\| 来自：晨星 \\| 截止：.*"));
        assertTrue(rows.get(2), rows.get(2).matches("星海旅人  晨星 \\| 夜行者  55 \\| 来自：晨星 \\| 截止：.*"));

        int position = positionOf(list, "山河客  70");
        // The long press opens an alert; clicking its first item is expected to delete the share.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // waitForRows with 2 waits until the delete has taken effect in the list.
        assertFalse(waitForRows(list, 2).toString().contains("山河客"));
        // The server no longer holds it either.
        RoleShareToMeActivity again = Robolectric.buildActivity(RoleShareToMeActivity.class, game("g1")).setup().get();
        assertFalse(waitForRows((ListView) again.findViewById(R.id.role_list), 2).toString().contains("山河客"));
    }

    @Test
    public void rentRecordsGroupByOwnerAndDay() {
        TestApp.loginAccount("13800000001", "player1@mail.example");
        RoleRentRecordActivity a = Robolectric.buildActivity(RoleRentRecordActivity.class, game("g1")).setup().get();
        // One row per shared role, each grouping its renters by day.
        List<String> rows = waitForRows((ListView) a.findViewById(R.id.role_rent_list), 2);
        // Seed: 山河客 rented 星海旅人 from 30 h to 6 h ago, 夜行者 6 h ago; 小鱼 rented 听潮 72 h ago.
        assertEquals("听潮  远航 | " + day(72) + "  小鱼", rows.get(0));
        // Days run newest first, separated by a newline, with several renters on one day joined by
        // 、; 6 and 30 hours ago are 24 hours apart, so they fall on different dates.
        assertEquals("星海旅人  晨星 | " + day(6) + "  山河客、夜行者\n" + day(30) + "  山河客", rows.get(1));
    }

    @Test
    public void openImageListOpensTheViewerAtTheIndexAndSavingWritesTheFile() {
        // Built without an intent; only its web view and chrome client are needed.
        Activity page = Robolectric.buildActivity(WebLinkWithKeyActivity.class).setup().get();
        WebView web = (WebView) page.findViewById(R.id.gamebox_webview);
        String[] urls = {"https://cdn.example/gamebox/img/p1.png", "https://cdn.example/gamebox/img/p2.png",
                "https://cdn.example/gamebox/img/p3.png"};
        // The prompt carries an open_image_list action with three urls and index 1, so the viewer
        // must open on the second image; the result receiver ignores the answer.
        web.getWebChromeClient().onJsPrompt(web, "https://cdn.example/gamebox/article/a3.html",
                "{\"action\":\"open_image_list\",\"params\":{\"urls\":[\"" + urls[0] + "\",\"" + urls[1] + "\",\""
                        + urls[2] + "\"],\"index\":1}}", "", new JsPromptResult(new JsResult.ResultReceiver() {
                    @Override
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        Intent open = shadowOf(page).getNextStartedActivity();
        assertEquals(PicGestureActivity.class.getName(), open.getComponent().getClassName());

        // Mounted storage and the write permission must both be set before the viewer saves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PicGestureActivity viewer = Robolectric.buildActivity(PicGestureActivity.class, open).setup().get();
        // The title is the index plus one over the count: index 1 of 3 gives 2/3.
        assertEquals("2/3", viewer.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.gamebox_pic_views)).getCurrentItem());

        // The action_settings item saves the image currently shown.
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getLatestToast() != null
                        && "保存成功".equals(texts(ShadowToast.getLatestToast().getView()));
            }
        });
        File[] saved = new File(Environment.getExternalStorageDirectory(), "example/gamebox/示例助手相册").listFiles();
        // The image shown (the second), named by its URL's MD5.
        assertEquals(1, saved.length);
        // The file name is the hex MD5 of the second url plus .jpg, so saving the same image again
        // uses the same name.
        assertEquals(CodecUtils.toHexString(CodecUtils.md5OfString(urls[1])) + ".jpg", saved[0].getName());
        assertTrue(saved[0].length() > 0);
    }

    @Test
    public void videoPlaysTheUrlAndPausesWhenTheNetworkTurnsToMobileData() throws Exception {
        String url = "https://cdn.example/gamebox/video/g3.mp4";
        // 90000 ms is 90 s, shown as 01:30.
        VideoActivity a = preparedVideo(url, 90000);
        ShadowVideoView player = shadowOf((VideoView) a.findViewById(R.id.video));
        assertEquals(url, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        assertEquals("01:30", ((TextView) a.findViewById(R.id.txt_duration)).getText().toString());

        // Wi-Fi drops: the phone goes on over mobile data.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // The active network is already mobile when the Wi-Fi disconnect arrives, so the receiver
        // sees the phone on mobile data.
        a.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        false, NetworkInfo.State.DISCONNECTED)));
        shadowOf(Looper.getMainLooper()).idle();
        // The video must pause before the user answers the dialog.
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertTrue(texts(ask.getWindow().getDecorView()).contains(a.getString(R.string.gamebox_network_playvideo)));
    }

    /** Dragging the bar half way through a ten-minute video seeks to minute five. */
    @Test
    public void seekingALongVideoGoesToThePickedTime() throws Exception {
        VideoActivity a = preparedVideo("https://cdn.example/gamebox/video/g3.mp4", 600000);
        SeekBar bar = (SeekBar) a.findViewById(R.id.progress);
        // Progress 5000 on a 600000 ms video is expected to seek to half of it, 300000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
        assertEquals(300000, ((VideoView) a.findViewById(R.id.video)).getCurrentPosition());
    }

    /** Opens the video screen on Wi-Fi; the player reports the video prepared, durationMs long. */
    private static VideoActivity preparedVideo(String url, int durationMs) throws Exception {
        // Wi-Fi is set first so the screen starts without the mobile-data prompt.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("url", url);
        VideoActivity a = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // ShadowMediaPlayer needs media info for a data source before prepare can succeed; the
        // duration comes from here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(url);
        mp.prepare();
        // The prepared callback is fired by hand with this separate player, since nothing in the
        // test prepares the VideoView's own.
        shadowOf((VideoView) a.findViewById(R.id.video)).getOnPreparedListener().onPrepared(mp);
        return a;
    }

    private static Intent game(String id) {
        return new Intent().putExtra("game_id", id);
    }

    private static String day(int hoursAgo) {
        // The long constant keeps the multiplication in long arithmetic; the date is formatted in
        // the default time zone, as the screen is expected to show it.
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - hoursAgo * 3600000L));
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets only the active network; no broadcast is sent here.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Waits for the list to hold this many rows; returns their texts, sorted. */
    private static List<String> waitForRows(final ListView list, final int count) {
        TestApp.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls the unsorted row count; sorting happens only once the count matches.
                return rows(list).size() == count;
            }
        });
        List<String> rows = rows(list);
        // Sorted in place so tests can index rows without depending on adapter order.
        Collections.sort(rows);
        return rows;
    }

    /** The text of each list row (headers and footers left out). */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        int first = list.getHeaderViewsCount();
        // Skips header positions at the start and footer positions at the end of the wrapped
        // adapter.
        for (int i = first; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // A null convertView makes the adapter build a fresh row view each time.
            out.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return out;
    }

    private static int positionOf(ListView list, String text) {
        // Scans every adapter position, headers included, and returns the first whose text
        // contains the given text.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) return i;
        }
        throw new AssertionError(text + " not listed");
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that isn't VISIBLE is skipped along with all its children, so hidden labels never
        // reach the row text.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Empty texts are skipped, and " | " goes only between texts, never before the first.
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
