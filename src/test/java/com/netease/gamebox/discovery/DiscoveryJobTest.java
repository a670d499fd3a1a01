package com.netease.gamebox.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.database.LocalCacheManager;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.ui.DiscussionDetailActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.discovery.DiscoveryFragment;
import com.netease.gamebox.view.VoteView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Tab 1 against the server replacement: the votes and discussions of the chosen game, voting,
 * commenting inline (the comment flies as danmaku and lands in the discussion), and the detail
 * screen's comment pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobTest {
    private MainPagerActivity main;
    private DiscoveryFragment tab;

    @Before
    public void setUp() throws Exception {
        // Glide outlives a test: a load left running when the last test's main looper was cleared
        // never completes, and the barrage's blocking avatar loads of the same image would wait on it.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        TestApp.reset();
        DownloadRecord login = TestApp.loginAccount("13800000001", "player1@mail.example");
        // The game chosen on the home tab (as ChooseGameActivity stores it): g1 has discovery items.
        CacheStore.getInstance().saveSelectedGame(login.type, "g1");
    }

    @Test
    public void theTabListsTheServersVotesAndDiscussionsPageByPage() {
        openTab();
        waitForText(main, "下一个新职业投票");
        String screen = TestApp.screenText(main);
        assertTrue(screen, screen.contains("你最想要的新玩法是什么？"));
        assertTrue(screen, screen.contains("弓手") && screen.contains("术士") && screen.contains("机关师"));
        assertEquals(5, items().getItemCount() - 2);

        tab.onLoadMore();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return items().getItemCount() - 2 == 6;
            }
        });
    }

    @Test
    public void votingShowsTheCountsWithTheUsersVoteInThem() {
        openTab();
        waitForText(main, "下一个新职业投票");
        final VoteView vote = (VoteView) find(tab.getView(), VoteView.class);
        click(((ViewGroup) vote.findViewById(R.id.voteViewsContainer)).getChildAt(0));
        waitForText(main, "你已投票给弓手");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 120 + 1 of 275 + 1 votes
        String shown = TestApp.screenText(main);
        assertTrue(shown, shown.contains("43.8%") && shown.contains("34.4%") && shown.contains("21.7%"));
    }

    @Test
    public void anInlineCommentFliesAsDanmakuAndReachesTheDiscussion() {
        openTab();
        waitForText(main, "你最想要的新玩法是什么？");
        final View item = itemView(R.id.edt);
        final DanmakuView danmaku = (DanmakuView) item.findViewById(R.id.danmaku_view);
        // the discussion's comments fly by, and are kept on the device
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // the play clock moves on while the fetch, the cache and the avatars work in the background
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return flying(danmaku, "支持加快新服开放！", 0) && flying(danmaku, "希望多出些时装", 0)
                        && LocalCacheManager.getInstance().getComments("disc1").size() == 2;
            }
        });

        ((EditText) item.findViewById(R.id.edt)).setText("希望加入钓鱼玩法");
        click(item.findViewById(R.id.txt_post));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // posted at once as the user's own (priority 1)
                return flying(danmaku, "希望加入钓鱼玩法", 1);
            }
        });
        assertEquals("", ((EditText) item.findViewById(R.id.edt)).getText().toString());

        click(item);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DiscussionDetailActivity.class.getName(), detail.getComponent().getClassName());
        DiscussionDetailActivity screen = Robolectric.buildActivity(DiscussionDetailActivity.class, detail).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // newest first: this one, then the seeded two
                return comments(list) == 3 && "希望加入钓鱼玩法".equals(((Discuss.Comment) list.getItemAtPosition(1)).content);
            }
        });
    }

    @Test
    public void theDetailScreenPagesItsComments() throws Exception {
        ApiClient api = new ApiClient(GameBoxApplication.getInstance());
        for (int i = 1; i <= 25; i++) {
            api.postComment(CacheStore.getInstance().getDevConfig().tag, CacheStore.getInstance().getCurrentLogin().url,
                    "disc3", "第" + i + "条评论");
        }
        Intent intent = new Intent(GameBoxApplication.getInstance(), DiscussionDetailActivity.class)
                .putExtra("discussion_id", "disc3").putExtra("discussion_title", "新手有什么想问的？");
        DiscussionDetailActivity screen = Robolectric.buildActivity(DiscussionDetailActivity.class, intent).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.listview);
        waitForCount(list, 20);
        waitForText(screen, "第25条评论");

        click(footer(list));
        waitForCount(list, 25);
        assertEquals("第1条评论", ((Discuss.Comment) list.getItemAtPosition(25)).content);
        // the end: the same cursor comes back and nothing more is added
        click(footer(list));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(25, comments(list));
    }

    private void openTab() {
        main = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        main.selectTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        tab = (DiscoveryFragment) f;
        assertNotNull(tab);
    }

    private android.support.v7.widget.RecyclerView.Adapter items() {
        return ((android.support.v7.widget.RecyclerView) tab.getView().findViewById(R.id.recycler)).getAdapter();
    }

    /** The list item holding a view with this id. */
    private View itemView(int id) {
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) tab.getView().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no list item with that view");
    }

    private static View find(View v, Class<?> type) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A danmaku with this text is on the view, with this priority and, for the user's own, the user's id. */
    private static boolean flying(DanmakuView view, String text, int priority) {
        for (BaseDanmaku d : ((Danmakus) view.getCurrentVisibleDanmakus()).items) {
            if (d.text.toString().contains(text) && d.priority == priority && (priority == 0 || "u1".equals(d.userHash))) return true;
        }
        return false;
    }

    private static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static int comments(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Clicks as a user does, a moment after the last click (the app ignores double taps). */
    private static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForCount(final ListView list, final int n) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments(list) == n;
            }
        });
    }

    private static void waitForText(final android.app.Activity a, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return TestApp.screenText(a).contains(text);
            }
        });
    }

    private static void waitFor(Callable<Boolean> c) {
        TestApp.waitFor(c);
    }
}
