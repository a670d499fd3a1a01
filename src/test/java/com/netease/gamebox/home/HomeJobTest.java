/*
 * Runs the home tab and the screens it opens against the server run by Servers. It covers the
 * selected game's features and news, switching games, the announcement and strategy pages, article
 * comments and likes, the quiz answer search, and a forced update. Each test resets TestApp, logs
 * in one account and advances the clock, then saves the selected game in CacheStore before
 * building MainPagerActivity. Robolectric does not create activities started by a click, so the
 * test takes the started intent from the shadow and builds the next activity from it. waitForText
 * polls until the text appears and returns the whole screen text.
 */
package com.netease.gamebox.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.TestApp;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.server.Servers;
import com.netease.gamebox.ui.AnnouncementActivity;
import com.netease.gamebox.ui.AnswerActivity;
import com.netease.gamebox.ui.ArticleActivity;
import com.netease.gamebox.ui.ChooseGameActivity;
import com.netease.gamebox.ui.MainPagerActivity;
import com.netease.gamebox.ui.NewsListActivity;
import com.netease.gamebox.ui.PageActivity;
import com.netease.gamebox.ui.SearchActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Tab 0: the selected game's home, game switching, and what opens from it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class HomeJobTest {
    /**
     * The logged-in account's id, read from the type field of the record loginAccount returns; the
     * selected game is saved under this id.
     */
    private String userId;

    @Before
    public void setUp() {
        TestApp.reset();
        userId = TestApp.loginAccount("13800000001", "player1@mail.example").type;
        // Debounced clicks count from boot; a device has been up for more than a second.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @Test
    public void homeShowsSelectedGameFeaturesAndNews() {
        // g1 is the game whose home has the quiz, strategy and web-site features and the news
        // checked below.
        CacheStore.getInstance().saveSelectedGame(userId, "g1");
        MainPagerActivity home = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        String screen = waitForText(home, "答题助手");
        // Screen text joins visible texts with " | " in layout order, so this fixes the header's
        // order: game name, switch button, then the three feature icons.
        assertTrue(screen, screen.contains("星海战纪 | 切换游戏 | 答题助手 | 攻略 | 官网"));
        // The news rows lie below the first screen of the list, so they only show up after
        // scrolling.
        screen = scrollHomeToNews(home);
        assertTrue(screen, screen.contains("6月停服维护公告"));
        assertTrue(screen, screen.contains("每日热点"));
        assertTrue(screen, screen.contains("本周排行榜出炉"));

        home.findViewById(R.id.lin_more).performClick();   // the daily news of every day
        // The clicked view starts NewsListActivity, which is built from the recorded intent so
        // that its list can be read.
        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        screen = waitForText(news, "剑客职业平衡调整说明");
        assertTrue(screen, screen.contains("新副本“星渊”今日开放 | 本周排行榜出炉 | "));
        // The adapter count includes the pull header and the footer, so subtracting 2 leaves the
        // day rows.
        assertEquals(3, ((ListView) news.findViewById(R.id.list)).getAdapter().getCount() - 2);   // 3 days between pull header and footer
    }

    @Test
    public void choosingAnotherGameChangesTheHome() {
        CacheStore.getInstance().saveSelectedGame(userId, "g1");
        MainPagerActivity home = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        waitForText(home, "答题助手");

        home.findViewById(R.id.lin_changegame).performClick();
        // The chooser is started for result, so the test must later hand its result back with
        // receiveResult.
        Intent choose = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ChooseGameActivity.class.getName(), choose.getComponent().getClassName());
        ChooseGameActivity chooser = Robolectric.buildActivity(ChooseGameActivity.class, choose).setup().get();
        waitForText(chooser, "云上茶馆");
        ListView games = (ListView) chooser.findViewById(R.id.list);
        int tea = -1;
        // The row is found by game name; tea stays -1 if the game is missing, and the next
        // assertion catches that.
        for (int i = 0; i < games.getAdapter().getCount(); i++) {
            if (((Game) games.getAdapter().getItem(i)).name.equals("云上茶馆")) tea = i;
        }
        assertTrue(tea >= 0);
        shadowOf(games).performItemClick(tea);
        assertTrue(chooser.isFinishing());
        // Without this hand-back the home activity never receives the chooser's result and keeps
        // showing g1.
        shadowOf(home).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The home must reload for the new game: its own news text appears, and g1's quiz feature
        // and news are gone.
        String screen = waitForText(home, "茶馆开张");
        assertTrue(screen, screen.contains("云上茶馆 | 切换游戏"));
        assertFalse(screen, screen.contains("答题助手"));
        assertFalse(screen, screen.contains("6月停服维护公告"));
        assertFalse(screen, screen.contains("本周排行榜出炉"));
    }

    @Test
    public void announcementAndArticleOpenTheirPages() {
        CacheStore.getInstance().saveSelectedGame(userId, "g1");
        MainPagerActivity home = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        waitForText(home, "6月停服维护公告");

        home.findViewById(R.id.lin_announce).performClick();
        AnnouncementActivity notices = Robolectric.buildActivity(AnnouncementActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        String screen = waitForText(notices, "版本更新说明");
        assertTrue(screen, screen.contains("防诈骗提醒"));
        ListView list = (ListView) notices.findViewById(R.id.list);
        // Item 2 is the second announcement, whose page is an2 below.
        shadowOf(list).performItemClick(2);   // row 0 is the list's pull header
        PageActivity page = Robolectric.buildActivity(PageActivity.class, shadowOf(notices).getNextStartedActivity()).setup().get();
        assertEquals("公告", String.valueOf(page.getSupportActionBar().getTitle()));
        // The page appends more parameters after the id, so only the prefix up to the "&" is
        // fixed.
        assertTrue(loadedUrl(page), loadedUrl(page).startsWith("https://cdn.example/gamebox/article/an2.html?id=an2&"));

        final LinearLayout icons = (LinearLayout) home.findViewById(R.id.lin_icon_feature);
        icons.getChildAt(2).performClick();   // 官网, a web feature
        final WebLinkWithKeyActivity site = Robolectric.buildActivity(WebLinkWithKeyActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The site page loads asynchronously, so this polls until the WebView's last URL is the
        // site address with the user's id appended.
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                WebView web = (WebView) site.findViewById(R.id.gamebox_webview);
                return "https://help.example/game/g1/site.html?uid=u1".equals(shadowOf(web).getLastLoadedUrl());
            }
        });
        // The JS bridge, which carries the device id, goes only to pages of the site's own host.
        WebView web = (WebView) site.findViewById(R.id.gamebox_webview);
        // A page finishing on another host must not cause a new load, so the last URL stays the
        // site address; a page on the site's own host gets a javascript: URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://elsewhere.example/page.html");
        assertEquals("https://help.example/game/g1/site.html?uid=u1", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://help.example/game/g1/news.html");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:"));

        // Moves the clock past the click debounce so the next icon tap is not ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        icons.getChildAt(1).performClick();   // 攻略
        ArticleActivity articles = Robolectric.buildActivity(ArticleActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        screen = waitForText(articles, "新手七日成长路线");
        assertTrue(screen, screen.contains("星渊副本全流程攻略 | 剑客入门指南"));
        shadowOf((ListView) articles.findViewById(R.id.list)).performItemClick(1);
        page = Robolectric.buildActivity(PageActivity.class, shadowOf(articles).getNextStartedActivity()).setup().get();
        assertEquals("攻略", String.valueOf(page.getSupportActionBar().getTitle()));
        assertTrue(loadedUrl(page), loadedUrl(page).startsWith("https://cdn.example/gamebox/article/a3.html?id=a3&"));
        // The article's comment text is awaited only after the page is told that its article
        // finished loading.
        pageFinished(page);
        screen = waitForText(page, "第三阶段要先打左边的柱子。");
        assertTrue(screen, screen.contains("攻略很详细，收藏了"));
    }

    @Test
    public void postedCommentIsListedAndLikesAreCounted() {
        PageActivity page = openArticlePage();
        waitForText(page, "第三阶段要先打左边的柱子。");
        // The header like count starts at the server's 12, and the header like below must raise it
        // to 13.
        assertEquals("12", text(page, R.id.page_header_like_count));

        final EditText message = (EditText) page.findViewById(R.id.page_edit_message);
        message.setText("打完星渊来留个言");
        // The cursor is moved to the end so that the emoticon is inserted after the typed text.
        message.setSelection(message.length());
        page.findViewById(R.id.page_rel_message).performClick();   // the emoticon panel
        // Gives the emoticon panel time to open before its grid is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GridView emoticons = (GridView) firstOf(page.findViewById(R.id.page_emotion), GridView.class);
        shadowOf(emoticons).performItemClick(0);
        // The emoticon enters the field as a bracketed code appended to the text.
        assertEquals("打完星渊来留个言[开心]", message.getText().toString());
        View post = page.findViewById(R.id.page_txt_post);
        assertTrue(post.isEnabled());
        post.performClick();
        // Once posted, the bracketed code is shown as an emoji character after a name and a time,
        // and the field is emptied.
        waitForText(page, "星海旅人 | 刚刚 | 打完星渊来留个言\uD83D\uDE04");
        assertEquals("", message.getText().toString());
        final TextView mine = commentView(page, "打完星渊来留个言\uD83D\uDE04");
        // The image span can be applied after the text is set, so this polls until exactly one
        // ImageSpan covers the comment.
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {   // the emoticon is drawn as an image
                return mine.getText() instanceof Spanned
                        && ((Spanned) mine.getText()).getSpans(0, mine.length(), ImageSpan.class).length == 1;
            }
        });

        page.findViewById(R.id.page_header_like).performClick();
        // Liking adds one to the 12, while the dislike count of 1 comes from the server.
        waitForText(page, "赞 | 13 | 踩 | 1");
        assertTrue(page.findViewById(R.id.page_header_like).isSelected());

        // the seeded comment "攻略很详细，收藏了" has one like
        ((View) commentView(page, "攻略很详细，收藏了").getParent()).findViewById(R.id.like).performClick();
        // The comment's one seeded like plus this user's gives 2.
        waitForText(page, "赞 | 2 | 小刀");

        // Kept by the server: a fresh visit shows the comment, the counts and this user's likes.
        page = openArticlePage();
        String screen = waitForText(page, "打完星渊来留个言");
        assertTrue(screen, screen.contains("赞 | 13 | 踩 | 1"));
        assertTrue(screen, screen.contains("赞 | 2 | 小刀"));
        assertTrue(page.findViewById(R.id.page_header_like).isSelected());
    }

    @Test
    public void quizSearchFindsStoredAnswersByKeyword() {
        CacheStore.getInstance().saveSelectedGame(userId, "g1");
        MainPagerActivity home = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        waitForText(home, "答题助手");
        ((LinearLayout) home.findViewById(R.id.lin_icon_feature)).getChildAt(0).performClick();
        AnswerActivity quiz = Robolectric.buildActivity(AnswerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        String screen = waitForText(quiz, "每日活跃奖励几点刷新？");
        assertTrue(screen, screen.contains("答案： 晨星港口的传送阵。"));
        // Polls until a quiz time is stored for g1; getQuizTime returns -1 until then.
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {   // kept in gamebox.db for the offline search
                return CacheStore.getInstance().getQuizTime("g1") != -1;
            }
        });

        ((ListView) quiz.findViewById(R.id.list)).getChildAt(1).performClick();   // the search bar, under the pull header
        final SearchActivity search = Robolectric.buildActivity(SearchActivity.class, shadowOf(quiz).getNextStartedActivity()).setup().get();
        EditText keyword = (EditText) search.findViewById(R.id.edt_search);
        // A matching keyword lists only the question that contains it, with its answer.
        keyword.setText("主属性");
        screen = waitForText(search, "答案： 敏捷。");
        assertTrue(screen, screen.contains("题目： 剑客的主属性是什么？"));
        assertFalse(screen, screen.contains("星渊副本在哪里进入"));

        // A keyword with no stored match shows the empty view and no question rows.
        keyword.setText("坐骑");
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return search.findViewById(R.id.lin_empty).getVisibility() == View.VISIBLE;
            }
        });
        assertFalse(TestApp.screenText(search).contains("题目："));
    }

    @Test
    public void versionNoLongerValidForcesTheUpdate() {
        Servers.releaseClientVersion(201, 201);   // this build (200) is no longer valid
        final MainPagerActivity home = Robolectric.buildActivity(MainPagerActivity.class).setup().get();
        final Dialog[] update = new Dialog[1];
        // The dialog is found among all shown dialogs by its message text, and the search polls
        // because the version check completes after setup.
        TestApp.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    TextView message = (TextView) d.findViewById(R.id.gamebox_dialog_message);
                    if (d.isShowing() && message != null && message.getText().toString().equals("发现新版本，建议立即更新")) update[0] = d;
                }
                return update[0] != null;
            }
        });
        // Neither back nor an outside tap may dismiss it, and its exit button must finish the home
        // activity.
        assertFalse(shadowOf(update[0]).isCancelable());
        TextView exit = (TextView) update[0].findViewById(R.id.gamebox_dialog_negative);
        assertEquals("退出", exit.getText().toString());
        assertEquals("现在更新", ((TextView) update[0].findViewById(R.id.gamebox_dialog_positive)).getText().toString());
        exit.performClick();
        assertTrue(home.isFinishing());
    }

    /** The strategy article a3 as the article list opens it, loaded. */
    static PageActivity openArticlePage() {
        // discuss_id art-a3 ties the comments to article a3, and TYPE is passed as the enum
        // constant's name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class)
                .putExtra("game_id", "g1").putExtra("discuss_id", "art-a3")
                .putExtra("url", "https://cdn.example/gamebox/article/a3.html?id=a3")
                .putExtra("thumbs", "https://cdn.example/gamebox/img/a3.png")
                .putExtra("title", "星渊副本全流程攻略").putExtra("TYPE", PageActivity.PageType.article_strategy.toString());
        PageActivity page = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        pageFinished(page);
        return page;
    }

    static TextView commentView(PageActivity page, String content) {
        ListView comments = (ListView) page.findViewById(R.id.page_listview);
        // Only rows that are currently laid out are searched, so a comment scrolled out of view is
        // not found.
        for (int i = 0; i < comments.getChildCount(); i++) {
            TextView text = (TextView) comments.getChildAt(i).findViewById(R.id.comment);
            if (text != null && text.getText().toString().equals(content)) return text;
        }
        // The failure message carries the whole screen text, to show what was there instead.
        throw new AssertionError("no comment \"" + content + "\" in: " + TestApp.screenText(page));
    }

    static View firstOf(View root, Class<?> type) {
        // Depth first in child order, returning root itself when it matches; unlike findTexts in
        // the game center test, it ignores visibility.
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String text(Activity a, int id) {
        // String.valueOf turns null text into "null" instead of throwing.
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    static String loadedUrl(PageActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.page_header_webview)).getLastLoadedUrl();
    }

    /** Robolectric's WebView loads nothing: tell the page's client that the article finished loading. */
    static void pageFinished(PageActivity page) {
        WebView web = (WebView) page.findViewById(R.id.page_header_webview);
        // Passes the URL the page itself last loaded, so the client sees its own article finish.
        shadowOf(web).getWebViewClient().onPageFinished(web, loadedUrl(page));
    }

    /** The news rows sit below the headers: scroll the home list to its end, as a user would. */
    static String scrollHomeToNews(MainPagerActivity home) {
        ListView list = (ListView) home.findViewById(R.id.list_module);
        // Selecting the last adapter position scrolls the list there, and idling lets it lay out
        // those rows.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return TestApp.screenText(home);
    }

    static String waitForText(final Activity a, final String text) {
        try {
            TestApp.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return TestApp.screenText(a).contains(text);
                }
            });
        } catch (AssertionError e) {
            // A timeout is rethrown with the current screen text and keeps the original error as
            // its cause.
            throw new AssertionError("no \"" + text + "\" in: " + TestApp.screenText(a), e);
        }
        // The returned text is read again after the wait succeeds, so it includes the text that
        // was awaited.
        return TestApp.screenText(a);
    }
}
