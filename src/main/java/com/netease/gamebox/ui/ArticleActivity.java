/*
 * Lists one type of article for one game, given by the "type" and "gameId" extras, with
 * pull-to-refresh for newer items and load-more for older ones. onCreate sets up the list and
 * calls loadCache, which shows the stored JSON list and starts a refresh when that list is empty
 * or its MemoryCache entry is missing or expired. fetchArticles asks the server for articles
 * relative to latestTime or oldestTime, merges them with the stored list, saves the result and
 * moves both bounds. A tap opens PageActivity, then markRead probes the article's url and marks it
 * read or drops it.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Article;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.XListView;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ArticleActivity extends BaseActivity3 implements View.OnClickListener, XListView.OnXListViewListener {
    private XListView listView;
    private ArticleAdapter adapter;
    /**
     * Filled with the loaded config on loadCache's io thread.
     */
    private PayloadRecord session;
    private String type;
    private String gameId;
    /**
     * Display width in pixels, read once in onCreate and used by getView to size the thumbnails.
     */
    private int screenWidth = 0;
    /**
     * publish_time of the first shown article, sent as the anchor of a refresh; it stays 0 until a
     * list is known, so the first refresh over an empty store sends 0.
     */
    private int latestTime = 0;
    /**
     * publish_time of the last shown article, sent as the anchor of a load-more.
     */
    private int oldestTime = 0;
    private ProgressBar progressBar;
    /**
     * True while a fetch started by a pull runs; fetchArticles clears it in both onNext and
     * onError.
     */
    private boolean loading = false;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_article;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent() != null) {
            this.type = getIntent().getStringExtra("type");
            this.gameId = getIntent().getStringExtra("gameId");
        }
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        // Both extras are needed for the server request and the cache keys; without either, the
        // list is not set up.
        if (!TextUtils.isEmpty(this.type) && !TextUtils.isEmpty(this.gameId)) {
            this.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
            this.progressBar = (ProgressBar) findViewById(R.id.gamebox_actionbar_progressbar);
            this.listView = (XListView) findViewById(R.id.list);
            this.listView.setXListViewListener(this);
            this.listView.setPullLoadEnable(true);
            this.listView.setPullRefreshEnable(true);
            this.adapter = new ArticleAdapter();
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    // Because of the list header, the list's adapter is a HeaderViewListAdapter
                    // around ArticleAdapter, so the inner adapter is taken out for article
                    // lookups.
                    ArticleAdapter articleAdapter = (ArticleAdapter) ((HeaderViewListAdapter) adapterView.getAdapter()).getWrappedAdapter();
                    PackageManager packageManager = ArticleActivity.this.getPackageManager();
                    try {
                        String versionName = packageManager.getPackageInfo(ArticleActivity.this.getPackageName(), 0).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    // Position 0 is the list header
                    if (i - 1 >= 0) {
                        Article article = articleAdapter.getArticle(i - 1);
                        Intent intent = new Intent(ArticleActivity.this, PageActivity.class);
                        intent.putExtra("game_id", ArticleActivity.this.gameId);
                        intent.putExtra("discuss_id", article.discuss_id);
                        intent.putExtra("url", article.content_url);
                        // Only the first thumbnail's url is passed on, and only when there is one.
                        if (!(article == null || article.thumbs == null || article.thumbs.size() <= 0)) {
                            intent.putExtra("thumbs", article.thumbs.get(0).url);
                        }
                        intent.putExtra("title", article.title);
                        // The list type picks the PageType; any other type sends no "TYPE" extra.
                        if (ArticleType.strategy.equals(ArticleActivity.this.type)) {
                            intent.putExtra("TYPE", PageActivity.PageType.article_strategy.toString());
                        } else if (ArticleType.beauty.equals(ArticleActivity.this.type)) {
                            intent.putExtra("TYPE", PageActivity.PageType.article_beauty.toString());
                        } else if (ArticleType.comit.equals(ArticleActivity.this.type)) {
                            intent.putExtra("TYPE", PageActivity.PageType.article_comit.toString());
                        }
                        ArticleActivity.this.startActivity(intent);
                        // The adapter index and url let markRead find the article again once the
                        // reply comes.
                        ArticleActivity.this.markRead(i - 1, article.content_url);
                        ((TextView) view.findViewById(R.id.title)).setTextColor(ArticleActivity.this.getResources().getColor(R.color.gamebox_color_article_has_read));
                    }
                }
            });
            // Stored articles are shown first; loadCache starts a server fetch only when it is
            // needed.
            loadCache();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    @Override
    public void onRefresh() {
        // While a refresh runs, load-more is turned off so the two pulls cannot overlap;
        // fetchArticles turns both on again when it ends.
        if (!this.loading) {
            this.loading = true;
            this.listView.setPullLoadEnable(false);
            fetchArticles(this.latestTime, LoadType.refresh);
        }
    }

    @Override
    public void onLoadMore() {
        if (!this.loading) {
            this.loading = true;
            this.listView.setPullRefreshEnable(false);
            // Load-more asks for articles around the oldest one shown, with refresh turned off
            // meanwhile.
            fetchArticles(this.oldestTime, LoadType.loadMore);
        }
    }

    private void loadCache() {
        Observable.create(new Observable.OnSubscribe<ArrayList<Article>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Article>> subscriber) {
                try {
                    ArticleActivity.this.session = new ConfigLoader(ArticleActivity.this).loadConfig();
                    subscriber.onNext((ArrayList<Article>) new Gson().fromJson(CacheStore.getInstance().getArticle(ArticleActivity.this.gameId, ArticleActivity.this.type), new TypeToken<ArrayList<Article>>() {
                    }.getType()));
                    subscriber.onCompleted();
                } catch (Throwable th) {
                    subscriber.onError(th);
                }
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ArrayList<Article>>() {
            @Override
            public void onStart() {
                ArticleActivity.this.progressBar.setVisibility(0);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable th) {
                ArticleActivity.this.progressBar.setVisibility(8);
            }

            @Override
            public void onNext(ArrayList<Article> arrayList) {
                ArticleActivity.this.progressBar.setVisibility(8);
                // setArticles ignores null, so a null list leaves the adapter unchanged and counts
                // as empty below.
                ArticleActivity.this.adapter.setArticles(arrayList);
                if (arrayList != null && arrayList.size() > 0) {
                    // The first and last entries give the refresh and load-more anchors; with a
                    // single article both are the same time.
                    ArticleActivity.this.latestTime = arrayList.get(0).publish_time;
                    ArticleActivity.this.oldestTime = arrayList.get(arrayList.size() - 1).publish_time;
                }
                CacheModels.CacheEntry entry = MemoryCache.get(ArticleActivity.this.gameId + ArticleActivity.this.type, "cache_article_time");
                // Example: a stored list of 20 articles whose entry has not expired is shown
                // without a fetch; an empty list, or no entry under gameId + type, triggers a
                // refresh from latestTime.
                if (arrayList == null || arrayList.size() <= 0 || entry == null || entry.isExpired()) {
                    ArticleActivity.this.fetchArticles(ArticleActivity.this.latestTime, LoadType.refresh);
                }
            }
        });
    }

    /**
     * time is the anchor publish_time and loadType a LoadType code; both go to the server
     * unchanged.
     */
    private void fetchArticles(final int time, final int loadType) {
        Observable.create(new Observable.OnSubscribe<ArrayList<Article>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Article>> subscriber) {
                try {
                    PayloadRecord loadConfig = new ConfigLoader(ArticleActivity.this).loadConfig();
                    // The current login's url is read at request time; only ApiException is caught
                    // and passed to onError.
                    subscriber.onNext(new ApiClient(ArticleActivity.this).fetchArticlesByKey(loadConfig.tag, CacheStore.getInstance().getCurrentLogin().url, ArticleActivity.this.gameId, ArticleActivity.this.type, time, loadType));
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ArrayList<Article>>() {
            @Override
            public void onStart() {
                ArticleActivity.this.progressBar.setVisibility(0);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable th) {
                // Both pulls are stopped and turned on again; only an ApiException shows its
                // message, and other errors stay silent.
                ArticleActivity.this.progressBar.setVisibility(8);
                ArticleActivity.this.loading = false;
                ArticleActivity.this.listView.stopRefresh();
                ArticleActivity.this.listView.stopLoadMore();
                ArticleActivity.this.listView.setPullRefreshEnable(true);
                ArticleActivity.this.listView.setPullLoadEnable(true);
                if (th instanceof ApiClient.ApiException) {
                    ToastUtils.showMessage(((ApiClient.ApiException) th).getMessageText());
                }
            }

            @Override
            public void onNext(ArrayList<Article> arrayList) {
                ArticleActivity.this.progressBar.setVisibility(8);
                ArticleActivity.this.loading = false;
                ArticleActivity.this.listView.stopRefresh();
                ArticleActivity.this.listView.stopLoadMore();
                ArticleActivity.this.listView.setPullRefreshEnable(true);
                ArticleActivity.this.listView.setPullLoadEnable(true);
                // A null or empty answer leaves the list, the store and the bounds unchanged.
                if (arrayList != null && arrayList.size() > 0) {
                    String cached = CacheStore.getInstance().getArticle(ArticleActivity.this.gameId, ArticleActivity.this.type);
                    ArrayList<Article> cachedList = (ArrayList<Article>) new Gson().fromJson(cached, new TypeToken<ArrayList<Article>>() {
                    }.getType());
                    if (cachedList == null) {
                        cachedList = new ArrayList<>();
                    }
                    // Older articles are appended behind the cached ones
                    if (loadType == LoadType.loadMore) {
                        // Load-more example: stored [A, B, C] and answer [C, D] keep D only and
                        // store [A, B, C, D]; an answer [B, C] that is wholly stored shows no more
                        // data and returns before saving. Matching uses Article's equals.
                        if (cachedList.containsAll(arrayList)) {
                            ArticleActivity.this.listView.showNoMoreData();
                            return;
                        }
                        arrayList.removeAll(cachedList);
                        cachedList.addAll(arrayList);
                    }
                    // Newer articles are put in front of the cached ones
                    if (loadType == LoadType.refresh) {
                        // Refresh example: answer [X, A] over stored [A, B] gives [X, A, B], new
                        // items first.
                        arrayList.removeAll(cachedList);
                        arrayList.addAll(cachedList);
                        // This is the entry that loadCache checks for expiry, under gameId + type
                        // and "cache_article_time"; it is created if missing and then given gameId
                        // through withValue.
                        CacheModels.CacheEntry entry = MemoryCache.get(ArticleActivity.this.gameId + ArticleActivity.this.type, "cache_article_time");
                        if (entry == null) {
                            entry = new CacheModels.CacheEntry<>();
                            MemoryCache.putNested(ArticleActivity.this.gameId + ArticleActivity.this.type, "cache_article_time", entry);
                        }
                        entry.withValue(ArticleActivity.this.gameId);
                        cachedList = arrayList;
                    }
                    // The merged list replaces both the stored JSON and the adapter's list.
                    CacheStore.getInstance().saveArticle(ArticleActivity.this.gameId, ArticleActivity.this.type, new Gson().toJson(cachedList));
                    ArticleActivity.this.adapter.setArticles(cachedList);
                    // cachedList is the merged list in both cases, so its first and last entries
                    // bound everything shown.
                    if (cachedList.size() > 0) {
                        ArticleActivity.this.latestTime = cachedList.get(0).publish_time;
                        ArticleActivity.this.oldestTime = cachedList.get(cachedList.size() - 1).publish_time;
                    }
                }
            }
        });
    }

    /**
     * The article is found again by url when the answer comes, as the list may have changed since
     * the click. A failed request is ignored, and the stored read state stays unchanged.
     */
    private void markRead(final int position, final String url) {
        Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                try {
                    // The request goes out when the response code is read, on the io thread.
                    HttpURLConnection connection = ArticleActivity.openConnection(url);
                    int code;
                    // disconnect in finally frees the connection even when reading the code
                    // throws; the IOException then goes to onError.
                    try {
                        code = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                    subscriber.onNext(Integer.valueOf(code));
                    subscriber.onCompleted();
                } catch (IOException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Integer>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable th) {
            }

            @Override
            public void onNext(Integer num) {
                ArrayList<Article> articles = ArticleActivity.this.adapter.getArticles();
                int index = -1;
                // The first article with the same url is the one changed.
                for (int k = 0; k < articles.size(); k++) {
                    if (TextUtils.equals(articles.get(k).content_url, url)) {
                        index = k;
                        break;
                    }
                }
                // If the article left the list before the reply came, nothing changes.
                if (index < 0) {
                    return;
                }
                // Articles whose page is gone are dropped from the list
                if (num.intValue() == 404) {
                    articles.remove(index);
                    ArticleActivity.this.adapter.notifyDataSetChanged();
                } else {
                    // has_read is set on the adapter's own list, so the title color follows the
                    // next time getView draws that row; no notify is made here.
                    articles.get(index).has_read = true;
                }
                // The whole adapter list, with the change, replaces the stored JSON.
                CacheStore.getInstance().saveArticle(ArticleActivity.this.gameId, ArticleActivity.this.type, new Gson().toJson(ArticleActivity.this.adapter.getArticles()));
            }
        });
    }

    /**
     * Only builds the connection; markRead sends the request by reading the response code.
     */
    private static HttpURLConnection openConnection(String str) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
        // Caching is off so each probe reaches the server.
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setDoInput(true);
        return httpURLConnection;
    }

    /**
     * These strings are the values of the "type" extra, part of the cache keys, and checked in
     * getView for the thumbnail height.
     */
    public static final class ArticleType {
        public static String strategy = "article_strategy";
        public static String beauty = "article_beauty";
        public static String comit = "article_comit";
    }

    /**
     * Codes passed to the server and compared in fetchArticles to pick the merge order.
     */
    public static final class LoadType {
        public static int refresh = 0;
        public static int loadMore = 1;
    }

    private class ArticleAdapter extends BaseAdapter {
        private ArrayList<Article> articles = new ArrayList<>();

        @Override
        public Object getItem(int i) {
            return getArticle(i);
        }

        /**
         * Copies the given entries into the adapter's own list and ignores null.
         */
        public void setArticles(ArrayList<Article> arrayList) {
            if (arrayList != null) {
                this.articles.clear();
                this.articles.addAll(arrayList);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return this.articles == null ? 0 : this.articles.size();
        }

        public Article getArticle(int i) {
            return this.articles.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Returns the internal list, not a copy, so markRead's edits change what the adapter
         * shows.
         */
        public ArrayList<Article> getArticles() {
            return this.articles;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A row is built once with its holder kept as the view's tag, and later calls reuse
            // it.
            if (view == null || view.getTag() == null) {
                view = LayoutInflater.from(ArticleActivity.this).inflate(R.layout.gamebox_activity_article_item, null);
                viewHolder = new ViewHolder();
                viewHolder.container = view.findViewById(R.id.container);
                viewHolder.titleView = (TextView) view.findViewById(R.id.title);
                viewHolder.layout = (LinearLayout) view.findViewById(R.id.lin);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.titleView.setText(getArticle(i).title);
            viewHolder.titleView.setTextColor(getArticle(i).has_read ? ArticleActivity.this.getResources().getColor(R.color.gamebox_color_article_has_read) : ArticleActivity.this.getResources().getColor(R.color.gamebox_color_black));
            // Three thumbnails share the row width
            int imageWidth = ((ArticleActivity.this.screenWidth - (ViewUtils.dpToPx(ArticleActivity.this, 10.0f) * 2)) - (ViewUtils.dpToPx(ArticleActivity.this, 3.0f) * 6)) / 3;
            int imageHeight;
            // Heights keep fixed ratios: 322 px wide gives 373 px for beauty (322 * 250 / 215.62)
            // and 239 px otherwise (322 * 162 / 217.9).
            if (ArticleActivity.this.type.equals(ArticleType.beauty)) {
                imageHeight = (int) (((double) (imageWidth * 250)) / 215.62d);
            } else {
                imageHeight = (int) (((double) (imageWidth * 162)) / 217.9d);
            }
            // A reused row still holds the previous article's images, so they are removed first.
            viewHolder.layout.removeAllViews();
            int count = 0;
            for (Article.Url next : getArticle(i).thumbs) {
                // Stops after three thumbnails.
                if (count > 2) {
                    break;
                }
                count++;
                ImageView imageView = new ImageView(ArticleActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
                layoutParams.leftMargin = ViewUtils.dpToPx(ArticleActivity.this, 3.0f);
                layoutParams.rightMargin = ViewUtils.dpToPx(ArticleActivity.this, 3.0f);
                imageView.setLayoutParams(layoutParams);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The default drawable is set first so the row shows it while the image loads.
                imageView.setImageDrawable(ArticleActivity.this.getResources().getDrawable(R.drawable.game_default_netease));
                // URLs with either listed prefix get a resize query with the pixel width and
                // height, and others are loaded as they are; the default drawable is passed for
                // both drawable arguments.
                ImageLoaderHelper.loadWithPlaceholder(ArticleActivity.this, imageView, (next.url.startsWith("https://cdn.example/gamebox/") || next.url.startsWith("http://cdn.example/gamebox/")) ? next.url + "?fop=imageView/0/w/" + imageWidth + "/h/" + imageHeight : next.url, R.drawable.game_default_netease, R.drawable.game_default_netease);
                viewHolder.layout.addView(imageView);
            }
            return view;
        }

        class ViewHolder {
            public View container;
            public TextView titleView;
            public LinearLayout layout;
        }
    }
}
