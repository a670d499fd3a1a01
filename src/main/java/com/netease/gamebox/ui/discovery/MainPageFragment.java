/*
 * Builds the home screen for the chosen game: a header with banner, avatar and game name, then a
 * row of icon features, a row of picture features, a rotating announcement strip, and a list of
 * hot news groups. On creation it draws whatever is cached, then chains background loads. App
 * config comes first and may prompt for a client update, then the recommended-game order, then
 * live hotspot data for the current game. The hotspot JSON is saved per game and re-parsed by the
 * same show methods, so cached and live data reach the views by one path. The fields currentUser,
 * currentGame, gameListCache, firstLoad and loadingMore are shared by these callbacks and by the
 * click handlers.
 */
package com.netease.gamebox.ui.discovery;

import rx.Observable;
import rx.Observable.OnSubscribe;
import rx.Subscriber;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.RxTransformers.SimpleSubscriber;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ApiClient.ApiException;
import com.netease.gamebox.api.ApiClient.AppData;
import com.netease.gamebox.api.ApiClient.TextTriple;
import com.netease.gamebox.api.CacheModels.CacheEntry;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Announcements;
import com.netease.gamebox.db.data.ClientVersionData;
import com.netease.gamebox.db.data.DailyNews;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.HotNews;
import com.netease.gamebox.db.data.Hotspot.IconFeature;
import com.netease.gamebox.db.data.Hotspot.PicFeature;
import com.netease.gamebox.db.data.RecommendedGame;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.ui.AnnouncementActivity;
import com.netease.gamebox.ui.AnswerActivity;
import com.netease.gamebox.ui.ArticleActivity;
import com.netease.gamebox.ui.ChooseGameActivity;
import com.netease.gamebox.ui.LauncherAfterActivity;
import com.netease.gamebox.ui.NewsListActivity;
import com.netease.gamebox.ui.PageActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity;
import com.netease.gamebox.ui.WebLinkWithKeyActivity.LinkType;
import com.netease.gamebox.ui.WebLinksActivity;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.DialogHelper.Callback;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.util.ViewUtils.DebouncedClickListener;
import com.netease.gamebox.view.ListViewForScrollView;
import com.netease.gamebox.view.XListView;
import com.netease.gamebox.view.XListView.OnXListViewListener;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener for the two header buttons, and OnXListViewListener so that
 * pull-to-refresh on the list reloads the hotspot data.
 */
public class MainPageFragment extends RxFragment implements OnClickListener, OnXListViewListener {

    /**
     * Pull-to-refresh list whose two header views hold the game header and the hotspot sections;
     * its own rows come only from moduleAdapter.
     */
    private XListView listView;
    private ModuleAdapter moduleAdapter;

    private RelativeLayout headerLayout;
    private ImageView bannerView;
    private ImageView avatarView;
    private TextView gameNameView;

    private LinearLayout picFeatureContainer;
    private LinearLayout iconFeatureContainer;
    private LinearLayout announceContainer;
    private ViewFlipper announceFlipper;
    /**
     * Line inside the hotspot header. Any section with items shows it, and showIconFeatures hides
     * it when the icon list is empty.
     */
    private View dividerView;

    /**
     * Created in initData before any load starts; all three network loads below call through it.
     */
    private ApiClient dataService;
    //当前用户
    private DownloadRecord currentUser;
    //当前游戏
    private Game currentGame;

    /**
     * Display width in pixels, set in onCreateView and used to size the header, each icon feature
     * and each picture feature.
     */
    private int screenWidth = 0;
    /**
     * App config record from CacheStore: its secret field holds the game list JSON and its region
     * field the client version JSON. It is reassigned inside the background call in loadAppConfig.
     */
    private AccountRecord gameListCache;
    private ArrayList<Game> gameList;

    /**
     * True until hotspot data has been shown for a game. loadRecommendedGames uses it to choose
     * between starting the list's refresh and calling loadHotspot directly.
     */
    private boolean firstLoad;
    /**
     * Set while a pull-to-refresh hotspot load runs so a second refresh is ignored; both outcomes
     * of loadHotspot clear it.
     */
    private boolean loadingMore = false;

    /**
     * Feature keys from the server that the click handlers compare against to pick a screen and an
     * analytics event.
     */
    public static final class FeatureKeys {

        public static String announcementsKey = "announcements";
        public static String robotKey = "robot";
        public static String videoKey = "video";
        public static String officialWebsiteKey = "official_website";
        public static String customerServiceKey = "customer_service";

        public static String quizKey = "quiz";
        public static String articleStrategyKey = "article_strategy";
        public static String articleBeautyKey = "article_beauty";
        public static String articleComitKey = "article_comit";
    }

    /**
     * Only a hot news group with this key gets a handler on its more link.
     */
    public static final class DailyNewsKeys {

        public static String dailyNewsKey = "daily_news";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gamebox_fragment_mainpage, container, false);
        rootView.requestFocus();

        listView = (XListView) rootView.findViewById(R.id.list_module);
        moduleAdapter = new ModuleAdapter();
        listView.setAdapter(moduleAdapter);
        listView.setXListViewListener(this);
        // Paging is off; only pull-to-refresh is used, and onLoadMore does nothing.
        listView.setPullLoadEnable(false);

        // Defaults to true, but a flag kept in MemoryCache under this key overrides it. Once the
        // first refresh has run, later instances skip straight to loadHotspot.
        firstLoad = true;
        CacheEntry first = MemoryCache.get("cache_first_load_mainpagefragment");
        if (first != null && first.value != null) {
            firstLoad = (boolean) first.value;
        }

