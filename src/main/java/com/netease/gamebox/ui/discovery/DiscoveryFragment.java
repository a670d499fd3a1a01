/*
 * Shows a pull-to-refresh, paged list of discussion and vote items for one selected game, loaded
 * the first time the fragment becomes visible. loadCachedGames picks the game from the cached game
 * list and the cached recommendation JSON. If no game id results, fetchGameList downloads and
 * caches both lists and tries again. Once a game id is known, the cached first page is shown, then
 * a fresh first page replaces it and the cache, and later pages are appended by cursor. Discussion
 * rows own a barrage comment panel that is paused, resumed and released with the fragment
 * lifecycle, its visibility and each row's attach and detach.
 */
package com.netease.gamebox.ui.discovery;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Discovery;
import com.netease.gamebox.db.data.Discuss;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.db.data.RecommendedGame;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.ui.DiscussionDetailActivity;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.BarrageManager;
import com.netease.gamebox.view.VoteView;
import com.netease.gamebox.view.XRecyclerView;
import com.trello.rxlifecycle.android.FragmentEvent;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Loading starts from LazyFragment's onLazyLoad and onVisibleChanged hooks, and the fragment is
 * the list's loading listener for refresh and load-more gestures.
 */
public class DiscoveryFragment extends LazyFragment implements XRecyclerView.LoadingListener {

    /**
     * toString() of these constants gives "discussion" and "vote", the strings that
     * getItemViewType and the vote lookup compare with Discovery.Item.type.
     */
    public enum DiscoveryItemType {discussion, vote}

