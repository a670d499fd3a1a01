/*
 * Shows a game's daily news as a pull-to-refresh list of groups, each with one headline entry and
 * a nested list of further entries. onCreate reads the game id from the intent, restores the last
 * groups, cursor and save time from CacheStore, and calls loadDailyNews only when nothing is
 * cached or the cache is older than the configured refresh interval. loadDailyNews fetches on an
 * IO thread and merges the result into the shared groups field on the main thread. It then writes
 * groups, cursor and save time back to the cache. NewsAdapter renders groups, and taps open
 * PageActivity with the entry's URL.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.DailyNews;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NewsListActivity extends BaseActivity implements XListView.OnXListViewListener {
    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_list;
    }

    private XListView listView;

    private NewsAdapter adapter;
    /**
     * Groups the adapter renders. This stays null until a cached copy is parsed or a response
     * arrives, and getCount reports 0 while it is null.
     */
    private ArrayList<DailyNews.DailyNewsGroup> groups;
    private String gameId;
    /**
     * Cursor read from the cache and sent with every request. The code here never changes it, only
     * writes it back after a load. When it is empty, a response replaces the cached groups instead
     * of being merged with them.
     */
    private String lastId;
    /**
     * Blocks a second pull-to-refresh while one is in flight. Only onRefresh sets it, and both
     * onError and onNext clear it, so the initial load from onCreate is not guarded by it.
     */
    private boolean loadingMore = false;
    /**
     * Ensures only the first request of this activity shows the loading indicator. onStart clears
     * it whatever the outcome.
     */
    private boolean firstLoad = true;
    /**
     * Parsed from the cached config. When it is null, the refresh interval counts as 0, so any
     * non-zero cache age triggers a reload.
     */
    private AppConfig appConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Refresh by pull is enabled and pull-to-load is disabled here and again in onRefresh, so
        // onLoadMore's empty body is never needed.
        listView = (XListView) findViewById(R.id.list);
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
        } else {
            gameId = intent.getStringExtra("game_id");


            // A missing or empty game_id ends the activity, because every cache key, request and
            // analytics event below uses it.
            if (gameId == null || TextUtils.isEmpty(gameId)) {
                finish();
            } else {
                AccountRecord cachedConfig = CacheStore.getInstance().getAppConfig();
                // The cached AppConfig is stored as JSON in the record's token field.
                appConfig = cachedConfig == null ? null : new Gson().fromJson(cachedConfig.token, AppConfig.class);
                lastId = CacheStore.getInstance().getDailyCursor(gameId);
                String oldJson = CacheStore.getInstance().getDailyNews(gameId);

                // Cached groups are parsed before the adapter is attached, so they appear at once,
                // before any network result.
                if (!TextUtils.isEmpty(oldJson)) {
                    groups = new Gson().fromJson(oldJson, new TypeToken<ArrayList<DailyNews.DailyNewsGroup>>() {
                    }.getType());
                }
                adapter = new NewsAdapter();
                listView.setAdapter(adapter);

                // Reloads when the cache is empty or stale, in epoch seconds. For example, saved
                // at 1000, now 1400 and refresh_interval 300 gives 400 > 300, so it reloads. At
                // now 1200 the age is 200, so the cached list stays.
                if (groups == null || groups.size() <= 0 || new Date().getTime() / 1000 - CacheStore.getInstance().getDailySaveTime(gameId) > (appConfig == null ? 0 : appConfig.refresh_interval)) {
                    loadDailyNews();
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        // A refresh while loadingMore is true is dropped. The list's refresh state is then left to
        // the running request's callbacks.
        if (!loadingMore) {
            loadingMore = true;
            listView.setPullLoadEnable(false);
            loadDailyNews();
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * The OnSubscribe body runs on an IO thread (subscribeOn) and the Subscriber callbacks run on
     * the main thread (observeOn), so only the callbacks touch views and groups. Only ApiException
     * is routed to onError from the body.
     */
    private void loadDailyNews() {
        Observable.create(new Observable.OnSubscribe<DailyNews>() {
            @Override
            public void call(Subscriber<? super DailyNews> subscriber) {
                try {
                    // The loaded config supplies the tag, and the current login supplies the URL.
                    // Both must be available before the request is built.
                    PayloadRecord payloadRecord = new ConfigLoader(getContext()).loadConfig();
                    subscriber.onNext(
                            new ApiClient(getContext())
                                    .getDailyNews(payloadRecord.tag, CacheStore.getInstance().getCurrentLogin().url, gameId, lastId)
                    );
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new Subscriber<DailyNews>() {
                            @Override
                            public void onStart() {
                                // The loading indicator shows only for the first request. Later
                                // refreshes show no indicator from here.
                                if (firstLoad) {
                                    showLoading(true);
                                }
                                firstLoad = false;
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                // Every failure resets the refresh guard and both list footers so
                                // the user can pull again. Only ApiException carries a message
                                // text to show.
                                loadingMore = false;
                                listView.stopRefresh();
                                listView.stopLoadMore();
                                showLoading(false);
                                if (e instanceof ApiClient.ApiException) {
                                    ToastUtils.showMessage(((ApiClient.ApiException) e).getMessageText());
                                }
                            }

                            @Override
                            public void onNext(DailyNews res) {
                                showLoading(false);
                                loadingMore = false;
                                listView.stopRefresh();
                                listView.stopLoadMore();
                                ArrayList<DailyNews.DailyNewsGroup> news = res.data;

                                // Merges cached groups into the response by id. With cached A,B
                                // and response B,C, the result is B,C,A when lastId is set. When
                                // lastId is empty, groups is cleared first, so the result is just
                                // B,C.
                                if (groups != null) {
                                    if (TextUtils.isEmpty(lastId)) {
                                        groups.clear();
                                    }

                                    // keep cached groups that the response does not contain
                                    for (DailyNews.DailyNewsGroup oldGroup : groups) {
                                        boolean exist = false;

                                        for (DailyNews.DailyNewsGroup newGroup : news) {
                                            if (newGroup.id.equals(oldGroup.id)) {
                                                exist = true;
                                            }
                                        }

                                        if (!exist) {
                                            news.add(oldGroup);
                                        }
                                    }
                                }

                                // The response list, with any kept old groups appended, becomes
                                // the new shared list.
                                groups = news;

                                // Groups, cursor and save time are persisted together. The seconds
                                // value saved here is what the staleness check in onCreate
                                // compares against.
                                CacheStore.getInstance().saveDailyNews(gameId, new Gson().toJson(groups));
                                CacheStore.getInstance().saveDailyCursor(gameId, lastId);
                                CacheStore.getInstance().saveDailySaveTime(gameId, new Date().getTime() / 1000);
                                adapter.notifyDataSetChanged();
                            }
                        }
                );
    }

    /**
     * Renders one row per group from the activity's groups field. It must only be asked for
     * positions below getCount.
     */
    private class NewsAdapter extends BaseAdapter {
        /**
         * Dates older than two days are shown as month and day only, with no year.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日");

        @Override
        public Object getItem(int position) {
            return getGroup(position);
        }

        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
        }

        public DailyNews.DailyNewsGroup getGroup(int index) {
            return groups.get(index);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view set below must be reset for each group.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.gamebox_newsgroup_item, parent, false);
            }

            final DailyNews.DailyNewsGroup group = getGroup(position);
            TextView date = (TextView) convertView.findViewById(R.id.date);
            Date reportTime = new Date(group.create_time * 1000L);
            Date now = new Date();
            // Days are counted by dividing epoch milliseconds by 86,400,000, so day boundaries
            // fall at UTC midnight. For example, create_time 90000 seconds is 90,000,000 ms, which
            // is day 1.
            long reportDaysNumber = reportTime.getTime() / (24l * 60 * 60 * 1000);
            long todayNumber = now.getTime() / (24l * 60 * 60 * 1000);

            // The day gap picks the label: 0, 1 and 2 days get fixed relative words, and anything
            // else falls back to the formatted date.
            if (reportDaysNumber == todayNumber) {
                date.setText("今天");
            } else if (todayNumber - reportDaysNumber == 1) {
                date.setText("昨天");
            } else if (todayNumber - reportDaysNumber == 2) {
                date.setText("前天");
            } else {
                date.setText(dateFormat.format(reportTime));
            }

            TextView title = (TextView) convertView.findViewById(R.id.title);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            ListView otherNews = (ListView) convertView.findViewById(R.id.other_news);
            // Clears the title, image and click handler left from a recycled row, so a group with
            // no type-1 item shows a blank title, the default large image and no click.
            title.setText("");
            imageView.setImageResource(R.drawable.gamebox_news_img_large);
            convertView.findViewById(R.id.news_main).setOnClickListener(null);

            final ArrayList<DailyNews.DailyNewsGroup.Item> other = new ArrayList<DailyNews.DailyNewsGroup.Item>();

            // Items of type 1 fill the headline area. If several exist, the last one's title,
            // image and click target win. All other items go to the nested list in their original
            // order.
            for (final DailyNews.DailyNewsGroup.Item item : group.items) {
                if (item.type == 1) {
                    title.setText(item.title);

                    if (TextUtils.isEmpty(item.image)) {
                        imageView.setImageResource(R.drawable.gamebox_news_img_large);
                    } else {
                        ImageLoaderHelper.load(NewsListActivity.this, imageView, item.image);
                    }

                    convertView.findViewById(R.id.news_main).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("game_id", gameId);
                            FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT", params);
                            Intent intent = new Intent(getContext(), PageActivity.class);
                            intent.putExtra("title", item.title);
                            intent.putExtra("url", item.content_url);
                            intent.putExtra("discuss_id", item.discuss_id);
                            intent.putExtra("game_id", gameId);
                            intent.putExtra("TYPE", PageActivity.PageType.daily_news.toString());
                            intent.putExtra("thumbs", item.image);
                            startActivity(intent);
                        }
                    });
                } else {
                    // not main
                    other.add(item);
                }
            }

            // A fresh adapter is built over this group's non-headline items on every getView call.
            otherNews.setAdapter(new BaseAdapter() {
                @Override
                public Object getItem(int i) {
                    return getItemAt(i);
                }

                @Override
                public int getCount() {
                    return other.size();
                }

                public DailyNews.DailyNewsGroup.Item getItemAt(int index) {
                    return other.get(index);
                }

                @Override
                public long getItemId(int i) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.gamebox_news_item, parent, false);
                    }

                    ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    DailyNews.DailyNewsGroup.Item item = getItemAt(position);
                    title.setText(item.title);

                    if (TextUtils.isEmpty(item.image)) {
                        imageView.setImageResource(R.drawable.gamebox_news_img_small);
                    } else {
                        ImageLoaderHelper.load(NewsListActivity.this, imageView, item.image);
                    }

                    return convertView;
                }
            });

            // Opens the tapped nested item in PageActivity, after logging the same analytics event
            // as the headline tap.
            otherNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    final DailyNews.DailyNewsGroup.Item item = other.get(i);
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("game_id", gameId);
                    FlurryAgent.logEvent("EVENT_GAME_DAILY_NEWS_CONTENT", params);
                    Intent intent = new Intent(getContext(), PageActivity.class);
                    intent.putExtra("title", item.title);
                    intent.putExtra("url", item.content_url);
                    intent.putExtra("discuss_id", item.discuss_id);
                    intent.putExtra("TYPE", PageActivity.PageType.daily_news.toString());
                    intent.putExtra("thumbs", item.image);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