        // Inflated with listView as parent so its layout params resolve, but not attached;
        // addHeaderView attaches it.
        View headView = inflater.inflate(R.layout.gamebox_fragment_mainpage_background_header, listView, false);
        headerLayout = (RelativeLayout) headView.findViewById(R.id.rel);
        bannerView = (ImageView) headView.findViewById(R.id.img_main_background);
        avatarView = (ImageView) headView.findViewById(R.id.img_avatar);
        gameNameView = (TextView) headView.findViewById(R.id.txt_gamename);

        headView.findViewById(R.id.rel_changeuser).setOnClickListener(this);
        headView.findViewById(R.id.lin_changegame).setOnClickListener(this);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        // Header height keeps a fixed ratio to the screen width: for 1080 px, 1080 * 43 / 75 = 619
        // px after integer division.
        int height = screenWidth * 43 / 75;
        // The header is a ListView child, so it takes AbsListView.LayoutParams.
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(screenWidth, height));
        bannerView.setImageResource(R.drawable.gamebox_default_main_bg);

        // Added before the hotspot header, so it sits above it.
        listView.addHeaderView(headView);

        View hotspotHeadView = inflater.inflate(R.layout.gamebox_fragment_mainpage_hotspot_header, listView, false);
        iconFeatureContainer = (LinearLayout) hotspotHeadView.findViewById(R.id.lin_icon_feature);
        picFeatureContainer = (LinearLayout) hotspotHeadView.findViewById(R.id.lin_pic_feature);
        announceContainer = (LinearLayout) hotspotHeadView.findViewById(R.id.lin_announce);
        announceFlipper = (ViewFlipper) hotspotHeadView.findViewById(R.id.flipper_announce);
        dividerView = hotspotHeadView.findViewById(R.id.line);

        listView.addHeaderView(hotspotHeadView);

        // Order matters: initData sets currentUser and currentGame, which the next two calls need.
        // showCachedHotspot may also clear firstLoad before loadAppConfig's chain reads it.
        initData();

        showGameBackground();

        showCachedHotspot();

        loadAppConfig();

        return rootView;
    }

    /**
     * Fetches fresh app config in the background, stores it in CacheStore and reloads
     * gameListCache from there. On success it may show an update dialog and then calls
     * loadRecommendedGames. Only ApiException is passed to onError, and bindToLifecycle ends the
     * subscription with the fragment.
     */
    private void loadAppConfig() {
        Observable.create(new OnSubscribe<AccountRecord>() {
            @Override
            public void call(Subscriber<? super AccountRecord> subscriber) {
                try {
                    // Each API call in this class takes the loaded config's tag together with the
                    // current login's url.
                    PayloadRecord pay = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    AppData data = dataService.getAppData(pay.tag, CacheStore.getInstance().getCurrentLogin().url);
                    CacheStore.getInstance().saveAppConfig(data.version, data.appConfig, data.gameData, data.achievementData, data.androidClientVersion, data.webviewInject);

                    // Re-read from the store rather than built from data, so the emitted record
                    // matches what initGameList later parses.
                    gameListCache = CacheStore.getInstance().getAppConfig();

                } catch (ApiException e) {
                    subscriber.onError(e);
                    return;
                }

                // gameListCache is emitted even when getAppConfig returns null; handleRecord then
                // skips everything, including loadRecommendedGames.
                subscriber.onNext(gameListCache);
                subscriber.onCompleted();
            }
        }).compose(bindToLifecycle()).compose(RxTransformers.schedulersTransformer()).subscribe(new SimpleSubscriber() {

            @Override
            protected void handleNext(Object object) {
                AccountRecord record = (AccountRecord) object;
                handleRecord(record);
            }

            @Override
            protected void handleError(Throwable t) {
                // Other errors are dropped without a message.
                if (t instanceof ApiException) {
                    ToastUtils.showMessage(((ApiException) t).getMessageText());
                }
            }

            protected void handleRecord(AccountRecord result) {
                if (result != null) {
                    // The region field of the config record carries the client version JSON.
                    final ClientVersionData versionData = new Gson().fromJson(result.region, ClientVersionData.class);
                    // An update is offered only when there is a download link, and then only if
                    // the client is no longer valid or the server asks for a reminder. Example:
                    // valid=true with remind=false gives no dialog; valid=false gives a dialog
                    // whatever remind is.
                    boolean needUpdate = !TextUtils.isEmpty(versionData.download_url) && (!versionData.valid || versionData.remind);

                    if (needUpdate) {
                        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(getActivity());
                        // The regex matches a literal backslash followed by n, turning escaped
                        // line breaks in the tips into real ones.
                        builder.setMessage(versionData.tips.replaceAll("\\\\n", "\n")).setPositiveText("现在更新");
                        // An invalid client gets a dialog that back cannot dismiss, and its
                        // negative button exits instead of deferring.
                        builder.setCancelable(versionData.valid);
                        builder.setNegativeText(versionData.valid ? "稍后再说" : "退出");

                        builder.setCallback(new Callback() {
                            @Override
                            public void onResult(AlertDialog dialog, int res, String payload) {
                                // A result of 1 is treated as the positive button; the download
                                // link is opened through a VIEW intent.
                                if (res == 1) {
                                    Intent it = new Intent("android.intent.action.VIEW", Uri.parse(versionData.download_url));
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(it);
                                }

                                // Runs after any dialog result, so an invalid client always closes
                                // the activity, even after the link was opened.
                                if (!versionData.valid) {
                                    getActivity().finish();
                                }
                            }
                        });
                        DialogHelper.showFromBuilder(builder);
                    }

                    // Runs whether or not a dialog was shown; nothing here waits for the user's
                    // answer.
                    loadRecommendedGames();
                }

            }
        });
    }

    /**
     * Makes sure the recommended-game JSON is in CacheStore, fetching and saving it only when the
     * stored string is empty. The emitted string is not used: handleNext calls initGameList, which
     * reads it back from the store, then refreshes the header and chooses how to load hotspot
     * data.
     */
    private void loadRecommendedGames() {
        Observable.create(new OnSubscribe<Object>() {
            @Override
            public void call(Subscriber<? super Object> subscriber) {
                try {
                    String version = CacheStore.getInstance().getRecommendedGames();
                    if (TextUtils.isEmpty(version)) {
                        PayloadRecord pay = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                        version = dataService.getAppRecommend(pay.tag, CacheStore.getInstance().getCurrentLogin().url);
                        CacheStore.getInstance().saveRecommendedGames(version);
                    }
                    subscriber.onNext(version);
                    subscriber.onCompleted();

                } catch (ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindUntilEvent(FragmentEvent.DESTROY)).compose(RxTransformers.schedulersTransformer()).subscribe(new SimpleSubscriber<Object>() {

            @Override
            protected void handleNext(Object object) {
                // Rebuilt now that gameListCache and the recommendations may both be new.
                initGameList();

                showGameBackground();

                showAvatar();
                // Without a current game nothing further loads.
                if (currentGame != null) {
                    if (firstLoad) {
                        // On a first visit the list's refresh is started instead of loading
                        // directly, and MemoryCache records that the first load has happened.
                        listView.startRefresh();

                        CacheEntry first = MemoryCache.get("cache_first_load_mainpagefragment");
                        if (first == null) {
                            first = new CacheEntry();
                        }
                        // Stored under the key that onCreateView reads back to set firstLoad.
                        MemoryCache.put("cache_first_load_mainpagefragment", first);
                        first.withValue(false);

                    } else {
                        loadHotspot();
                    }
                }
            }

            @Override
            protected void handleError(Throwable t) {
                if (t instanceof ApiException) {
                    ToastUtils.showMessage(((ApiException) t).getMessageText());
                }
            }
        });
    }

    /**
     * Refreshes currentUser and the avatar when the user-info broadcast arrives. onCreate
     * registers it and onDestroy unregisters it on the same application-wide
     * LocalBroadcastManager, so it lives for the fragment, not for one view.
     */
    private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.netease.gamebox.ACTION_UPDATE_USER_INFO".equals(intent.getAction())) {
                currentUser = CacheStore.getInstance().getCurrentLogin();
                showAvatar();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.netease.gamebox.ACTION_UPDATE_USER_INFO");
        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).registerReceiver(userInfoReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(GameBoxApplication.getInstance()).unregisterReceiver(userInfoReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Login data may have changed while another screen was on top, so the user and avatar are
        // re-read on every resume.
        currentUser = CacheStore.getInstance().getCurrentLogin();
        showAvatar();
    }

    /**
     * Reads only local storage; no network call starts here.
     */
    private void initData() {
        dataService = new ApiClient(GameBoxApplication.getInstance());
        currentUser = CacheStore.getInstance().getCurrentLogin();
        gameListCache = CacheStore.getInstance().getAppConfig();

        initGameList();
    }

    /**
     * Builds gameList from the cached games in the order of the recommended list, keeping only
     * games found in both, and picks currentGame. With a saved selection for the user's type, the
     * game with that id wins. Without one, the last recommended entry flagged recommend wins,
     * since later matches overwrite earlier ones. Example: recommendations [B(recommend), A,
     * C(recommend)] and games [A, B, C, D] give gameList [B, A, C], leave D out, and pick C. If
     * nothing matches, currentGame keeps its previous value.
     */
    private void initGameList() {
        // Replaced on each call, so a second call never appends to an old list.
        gameList = new ArrayList<Game>();
        ArrayList<Game> gamelist = null;
        if (gameListCache != null) {
            Gson gson = new Gson();
            gamelist = gson.fromJson(gameListCache.secret, new TypeToken<ArrayList<Game>>() {
            }.getType());
        }

        if (gamelist != null && gamelist.size() > 0) {
            //排序
            String version = CacheStore.getInstance().getRecommendedGames();
            if (!TextUtils.isEmpty(version)) {

                ArrayList<RecommendedGame> list = new Gson().fromJson(version, new TypeToken<ArrayList<RecommendedGame>>() {
                }.getType());

                if (list != null && list.size() > 0) {
                    String selected = CacheStore.getInstance().getSelectedGame(currentUser.type);
                    for (RecommendedGame r : list) {
                        for (Game g : gamelist) {
                            if (r.id.equals(g.id)) {
                                // Skips a game already added when the recommended list repeats an
                                // id.
                                if (!gameList.contains(g)) {
                                    gameList.add(g);
                                    if (TextUtils.isEmpty(selected)) {
                                        if (r.recommend) {
                                            currentGame = g;
                                        }
                                    } else {
                                        if (selected.equals(g.id)) {
                                            currentGame = g;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The name label changes only when a game was chosen.
                    if (currentGame != null) {
                        gameNameView.setText(currentGame.name);
                    }
                }
            }
        }
    }

    /**
     * Prefers the first banner that showBanners cached in MemoryCache for this game, made
     * clickable to open its link. Without one it shows the game's home background and is not
     * clickable. With no current game nothing changes, so the default drawable from onCreateView
     * stays.
     */
    private void showGameBackground() {
        if (currentGame != null) {

            CacheEntry entry = MemoryCache.get(currentGame.id, "game_event");
            // entry.value holds the banner list that showBanners stored for this game id.
            if (entry != null && entry.value != null && ((ArrayList<TextTriple>) entry.value).size() > 0) {
                final TextTriple banner = ((ArrayList<TextTriple>) entry.value).get(0);
                if (banner != null) {

                    // In each TextTriple, first is the image url, second the link and third the
                    // title, as loadHotspot fills them.
                    ImageLoaderHelper.loadWithPlaceholder(getActivity(), bannerView, banner.first, R.drawable.gamebox_default_main_bg, R.drawable.gamebox_default_main_bg);
                    bannerView.setClickable(true);
                    bannerView.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        protected void onSafeClick(View v2) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("game_id", currentGame.id);
                            FlurryAgent.logEvent("PV_GAME_BANNER", params);

                            Intent it = new Intent(getActivity(), WebLinksActivity.class);
                            it.putExtra("url", banner.second);
                            it.putExtra("title", banner.third);
                            getActivity().startActivity(it);
                        }
                    });

                    // Returning skips the fallback background below.
                    return;
                }
            }

            bannerView.setClickable(false);
            ImageLoaderHelper.loadWithPlaceholder(getActivity(), bannerView, currentGame.home_background_url, R.drawable.gamebox_default_main_bg, R.drawable.gamebox_default_main_bg);
        }
    }

    /**
     * The avatar url is the login record's subtitle; with no user the current image stays.
     */
    private void showAvatar() {
        if (currentUser != null) {
            ImageLoaderHelper.loadCircle(getActivity(), avatarView, currentUser.subtitle, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
        }
    }

    /**
     * Redraws the hotspot sections from the JSON that loadHotspot saved for the current game, so
     * the page has content before the network answers, and clears firstLoad when that data exists.
     * Each section is read with getString or getJSONObject, which throw when a key is missing. The
     * JSONException then ends parsing there, leaving earlier sections drawn and later ones as they
     * were. Banners are not read here; showGameBackground covers them from MemoryCache.
     */
    private void showCachedHotspot() {

        String s = null;
        if (currentGame != null) {
            s = CacheStore.getInstance().getHomepageMain(currentGame.id);
        }

        if (!TextUtils.isEmpty(s)) {
            firstLoad = false;
            try {
                JSONObject obj = new JSONObject(s);

                ArrayList<IconFeature> iconList = new Gson().fromJson(obj.getString("icon_features"), new TypeToken<ArrayList<IconFeature>>() {
                }.getType());
                showIconFeatures(iconList);

                ArrayList<PicFeature> picList = new Gson().fromJson(obj.getString("pic_features"), new TypeToken<ArrayList<PicFeature>>() {
                }.getType());
                showPicFeatures(picList);

                int topMargin = 0;
                // The announcement strip gets a 30 dp top gap only when a row of picture features
                // sits above it.
                if (picList != null && picList.size() > 0) {
                    topMargin = ViewUtils.dpToPx(GameBoxApplication.getInstance(), 30);
                }
                JSONObject announcementObj = obj.getJSONObject("announcements");
                ArrayList<Announcements> announceList = new Gson().fromJson(announcementObj.getString("items"), new TypeToken<ArrayList<Announcements>>() {
                }.getType());
                showAnnouncements(announcementObj.getString("key"), announcementObj.getString("name"), announceList, topMargin);


                String newsObj = obj.getString("hot_news");
                // Hot news is optional in the saved copy; the single object is wrapped in a list
                // for the adapter.
                if (!TextUtils.isEmpty(newsObj)) {
                    HotNews news = new Gson().fromJson(newsObj, HotNews.class);
                    ArrayList<HotNews> newsList = new ArrayList<HotNews>();
                    newsList.add(news);
                    moduleAdapter.setNews(newsList);
                }

            } catch (JSONException e) {
            }
        }
    }

    /**
     * Fills the icon row with one equal-width cell per feature, or hides the row and the divider
     * when the list is null or empty. The width uses integer division: 1080 px over 4 icons gives
     * 270 px each, and over 7 gives 154 px with 2 px left over.
     */
    private void showIconFeatures(ArrayList<IconFeature> listIcon) {
        if (listIcon != null && listIcon.size() > 0) {

            int width = screenWidth / listIcon.size();
            // Both load paths call this before the picture and announcement sections, so if it
            // hides the divider on empty, those sections can show it again.
            if (dividerView.getVisibility() == View.GONE) {
                dividerView.setVisibility(View.VISIBLE);
            }
            iconFeatureContainer.setVisibility(View.VISIBLE);
            // Old cells are removed so that repeated calls, from cache and then from the network,
            // do not stack.
            iconFeatureContainer.removeAllViews();

            for (final IconFeature feature : listIcon) {

                View view = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_main_iconfeature_item, iconFeatureContainer, false);
                final ImageView icon = (ImageView) view.findViewById(R.id.img);
                TextView text = (TextView) view.findViewById(R.id.txt);
                text.setText(feature.name);

                // ViewUtils wraps the loaded bitmap in a state drawable; on failure the default
                // avatar drawable is wrapped the same way.
                ImageLoaderHelper.loadTarget(getActivity(), feature.icon, new BitmapImageViewTarget(icon) {

                    @Override
                    protected void setResource(Bitmap arg0) {
                        icon.setImageDrawable(ViewUtils.createStateDrawable(arg0));
                    }

                    @Override
                    public void onLoadFailed(Exception ex, Drawable drawable) {
                        icon.setImageDrawable(ViewUtils.wrapInStateDrawable(getResources().getDrawable(R.drawable.gamebox_avatar_default)));
                    }
                });

                // For type 1, the quiz key opens AnswerActivity and the three article keys open
                // ArticleActivity with the key as type; other type 1 keys open nothing. Type 2
                // opens WebLinkWithKeyActivity for the key, and any other type only logs. Example:
                // a video feature of type 2 opens the web screen, logs PV_GAME_VIDEO, then logs
                // PV_GAME_INFO_DETAIL with game_id and feature_key.
                view.setOnClickListener(new DebouncedClickListener() {

                    @Override
                    protected void onSafeClick(View v) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("game_id", currentGame.id);

                        switch (feature.type) {
                            case 1:
                                if (FeatureKeys.quizKey.equals(feature.key)) {
                                    Intent intent = new Intent(getActivity(), AnswerActivity.class);
                                    intent.putExtra("gameId", currentGame == null ? "" : currentGame.id);
                                    startActivity(intent);
                                } else if (FeatureKeys.articleBeautyKey.equals(feature.key) || FeatureKeys.articleStrategyKey.equals(feature.key) || FeatureKeys.articleComitKey.equals(feature.key)) {
                                    Intent it = new Intent(getActivity(), ArticleActivity.class);
                                    it.putExtra("type", feature.key);
                                    it.putExtra("title", feature.name);
                                    it.putExtra("gameId", currentGame == null ? "" : currentGame.id);
                                    startActivity(it);
                                }
                                break;
                            case 2:
                                Intent it = new Intent(getActivity(), WebLinkWithKeyActivity.class);
                                it.putExtra("type", LinkType.gamefunction.toString());
                                it.putExtra("key", feature.key);
                                it.putExtra("title", feature.name);
                                it.putExtra("game_id", currentGame.id);

                                getActivity().startActivity(it);
                                break;
                            default:
                                break;
                        }

                        // The per-key event goes first, carrying only game_id. The same map then
                        // gets feature_key for the generic detail event, so the order of these
                        // steps decides what each event carries.
                        if (feature.key.equals(FeatureKeys.announcementsKey)) {
                            FlurryAgent.logEvent("PV_GAME_NOTIFICATION", params);
                        } else if (FeatureKeys.robotKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_FAIRY", params);
                        } else if (FeatureKeys.videoKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_VIDEO", params);
                        } else if (FeatureKeys.officialWebsiteKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_WEBSITE", params);
                        } else if (FeatureKeys.customerServiceKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_KEFU", params);

                        } else if (FeatureKeys.quizKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_ANSWER", params);

                        } else if (FeatureKeys.articleStrategyKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_STRATEGY", params);

                        } else if (FeatureKeys.articleBeautyKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_GIRL", params);
                        } else if (FeatureKeys.articleComitKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_FANART", params);

                        }
                        params.put("feature_key", feature.key);
                        FlurryAgent.logEvent("PV_GAME_INFO_DETAIL", params);
                    }
                });

                // The view's params come from the container because it was passed as parent; only
                // the width is overridden.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.width = width;
                iconFeatureContainer.addView(view, params);

            }
        } else {

            dividerView.setVisibility(View.GONE);
            iconFeatureContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out up to three picture features across the row with gaps between them, or hides the
     * row when the list is null or empty. Width shares what is left after two 15 dp side margins
     * and the gaps, and height keeps a fixed ratio for each count. If 15 dp is 45 px, 10 dp is 30
     * px and the screen is 1080 px: one item is 990 x 200, two are 480 x 200 each, and three are
     * 310 x 200 each.
     */
    private void showPicFeatures(ArrayList<PicFeature> listPic) {
        if (listPic != null && listPic.size() > 0) {

            if (dividerView.getVisibility() == View.GONE) {
                dividerView.setVisibility(View.VISIBLE);
            }

            int space = ViewUtils.dpToPx(getActivity(), 10);
            int size = listPic.size();
            int width;
            int height;
            switch (size) {
                case 1:
                    width = (screenWidth - ViewUtils.dpToPx(getActivity(), 15) * 2);
                    height = (width * 140 / 690);

                    break;
                case 2:
                    width = (screenWidth - ViewUtils.dpToPx(getActivity(), 15) * 2 - space) / 2;
                    height = (width * 140 / 335);

                    break;
                case 3:
                    width = (screenWidth - ViewUtils.dpToPx(getActivity(), 15) * 2 - space * 2) / 3;
                    height = (width * 140 / 217);
                    break;
                // -1 equals MATCH_PARENT, so with four or more items each view asks to fill its
                // parent in both directions.
                default:
                    width = -1;
                    height = -1;
                    break;
            }

            picFeatureContainer.setVisibility(View.VISIBLE);
            picFeatureContainer.removeAllViews();
            int count = 0;

            for (final PicFeature feature : listPic) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_main_picfeature_item, picFeatureContainer, false);
                final ImageView icon = (ImageView) view.findViewById(R.id.img);
                ImageLoaderHelper.loadTarget(getActivity(), feature.background_url,

                        new BitmapImageViewTarget(icon) {
                            @Override
                            protected void setResource(Bitmap arg0) {
                                icon.setImageDrawable(ViewUtils.createStateDrawable(arg0));
                            }

                            @Override
                            public void onLoadFailed(Exception ex, Drawable drawable) {
                                icon.setImageDrawable(ViewUtils.wrapInStateDrawable(getResources().getDrawable(R.drawable.game_default_netease)));
                            }
                        });

                // The cast holds because the view was inflated with the LinearLayout container as
                // parent.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
                params.width = width;
                params.height = height;

                // Every item except the last gets the gap on its right, so n items have n - 1
                // gaps, matching the width formulas above.
                if (count < size - 1) {
                    params.setMargins(0, 0, space, 0);
                }

                // Same routing and analytics as the icon features.
                view.setOnClickListener(new DebouncedClickListener() {

                    @Override
                    protected void onSafeClick(View v) {

                        //FlurryAgent in here
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("game_id", currentGame.id);

                        switch (feature.type) {
                            case 1:
                                if (FeatureKeys.quizKey.equals(feature.key)) {
                                    Intent intent = new Intent(getActivity(), AnswerActivity.class);
                                    intent.putExtra("gameId", currentGame == null ? "" : currentGame.id);
                                    startActivity(intent);
                                } else if (FeatureKeys.articleBeautyKey.equals(feature.key) || FeatureKeys.articleStrategyKey.equals(feature.key) || FeatureKeys.articleComitKey.equals(feature.key)) {
                                    Intent it = new Intent(getActivity(), ArticleActivity.class);
                                    it.putExtra("type", feature.key);
                                    it.putExtra("title", feature.name);
                                    it.putExtra("gameId", currentGame == null ? "" : currentGame.id);
                                    startActivity(it);
                                }
                                break;
                            case 2:
                                Intent it = new Intent(getActivity(), WebLinkWithKeyActivity.class);
                                it.putExtra("type", LinkType.gamefunction.toString());
                                it.putExtra("key", feature.key);
                                it.putExtra("title", feature.name);
                                it.putExtra("game_id", currentGame.id);
                                getActivity().startActivity(it);
                                break;
                            default:
                                break;
                        }

                        if (feature.key.equals(FeatureKeys.announcementsKey)) {
                            FlurryAgent.logEvent("PV_GAME_NOTIFICATION", params);
                        } else if (FeatureKeys.robotKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_FAIRY", params);
                        } else if (FeatureKeys.videoKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_VIDEO", params);
                        } else if (FeatureKeys.officialWebsiteKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_WEBSITE", params);
                        } else if (FeatureKeys.customerServiceKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_KEFU", params);

                        } else if (FeatureKeys.quizKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_ANSWER", params);

                        } else if (FeatureKeys.articleStrategyKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_STRATEGY", params);

                        } else if (FeatureKeys.articleBeautyKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_GIRL", params);
                        } else if (FeatureKeys.articleComitKey.equals(feature.key)) {
                            FlurryAgent.logEvent("PV_GAME_FANART", params);

                        }
                        params.put("feature_key", feature.key);
                        FlurryAgent.logEvent("PV_GAME_INFO_DETAIL", params);
                    }
                });

                picFeatureContainer.addView(view, params);

                count++;
            }

        } else {
            picFeatureContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the section title, builds one flipper page per announcement and makes the whole strip
     * one click target, or hides the strip when the list is null or empty. key is used only in the
     * detail analytics event.
     */
    private void showAnnouncements(final String key, String title, ArrayList<Announcements> listAnnounce, int topMargin) {
        if (listAnnounce != null && listAnnounce.size() > 0) {
            if (dividerView.getVisibility() == View.GONE) {
                dividerView.setVisibility(View.VISIBLE);
            }

            TextView announceText = (TextView) announceContainer.findViewById(R.id.txt_title);
            announceText.setText(title);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) announceContainer.getLayoutParams();
            params.topMargin = topMargin;
            announceContainer.setLayoutParams(params);

            announceContainer.setVisibility(View.VISIBLE);

            // Pages are rebuilt from scratch on every call.
            announceFlipper.removeAllViews();
            for (Announcements announce : listAnnounce) {
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_main_announcement_item, announceFlipper, false);
                TextView category = (TextView) view.findViewById(R.id.txt_category);
                TextView summary = (TextView) view.findViewById(R.id.txt_summary);
                // The category name is bracketed and coloured with the server's colour string,
                // which Color.parseColor must be able to read.
                category.setText("【" + announce.category.name + "】");
                category.setTextColor(Color.parseColor(announce.category.color));
                summary.setText(announce.title);
                announceFlipper.addView(view);
            }

            // A click anywhere on the strip opens the full announcement list for the current game,
            // not the page being shown.
            announceContainer.setOnClickListener(new DebouncedClickListener() {

                @Override
                protected void onSafeClick(View v) {

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", currentGame.id);
                    FlurryAgent.logEvent("PV_GAME_NOTIFICATION", params);
                    params.put("feature_key", key);
                    FlurryAgent.logEvent("PV_GAME_INFO_DETAIL", params);
                    Intent it = new Intent(getActivity(), AnnouncementActivity.class);
                    it.putExtra("game_id", currentGame == null ? "" : currentGame.id);
                    getActivity().startActivity(it);
                }
            });

        } else {
            announceContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the two header buttons registered in onCreateView.
        switch (v.getId()) {
            case R.id.rel_changeuser:

                FlurryAgent.logEvent("PV_GAME_ACCOUNT");
                Intent it = new Intent(getActivity(), LauncherAfterActivity.class);
                getActivity().startActivity(it);
                break;
            case R.id.lin_changegame:
                Intent intent = new Intent(getActivity(), ChooseGameActivity.class);
                // Request code 100 is the one onActivityResult checks.
                getActivity().startActivityForResult(intent, 100);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a new game is chosen, the page redraws in the same order as on creation: the list
        // and currentGame from cache, then the banner, then cached hotspot data, then a fresh
        // hotspot load.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    initGameList();

                    showGameBackground();

                    showCachedHotspot();

                    if (currentGame != null) {
                        loadHotspot();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Backs the list rows below the two headers. Each row is one HotNews group with a title, a
     * date, an optional more link and a nested list of its items.
     */
    private class ModuleAdapter extends BaseAdapter {

        private ArrayList<HotNews> newsList = new ArrayList<HotNews>();

        public ModuleAdapter() {

        }

        /**
         * Null is ignored so the current rows stay; otherwise the contents are copied into the
         * adapter's own list.
         */
        public void setNews(ArrayList<HotNews> news) {
            if (news != null) {
                newsList.clear();
                newsList.addAll(news);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {

            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public Object getItem(int arg0) {

            return getNews(arg0);
        }

        public HotNews getNews(int position) {
            return newsList.get(position);
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are unused; every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ModuleViewHolder holder = null;
            // A recycled view without a holder tag is inflated anew.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_main_module_item, parent, false);
                holder = new ModuleViewHolder();
                holder.moreLayout = (LinearLayout) convertView.findViewById(R.id.lin_more);
                holder.articleTitle = (TextView) convertView.findViewById(R.id.txt_article);
                holder.dateText = (TextView) convertView.findViewById(R.id.txt_date);
                holder.moduleList = (ListViewForScrollView) convertView.findViewById(R.id.list);
                convertView.setTag(holder);

            } else {
                holder = (ModuleViewHolder) convertView.getTag();
            }

            final HotNews news = getNews(position);

            // Only daily news groups get a more handler, which opens NewsListActivity for the
            // current game.
            if (news.key.equals(DailyNewsKeys.dailyNewsKey)) {
                holder.moreLayout.setOnClickListener(new DebouncedClickListener() {

                    @Override
                    protected void onSafeClick(View v) {

                        //FlurryAgent in here
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("game_id", currentGame == null ? "" : currentGame.id);
                        FlurryAgent.logEvent("PV_GAME_DAILY_NEWS", params);
                        Intent intent = new Intent(getActivity(), NewsListActivity.class);
                        intent.putExtra("game_id", currentGame == null ? "" : currentGame.id);
                        startActivity(intent);
                    }
                });
            }

            holder.articleTitle.setText(news.name);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            // timestamp is in seconds; multiplying by 1000L as a long turns it into milliseconds
            // for Date.
            holder.dateText.setText(sdf.format(new Date(news.timestamp * 1000L)));

            // A new adapter is made on every bind, holding this group's items.
            final DailyNewsAdapter dailyNewsAdapter = new DailyNewsAdapter(news.items);
            holder.moduleList.setAdapter(dailyNewsAdapter);
            holder.moduleList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Opens the tapped item in PageActivity with its title, url, discussion id,
                    // image and the daily news page type.
                    DailyNews.DailyNewsGroup.Item item = dailyNewsAdapter.getNewsItem(arg2);
                    //FlurryAgent in here
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", currentGame == null ? "" : currentGame.id);
                    FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT", params);

                    Intent intent = new Intent(getActivity(), PageActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("url", item.content_url);
                    intent.putExtra("discuss_id", item.discuss_id);
                    intent.putExtra("game_id", currentGame == null ? "" : currentGame.id);
                    intent.putExtra("TYPE", PageActivity.PageType.daily_news.toString());
                    intent.putExtra("thumbs", item.image);
                    startActivity(intent);
                }
            });

            return convertView;
        }

        class ModuleViewHolder {
            public LinearLayout moreLayout;
            public TextView articleTitle;
            public TextView dateText;
            public ListViewForScrollView moduleList;
        }
    }

    /**
     * Nested list of one news group's items. The constructor keeps the passed list itself, and a
     * null argument gives a count of 0.
     */
    private class DailyNewsAdapter extends BaseAdapter {

        private ArrayList<DailyNews.DailyNewsGroup.Item> items = new ArrayList<DailyNews.DailyNewsGroup.Item>();

        public DailyNewsAdapter(ArrayList<DailyNews.DailyNewsGroup.Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {

            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {

            return getNewsItem(position);
        }

        public DailyNews.DailyNewsGroup.Item getNewsItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DailyNewsViewHolder holder = null;
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.gamebox_main_list_item, parent, false);

                holder = new DailyNewsViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.title = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(holder);
            } else {
                holder = (DailyNewsViewHolder) convertView.getTag();
            }

            DailyNews.DailyNewsGroup.Item item = getNewsItem(position);
            holder.title.setText(item.title);
            // The first item's image is cropped to fill its view and the rest are fitted whole;
            // both branches set the type because a recycled view may carry the other one.
            if (position == 0) {
                holder.icon.setScaleType(ScaleType.CENTER_CROP);
            } else {
                holder.icon.setScaleType(ScaleType.FIT_CENTER);
            }
            ImageLoaderHelper.load(getActivity(), holder.icon, item.image);
            return convertView;
        }

        private class DailyNewsViewHolder {
            private ImageView icon;
            private TextView title;
        }
    }

    @Override
    public void onRefresh() {
        if (!loadingMore) {
            loadingMore = true;
            listView.setPullLoadEnable(false);
            if (currentUser != null) {
                loadHotspot();
            } else {
                loadingMore = false;
                listView.stopRefresh();
                listView.stopLoadMore();
            }
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Fetches the hotspot JSON for the current user and game in the background. It saves the raw
     * string per game, then draws banners, hot news, icons, pictures and announcements from it.
     * onNext and onError both clear loadingMore and stop the list's indicators; errors show
     * nothing. The subscription ends when the fragment is destroyed.
     */
    private void loadHotspot() {
        Observable.create(new OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    PayloadRecord pay = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    subscriber.onNext(dataService.getHotspotMain(pay.tag, currentUser.url, currentGame == null ? null : currentGame.id));
                    subscriber.onCompleted();
                } catch (ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindUntilEvent(FragmentEvent.DESTROY)).compose(RxTransformers.schedulersTransformer()).subscribe(new Subscriber<String>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                loadingMore = false;
                listView.stopRefresh();
                listView.stopLoadMore();
            }

            @Override
            public void onNext(String s) {
                loadingMore = false;
                listView.stopRefresh();
                listView.stopLoadMore();

                // Saved before parsing, so showCachedHotspot gets the same string even if parsing
                // below stops partway.
                CacheStore.getInstance().saveHomepageMain(currentGame.id, s);
                try {
                    JSONObject obj = new JSONObject(s);
                    ArrayList<TextTriple> banners = new ArrayList<TextTriple>();
                    // Each event becomes a TextTriple of image, url and title; showBanners
                    // displays only the first but caches them all.
                    JSONArray array = obj.getJSONArray("events");
                    if (array != null) {
                        int size = array.length();
                        for (int i = 0; i < size; i++) {
                            JSONObject item = array.getJSONObject(i);
                            TextTriple tp = new TextTriple();
                            tp.first = item.getString("image");
                            tp.second = item.getString("url");
                            tp.third = item.getString("title");
                            banners.add(tp);
                        }
                    }
                    showBanners(banners);

                    // Unlike the cached path, the hot_news key must be present here, since
                    // getString throws on a missing key.
                    HotNews news = new Gson().fromJson(obj.getString("hot_news"), HotNews.class);
                    final ArrayList<HotNews> newsList = new ArrayList<HotNews>();
                    if (news != null) {
                        newsList.add(news);

                        showHotNews(newsList);
                    }

                    ArrayList<IconFeature> iconList = new Gson().fromJson(obj.getString("icon_features"), new TypeToken<ArrayList<IconFeature>>() {
                    }.getType());
                    showIconFeatures(iconList);

                    ArrayList<PicFeature> picList = new Gson().fromJson(obj.getString("pic_features"), new TypeToken<ArrayList<PicFeature>>() {
                    }.getType());
                    showPicFeatures(picList);

                    int topMargin = 0;
                    if (picList != null && picList.size() > 0) {
                        topMargin = ViewUtils.dpToPx(GameBoxApplication.getInstance(), 30);
                    }
                    JSONObject announcementObj = obj.getJSONObject("announcements");
                    ArrayList<Announcements> announceList = new Gson().fromJson(announcementObj.getString("items"), new TypeToken<ArrayList<Announcements>>() {
                    }.getType());

                    showAnnouncements(announcementObj.getString("key"), announcementObj.getString("name"), announceList, topMargin);

                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Shows the first banner as a clickable header image and stores the whole list in MemoryCache
     * under the game id and game_event, where showGameBackground reads it on later visits. A null
     * or empty list only turns off clicks, leaving the image and any cached list as they were.
     */
    private void showBanners(final ArrayList<TextTriple> banners) {
        if (banners != null && banners.size() > 0) {
            final TextTriple banner = banners.get(0);
            ImageLoaderHelper.loadWithPlaceholder(getActivity(), bannerView, banner.first, R.drawable.gamebox_default_main_bg, R.drawable.gamebox_default_main_bg);
            bannerView.setClickable(true);
            bannerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", currentGame.id);
                    FlurryAgent.logEvent("PV_GAME_BANNER", params);

                    Intent it = new Intent(getActivity(), WebLinksActivity.class);
                    it.putExtra("url", banner.second);
                    it.putExtra("title", banner.third);
                    getActivity().startActivity(it);
                }
            });

            CacheEntry entry = MemoryCache.get(currentGame.id, "game_event");
            if (entry == null) {
                entry = new CacheEntry();
                MemoryCache.putNested(currentGame.id, "game_event", entry);
            }
            entry.withValue(banners);

        } else {
            bannerView.setClickable(false);
        }

    }

    /**
     * Passes the list to moduleAdapter; loadHotspot only calls this with a single group.
     */
    private void showHotNews(ArrayList<HotNews> newsList) {
        if (newsList != null && newsList.size() >= 0) {
            moduleAdapter.setNews(newsList);
        }

    }

}