    /**
     * Shorter side of the display in pixels, so the cover height worked out in onBindViewHolder
     * stays the same in either orientation.
     */
    private int screenWidth;
    /**
     * Cached app config record; its secret field holds the game list JSON parsed in
     * loadCachedGames.
     */
    private AccountRecord gameListCache;
    /**
     * Games that appear in both the cached game list and the recommendation list, in
     * recommendation order and without duplicates; rebuilt on every loadCachedGames call.
     */
    private ArrayList<Game> gameList;
    private XRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Game whose items are listed and cached; empty until loadCachedGames picks a game, and it
     * keeps its last value when a later call picks none.
     */
    private String gameId;
    /**
     * Game picked by loadCachedGames; not reset between calls, and a null value stops
     * onActivityResult and fetchGameList from requesting discovery items.
     */
    private Game recommendedGame;
    private DiscoveryAdapter adapter;
    private ApiClient discoveryApi;
    /**
     * Login read once when the view is created; its url goes into every list, vote and comment
     * request.
     */
    private DownloadRecord userConfig;
    /**
     * Cursor sent with the next load-more request, taken from the last parsed response or cached
     * page.
     */
    private String nextCursor;
    /**
     * Set by onLazyLoad; before that, onActivityResult leaves loading to the lazy load.
     */
    private boolean initialLoaded = false;
    /**
     * Lets onVisibleChanged skip the resume on the first time the fragment is shown, when no
     * panels exist yet.
     */
    private boolean firstVisible = true;
    /**
     * Cursor of the last page applied; a load-more response that returns this same cursor counts
     * as the end of the list. It starts empty, not null, so equals can be called on it before any
     * page arrives.
     */
    private String lastCursor = "";
    /**
     * Set by resetState and onLoadMore so repeated gestures are ignored while a request runs; both
     * the result and error paths of loadDiscovery clear it.
     */
    private boolean loading = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gamebox_discovery, container, false);
        // Pan the window instead of resizing the layout when the keyboard opens for a row's
        // comment input.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: a 1080x1920 display gives 1080 in either orientation.
        screenWidth = Math.min(dm.widthPixels, dm.heightPixels);
        recyclerView = (XRecyclerView) rootView.findViewById(R.id.recycler);
        // The fragment receives the list's refresh and load-more callbacks.
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setPullLoadEnable(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Assigned inline because the adapter is also used by the loading callbacks.
        recyclerView.setAdapter(adapter = new DiscoveryAdapter());
        discoveryApi = new ApiClient(GameBoxApplication.getInstance());
        userConfig = CacheStore.getInstance().getCurrentLogin();
        return rootView;
    }

    /**
     * Handles returns from request code 100 and from the discussion detail screen started with
     * request code 102.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On an OK result the cached games are read again, which can change gameId, and the
            // first page is reloaded. Before onLazyLoad has run this is skipped, since the lazy
            // load reads the same cache.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    if (initialLoaded) {
                        loadCachedGames();
                        if (recommendedGame != null) {
                            loadDiscovery(null);
                        }
                    }
                }
                break;
            // The detail screen returns the discussion id; the panel of any laid-out row showing
            // that discussion is cleared.
            case 102:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String discussId = data.getStringExtra("discussion_id");
                    // Only the rows currently laid out are checked; rows off screen are not
                    // touched here.
                    for (int i = 0; i < layoutManager.getChildCount(); i++) {
                        View child = layoutManager.getChildAt(i);
                        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
                        if (vh instanceof DiscoveryAdapter.DiscussionHolder && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel != null && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.getKey() != null && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.getKey().equals(discussId)) {
                            ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.clear();
                        }
                    }
                }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops barrage playback on every laid-out discussion row.
        pauseDanmaku();
    }

    @Override
    public void onResume() {
        super.onResume();
        // isLoaded comes from LazyFragment; panels are only resumed once the lazy load has
        // happened.
        if (isLoaded()) {
            resumeDanmaku();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the panels of rows still laid out when the view goes away; recycled rows
        // released theirs in onViewRecycled.
        releaseDanmaku();
    }

    /**
     * Hiding always pauses. Showing resumes, except on the first show, which only clears
     * firstVisible.
     */
    @Override
    protected void onVisibleChanged(boolean visible) {
        if (!visible) {
            pauseDanmaku();
        } else if (!firstVisible) {
            resumeDanmaku();
        } else {
            firstVisible = false;
        }
    }

    /**
     * Reads the cached games first. If they yield a game id, the cached page is shown and then
     * refreshed. Otherwise the game and recommendation lists are fetched from the server first.
     */
    @Override
    protected void onLazyLoad() {
        initialLoaded = true;
        loadCachedGames();
        if (TextUtils.isEmpty(gameId)) {
            fetchGameList();
        } else {
            loadCachedDiscovery();
        }
    }

    /**
     * Pauses the panels of the laid-out discussion rows; rows whose panel is null, because the
     * item has no comment display or the panel was released, are skipped.
     */
    private void pauseDanmaku() {
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (vh instanceof DiscoveryAdapter.DiscussionHolder && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel != null) {
                ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.pause();
            }
        }
    }

    /**
     * Same walk as pauseDanmaku, but resumes each panel.
     */
    private void resumeDanmaku() {
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (vh instanceof DiscoveryAdapter.DiscussionHolder && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel != null) {
                ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.resume();
            }
        }
    }

    /**
     * Same walk as pauseDanmaku, but releases each panel; the holders keep their references.
     */
    private void releaseDanmaku() {
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View child = layoutManager.getChildAt(i);
            RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(child);
            if (vh instanceof DiscoveryAdapter.DiscussionHolder && ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel != null) {
                ((DiscoveryAdapter.DiscussionHolder) vh).commentPanel.release();
            }
        }
    }

    /**
     * Builds gameList and picks recommendedGame from two cached JSON strings. Example:
     * recommendations [A (recommend=false), B (recommend=true)] and games [B, A, C] with no stored
     * selection give gameList [A, B] and pick B. With a stored selection of A, A is picked
     * instead. If either cache is empty or unparsable, gameList stays empty and the previous pick
     * and gameId remain.
     */
    private void loadCachedGames() {
        gameList = new ArrayList<>();
        gameListCache = CacheStore.getInstance().getAppConfig();
        ArrayList<Game> games = null;
        if (gameListCache != null) {
            Gson gson = new Gson();
            // The secret field is parsed as a JSON array of Game.
            games = gson.fromJson(gameListCache.secret, new TypeToken<ArrayList<Game>>() {
            }.getType());
        }
        if (games != null && games.size() > 0) {
            // Recommendations are only read when the game list has at least one entry.
            String recommendedGamesStr = CacheStore.getInstance().getRecommendedGames();
            if (!TextUtils.isEmpty(recommendedGamesStr)) {
                Gson gson = new Gson();
                ArrayList<RecommendedGame> recommendedGames = gson.fromJson(recommendedGamesStr, new TypeToken<ArrayList<RecommendedGame>>() {
                }.getType());
                if (recommendedGames != null && recommendedGames.size() > 0) {
                    // The stored selection is looked up by the current login's type. When it is
                    // empty, the recommend flag decides the pick.
                    String id = CacheStore.getInstance().getSelectedGame(CacheStore.getInstance().getCurrentLogin().type);
                    for (RecommendedGame recommendedGame : recommendedGames) {
                        for (Game game : games) {
                            // The contains check skips a game listed twice in the recommendations.
                            // When several games match, the last match wins.
                            if (recommendedGame.id.equals(game.id) && !gameList.contains(game)) {
                                gameList.add(game);
                                if (TextUtils.isEmpty(id)) {
                                    if (recommendedGame.recommend) {
                                        this.recommendedGame = game;
                                    }
                                } else {
                                    if (id.equals(game.id)) {
                                        this.recommendedGame = game;
                                    }
                                }
                            }
                        }
                    }
                    // Loop variables are out of scope here, so this reads the field.
                    if (recommendedGame != null) {
                        gameId = recommendedGame.id;
                    }
                }
            }
        }
    }

    /**
     * Two requests in sequence. First the app data is fetched and saved; then the recommendation
     * list is fetched and saved. Once both are cached, loadCachedGames picks the game and the
     * cached discovery page is loaded. An API error in the second step is shown as a toast.
     */
    private void fetchGameList() {
        Observable.create(new Observable.OnSubscribe<ApiClient.AppData>() {
            @Override
            public void call(Subscriber<? super ApiClient.AppData> subscriber) {
                try {
                    // The config is loaded inside the subscription, together with the request, so
                    // both run wherever schedulersTransformer subscribes.
                    PayloadRecord payloadRecord = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ApiClient.AppData appData = discoveryApi.getAppData(payloadRecord.tag, CacheStore.getInstance().getCurrentLogin().url);
                    subscriber.onNext(appData);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(this.bindUntilEvent(FragmentEvent.DESTROY))
                .compose(RxTransformers.schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleNext(Object data) {
                        saveAppData((ApiClient.AppData) data);
                    }

                    protected void saveAppData(ApiClient.AppData appData) {
                        // All app data fields are stored together; the record is then read back so
                        // gameListCache holds what was saved.
                        CacheStore.getInstance().saveAppConfig(appData.version, appData.appConfig, appData.gameData, appData.achievementData, appData.androidClientVersion, appData.webviewInject);
                        gameListCache = CacheStore.getInstance().getAppConfig();
                        // Recommendations are requested only after the app config is stored,
                        // because loadCachedGames needs both caches.
                        Observable.create(new Observable.OnSubscribe<Object>() {
                            @Override
                            public void call(Subscriber<? super Object> subscriber) {
                                try {
                                    PayloadRecord payloadRecord = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                                    String recommendedGames = discoveryApi.getAppRecommend(payloadRecord.tag, CacheStore.getInstance().getCurrentLogin().url);
                                    // Saved before onNext, so the loadCachedGames call in
                                    // handleNext finds the new recommendations in the cache.
                                    CacheStore.getInstance().saveRecommendedGames(recommendedGames);
                                    subscriber.onNext(recommendedGames);
                                    subscriber.onCompleted();
                                } catch (ApiClient.ApiException e) {
                                    subscriber.onError(e);
                                }
                            }
                        })
                                .compose(RxTransformers.schedulersTransformer())
                                .compose(DiscoveryFragment.this.bindUntilEvent(FragmentEvent.DESTROY))
                                .subscribe(new RxTransformers.SimpleSubscriber<Object>() {

                                    @Override
                                    protected void handleNext(Object data) {
                                        loadCachedGames();
                                        // With no game picked, no discovery items are requested
                                        // and the list stays as it was.
                                        if (recommendedGame != null) {
                                            loadCachedDiscovery();
                                        }
                                    }

                                    @Override
                                    protected void handleError(Throwable error) {
                                        if (error instanceof ApiClient.ApiException) {
                                            String message = ((ApiClient.ApiException) error).getMessageText();
                                            ToastUtils.showMessage(message);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Shows the cached first page for gameId, if there is one, and then always requests a fresh
     * first page. This also happens when reading the cache fails.
     */
    private void loadCachedDiscovery() {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                // The cache read happens inside the subscription; a missing entry arrives as an
                // empty or null string, which skips parsing below.
                subscriber.onNext(CacheStore.getInstance().getDiscoveryInfo(gameId));
                subscriber.onCompleted();
            }
        })
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .compose(RxTransformers.schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleNext(Object data) {
                        applyCachedDiscovery((String) data);
                    }

                    protected void applyCachedDiscovery(String data) {
                        if (!TextUtils.isEmpty(data)) {
                            Gson gson = new Gson();
                            Discovery discovery = gson.fromJson(data, Discovery.class);
                            ArrayList<Object> items = new ArrayList<>();
                            // The adapter holds plain Objects, so the typed items are copied into
                            // an Object list.
                            for (Discovery.Item item : discovery.items) {
                                items.add(item);
                            }
                            adapter.setItems(items);
                            // Both cursors come from the cached page; the fresh first page
                            // requested next replaces them.
                            nextCursor = discovery.cursor;
                            lastCursor = discovery.cursor;
                        }
                        // Runs with or without a cache hit, so the list is always refreshed from
                        // the server.
                        loadDiscovery(null);
                    }

                    @Override
                    protected void handleError(Throwable error) {
                        loadDiscovery(null);
                    }
                });
    }

    /**
     * A null or empty cursor requests the first page: the response replaces the list and the cache
     * and sets lastCursor. A cursor asks for the next page, which is appended unless its returned
     * cursor equals lastCursor. Example: with lastCursor c1, a load-more response carrying c2 is
     * appended and lastCursor becomes c2. A later response that returns c2 again appends nothing
     * and calls noMoreLoading.
     */
    private void loadDiscovery(final String cursor) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // Reads gameId and userConfig when the subscription runs, not when this method
                    // was called.
                    String response = discoveryApi.getDiscoveryList(CacheStore.getInstance().getDevConfig().tag, userConfig.url, gameId, cursor);
                    subscriber.onNext(response);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(this.bindUntilEvent(FragmentEvent.DESTROY))
                .compose(RxTransformers.schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleNext(Object data) {
                        applyResponse((String) data);
                    }

                    protected void applyResponse(String response) {
                        // Clears the gesture guard and stops both the refresh and load-more
                        // indicators, whichever gesture started the request.
                        loading = false;
                        recyclerView.refreshComplete();
                        recyclerView.loadMoreComplete();
                        if (!TextUtils.isEmpty(response)) {
                            Gson gson = new Gson();
                            Discovery discovery = gson.fromJson(response, Discovery.class);
                            ArrayList<Object> items = new ArrayList<>();
                            items.addAll(discovery.items);
                            if (TextUtils.isEmpty(cursor)) {
                                adapter.setItems(items);
                                // Only first pages are cached, so loadCachedDiscovery restores
                                // just the first page.
                                CacheStore.getInstance().saveDiscoveryInfo(gameId, response);
                                lastCursor = discovery.cursor;
                            } else if (!lastCursor.equals(discovery.cursor)) {
                                adapter.addItems(items);
                                lastCursor = discovery.cursor;
                            } else {
                                recyclerView.noMoreLoading();
                            }
                            // nextCursor follows every parsed response, including the one that
                            // ended paging.
                            nextCursor = discovery.cursor;
                        }
                    }

                    @Override
                    protected void handleError(Throwable error) {
                        // The error path also clears the guard and the indicators; without this,
                        // every later gesture would be ignored.
                        loading = false;
                        recyclerView.refreshComplete();
                        recyclerView.loadMoreComplete();
                        if (error instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) error).getMessageText());
                        }
                    }
                });
    }

    /**
     * Reloads the first page unless a request started here or in onLoadMore is still running.
     */
    @Override
    public void resetState() {
        if (!loading) {
            loading = true;
            loadDiscovery(null);
        }
    }

    /**
     * Requests the page after nextCursor under the same loading guard as resetState.
     */
    @Override
    public void onLoadMore() {
        if (!loading) {
            loading = true;
            loadDiscovery(nextCursor);
        }
    }

    /**
     * Holds Discovery.Item objects in one list. View type 0 is a discussion row, 1 is a vote row,
     * and any other item gets an empty placeholder view.
     */
    private class DiscoveryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Created once and only ever cleared or extended, so it is never null.
         */
        private ArrayList<Object> items = new ArrayList<>();

        public DiscoveryAdapter() {
        }

        /**
         * Copies the given entries into the adapter's own list, so later changes to the caller's
         * list do not reach the adapter.
         */
        public void setItems(ArrayList<Object> items) {
            if (this.items != null) {
                this.items.clear();
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        /**
         * A null or empty page is ignored, so an empty response does not redraw the list.
         */
        public void addItems(ArrayList<Object> items) {
            if (this.items != null && items != null && items.size() > 0) {
                this.items.addAll(items);
                notifyDataSetChanged();
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh = null;
            // Maps the type from getItemViewType to a layout; other values get a blank view, so
            // unknown item types show as empty rows instead of failing.
            switch (viewType) {
                case 0:
                    vh = new DiscussionHolder(LayoutInflater.from(DiscoveryFragment.this.getActivity()).inflate(R.layout.gamebox_discovery_item_discussion, parent, false));
                    break;
                case 1:
                    vh = new VoteHolder(LayoutInflater.from(DiscoveryFragment.this.getActivity()).inflate(R.layout.gamebox_discovery_item_vote, parent, false));
                    break;
                default:
                    vh = new RecyclerView.ViewHolder(new View(parent.getContext())) {
                    };
                    break;
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
            // Every row type except the placeholder casts this entry to Discovery.Item.
            final Object object = items.get(position);
            if (vh instanceof VoteHolder) {
                final Discovery.Item discoveryItem = (Discovery.Item) object;
                VoteView voteView = (VoteView) vh.itemView.findViewById(R.id.voteView);
                // end_time is in seconds; it is multiplied by 1000 below because Date takes
                // milliseconds.
                long endTime = discoveryItem.info.end_time;
                voteView.setTitle(discoveryItem.info.title)
                        .setOptions(discoveryItem.info.options)
                        .buildOptionViews();
                // The vote prompt is shown only when the user has no recorded option and the vote
                // is still valid; otherwise the results are shown.
                if (TextUtils.isEmpty(discoveryItem.info.vote_option_id) && discoveryItem.info.valid) {
                    voteView.setMessage("投票时间截止至" + new SimpleDateFormat("yyyy/MM/dd").format(new Date(endTime * 1000)))
                            .setOnVoteListener(new VoteView.VoteOptionListener() {
                                @Override
                                public void onVoteOption(final String itemId, int selectedIndex) {
                                    Observable.create(new Observable.OnSubscribe<Discovery.Item>() {
                                        @Override
                                        public void call(Subscriber<? super Discovery.Item> subscriber) {
                                            try {
                                                // Sends the item id and the chosen option id; the
                                                // server answers with the updated item.
                                                Discovery.Item item = discoveryApi.voteDiscovery(CacheStore.getInstance().getDevConfig().tag, userConfig.url, discoveryItem.id, itemId);
                                                subscriber.onNext(item);
                                                subscriber.onCompleted();
                                            } catch (ApiClient.ApiException e) {
                                                subscriber.onError(e);
                                            }
                                        }
                                    })
                                            .compose(DiscoveryFragment.this.bindToLifecycle())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribeOn(Schedulers.io())
                                            .subscribe(new Subscriber<Discovery.Item>() {
                                                @Override
                                                public void onCompleted() {
                                                }

                                                @Override
                                                public void onError(Throwable error) {
                                                    if (error instanceof ApiClient.ApiException) {
                                                        ToastUtils.showMessage(((ApiClient.ApiException) error).getMessageText());
                                                    }
                                                }

                                                @Override
                                                public void onNext(Discovery.Item item) {
                                                    if (item != null) {
                                                        // Each option's share is its amount divided by the
                                                        // total. Example: amounts 3 and 1 give 0.75 and
                                                        // 0.25.
                                                        int total = 0;
                                                        for (Discovery.Option option : item.info.options) {
                                                            total += option.amount;
                                                        }
                                                        ArrayList<VoteView.VotePercentage> votes = new ArrayList<>();
                                                        for (Discovery.Option option : item.info.options) {
                                                            votes.add(new VoteView.VotePercentage((float) option.amount / total));
                                                        }
                                                        // itemId is the option the user picked, passed so
                                                        // the view can show which option that was.
                                                        voteView.showResult(itemId, votes);

                                                        // The server's item replaces the old vote item with
                                                        // the same id. A later rebind of this row then sees
                                                        // a recorded option and shows results instead of the
                                                        // prompt. No notify is sent, so the row on screen
                                                        // keeps what showResult drew.
                                                        int index = -1;
                                                        for (Object obj : DiscoveryAdapter.this.items) {
                                                            if (obj instanceof Discovery.Item && ((Discovery.Item) obj).type.equals(DiscoveryItemType.vote.toString()) && ((Discovery.Item) obj).id.equals(item.id)) {
                                                                index = DiscoveryAdapter.this.items.indexOf(obj);
                                                                break;
                                                            }
                                                        }
                                                        if (index != -1) {
                                                            DiscoveryAdapter.this.items.remove(index);
                                                            DiscoveryAdapter.this.items.add(index, item);
                                                        }
                                                    }
                                                }
                                            });
                                }
                            });
                } else {
                    // Same percentage calculation, but a total of 0 gives 0 for every option.
                    int total = 0;
                    for (Discovery.Option option : discoveryItem.info.options) {
                        total += option.amount;
                    }
                    ArrayList<VoteView.VotePercentage> votes = new ArrayList<>();
                    for (Discovery.Option option : discoveryItem.info.options) {
                        votes.add(new VoteView.VotePercentage(total == 0 ? 0f : (float) option.amount / total));
                    }
                    voteView.showResultWithAnimation(discoveryItem.info.vote_option_id, votes);
                    // Reaching here with no recorded option means the vote is no longer valid and
                    // the user never voted, so the closed message is shown.
                    if (TextUtils.isEmpty(discoveryItem.info.vote_option_id)) {
                        voteView.setMessage(DiscoveryFragment.this.getResources().getString(R.string.gamebox_vote_abort));
                    }
                }
            } else if (vh instanceof DiscussionHolder) {
                final Discovery.Item discoveryItem = (Discovery.Item) object;
                // The cover is 360/750 of the shorter screen side; example: 1080 * 360 / 750 = 518
                // after integer division.
                int imageHeight = (screenWidth * 360) / 750;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) ((DiscussionHolder) vh).container.getLayoutParams();
                lp.height = imageHeight;
                ((DiscussionHolder) vh).container.setLayoutParams(lp);
                ImageLoaderHelper.load(GameBoxApplication.getInstance(), ((DiscussionHolder) vh).coverView, discoveryItem.info.background_url);
                ((DiscussionHolder) vh).titleView.setText(discoveryItem.info.title);
                ((DiscussionHolder) vh).commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                    }
                });
                ((DiscussionHolder) vh).commentInput.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Posting is allowed only when the trimmed text is 3 to 140 characters
                        // long; example: "  ab " trims to 2 characters and disables the button.
                        String content = ((DiscussionHolder) vh).commentInput.getEditableText().toString().trim();
                        ((DiscussionHolder) vh).postButton.setEnabled(content.length() >= 3 && content.length() <= 140);
                    }
                });
                ((DiscussionHolder) vh).postButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(final View v) {
                        Observable.create(new Observable.OnSubscribe<Discuss.Comment>() {
                            @Override
                            public void call(Subscriber<? super Discuss.Comment> subscriber) {
                                try {
                                    // Sends the untrimmed input text, read on the background
                                    // thread when the subscription starts.
                                    Discuss.Comment comment = discoveryApi.postComment(CacheStore.getInstance().getDevConfig().tag, userConfig.url, discoveryItem.id, ((DiscussionHolder) vh).commentInput.getEditableText().toString());
                                    subscriber.onNext(comment);
                                    subscriber.onCompleted();
                                } catch (ApiClient.ApiException e) {
                                    subscriber.onError(e);
                                }
                            }
                        })
                                .compose(DiscoveryFragment.this.bindToLifecycle())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Subscriber<Discuss.Comment>() {
                                    @Override
                                    public void onCompleted() {
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        if (error instanceof ApiClient.ApiException) {
                                            ToastUtils.showMessage(((ApiClient.ApiException) error).getMessageText());
                                        }
                                    }

                                    @Override
                                    public void onNext(Discuss.Comment comment) {
                                        // Only rows whose item has comment display have a panel to
                                        // add the new comment to.
                                        if (((DiscussionHolder) vh).commentPanel != null) {
                                            ((DiscussionHolder) vh).commentPanel.postComment(comment, (byte) 1);
                                        }
                                        ((DiscussionHolder) vh).commentInput.setText("");
                                        // Hides the keyboard opened for the comment input, using
                                        // the clicked button's window token.
                                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        if (imm.isActive()) {
                                            imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                                        }
                                        FlurryAgent.logEvent("EVENT_DISCOVER_TOPIC_COMMENT");
                                    }
                                });
                    }
                });
                vh.itemView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        FlurryAgent.logEvent("EVENT_DISCOVER_TOPIC_DETAILS");
                        Intent intent = new Intent(DiscoveryFragment.this.getActivity(), DiscussionDetailActivity.class);
                        intent.putExtra("discussion_id", discoveryItem.id);
                        intent.putExtra("image_url", discoveryItem.info.background_url);
                        intent.putExtra("discussion_title", discoveryItem.info.title);
                        // Request code 102 sends the returned discussion id to onActivityResult,
                        // which clears that row's panel.
                        DiscoveryFragment.this.startActivityForResult(intent, 102);
                    }
                });
            }
        }

        /**
         * For discussion holders whose getAdapterPosition() is not -1, the panel is released and
         * dropped. onViewAttachedToWindow builds a fresh one when the holder is used again.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder vh) {
            if (vh instanceof DiscussionHolder && vh.getAdapterPosition() != -1) {
                if (((DiscussionHolder) vh).commentPanel != null) {
                    ((DiscussionHolder) vh).commentPanel.release();
                    ((DiscussionHolder) vh).commentPanel = null;
                }
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder vh) {
            super.onViewDetachedFromWindow(vh);
            // Only pauses, keeping the panel, so onViewAttachedToWindow can resume it if the same
            // item returns.
            if (vh instanceof DiscussionHolder && vh.getAdapterPosition() != -1) {
                if (((DiscussionHolder) vh).commentPanel != null) {
                    ((DiscussionHolder) vh).commentPanel.pause();
                }
            }
        }

        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder vh) {
            super.onViewAttachedToWindow(vh);
            if (vh instanceof DiscussionHolder) {
                // the list's header shifts holder positions by one
                int position = vh.getAdapterPosition() - 1;
                // Guards against positions past the list, for example after the item list was
                // cleared.
                if (position >= 0 && position < items.size()) {
                    Discovery.Item item = (Discovery.Item) items.get(position);
                    // Panels are created only for items with comment display turned on; other rows
                    // keep a null panel.
                    if (item.info.display_comment) {
                        if (((DiscussionHolder) vh).commentPanel == null) {
                            ((DiscussionHolder) vh).commentPanel = new BarrageManager((RxAppCompatActivity) DiscoveryFragment.this.getActivity(), item.id);
                            ((DiscussionHolder) vh).commentPanel.setDanmakuView(((DiscussionHolder) vh).danmakuView);
                        } else {
                            // A holder attached again for the same item resumes its paused panel.
                            // A holder reused for a different item releases the old panel and gets
                            // a new one for the new id.
                            if (((DiscussionHolder) vh).commentPanel.getKey().equals(item.id)) {
                                ((DiscussionHolder) vh).commentPanel.resume();
                            } else {
                                ((DiscussionHolder) vh).commentPanel.release();
                                ((DiscussionHolder) vh).commentPanel = null;
                                ((DiscussionHolder) vh).commentPanel = new BarrageManager((RxAppCompatActivity) DiscoveryFragment.this.getActivity(), item.id);
                                ((DiscussionHolder) vh).commentPanel.setDanmakuView(((DiscussionHolder) vh).danmakuView);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // The null check never matters here, because items is always assigned.
            return items == null ? 0 : items.size();
        }

        /**
         * Returns 0 for discussion items, 1 for vote items, and -1 for positions out of range or
         * unknown types, which onCreateViewHolder turns into a blank row.
         */
        @Override
        public int getItemViewType(int position) {
            if (position >= 0 && position < items.size()) {
                Object object = items.get(position);
                if (object instanceof Discovery.Item) {
                    if (DiscoveryItemType.discussion.toString().equals(((Discovery.Item) object).type)) {
                        return 0;
                    }
                    if (DiscoveryItemType.vote.toString().equals(((Discovery.Item) object).type)) {
                        return 1;
                    }
                }
            }
            return -1;
        }

        /**
         * Stores no views; onBindViewHolder looks up the VoteView again on each bind.
         */
        class VoteHolder extends RecyclerView.ViewHolder {
            public VoteHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * commentPanel starts null. It is created in onViewAttachedToWindow only for items with
         * display_comment, and is set back to null on release in onViewRecycled.
         */
        class DiscussionHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public DanmakuView danmakuView;
            public EditText commentInput;
            public TextView postButton;
            public BarrageManager commentPanel;
            public FrameLayout container;
            public ImageView coverView;

            /**
             * Looks up the row's views once, so binding and the panel callbacks can use the fields
             * directly.
             */
            public DiscussionHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.txt_title);
                coverView = (ImageView) itemView.findViewById(R.id.img);
                danmakuView = (DanmakuView) itemView.findViewById(R.id.danmaku_view);
                commentInput = (EditText) itemView.findViewById(R.id.edt);
                postButton = (TextView) itemView.findViewById(R.id.txt_post);
                container = (FrameLayout) itemView.findViewById(R.id.container);
            }
        }
    }
}
