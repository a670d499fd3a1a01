/*
 * Lists announcements for one game, given by the game_id extra, in a pull-to-refresh XListView.
 * onResume takes the list from MemoryCache under the game id and hotspot_announcement if an
 * unexpired entry exists; otherwise it calls loadAnnouncements. That method loads the config and
 * the list on an io thread using the current login token and delivers results on the main thread.
 * A successful load replaces the list, refreshes the adapter and writes the cache entry, and the
 * loading flag keeps pull refreshes from overlapping. Tapping a row logs an analytics event and
 * opens PageActivity for that announcement.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Announcements;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnnouncementActivity extends LoadingActivity implements AdapterView.OnItemClickListener, XListView.OnXListViewListener {
    private XListView listView;
    private ApiClient adApi;
    /**
     * Null until the first load or cache hit; the adapter treats null as an empty list.
     */
    private ArrayList<Announcements> announcements;
    private AnnouncementAdapter adapter;
    /**
     * Set only by onRefresh and cleared by either load outcome. Loads started from onResume do not
     * set it.
     */
    private boolean loading = false;
    /**
     * Key for both the API request and the MemoryCache entry.
     */
    private String gameId;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_announcement;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listView = (XListView) findViewById(R.id.list);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gamebox_divider)));
        listView.setDividerHeight(1);
        // Load more stays disabled, and onLoadMore does nothing.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        adApi = new ApiClient(this);
        adapter = new AnnouncementAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            gameId = intent.getStringExtra("game_id");
            if (gameId == null) {
                finish();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Ignored while a refresh is running, and load more is disabled again on each refresh.
        if (!loading) {
            loading = true;
            listView.setPullLoadEnable(false);
            loadAnnouncements();
        }
    }

    @Override
    public void onLoadMore() {
        // not supported
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cache entries are nested by game id, then by the hotspot_announcement key.
        CacheModels.CacheEntry<ArrayList<Announcements>> entry = MemoryCache.get(gameId, "hotspot_announcement");
        if (entry == null || entry.isExpired()) {
            loadAnnouncements();
        } else {
            announcements = entry.value;
            adapter.notifyDataSetChanged();
        }
    }

    private void loadAnnouncements() {
        Observable.create(new Observable.OnSubscribe<ArrayList<Announcements>>() {
            @Override
            public void call(Subscriber<? super ArrayList<Announcements>> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    // The token comes from the current login's url field, in DownloadRecord's
                    // login layout.
                    ArrayList<Announcements> data = adApi.getAnnouncements(config.tag, CacheStore.getInstance().getCurrentLogin().url, gameId);
                    subscriber.onNext(data);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(this.<ArrayList<Announcements>>bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ArrayList<Announcements>>() {
                    @Override
                    public void onStart() {
                        showLoading(true);
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors reset the same UI state as a success, but keep the previous list.
                        // A message is shown only for ApiException.
                        showLoading(false);
                        loading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        if (e instanceof ApiClient.ApiException) {
                            ToastUtils.showMessage(((ApiClient.ApiException) e).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ArrayList<Announcements> data) {
                        showLoading(false);
                        loading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        announcements = data;
                        adapter.notifyDataSetChanged();
                        // Reuses the existing cache entry or creates and registers one before
                        // withValue, so a later onResume can take the list from the cache.
                        CacheModels.CacheEntry<ArrayList<Announcements>> entry = MemoryCache.get(gameId, "hotspot_announcement");
                        if (entry == null) {
                            entry = new CacheModels.CacheEntry<>();
                            MemoryCache.putNested(gameId, "hotspot_announcement", entry);
                        }
                        entry.withValue(announcements);
                    }
                });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Map<String, String> params = new HashMap<>();
        params.put("game_id", gameId);
        FlurryAgent.logEvent("EVENT_GAME_NOTIFICATION_CONTENT", params);

        Intent intent = new Intent(getActivityContext(), PageActivity.class);
        // Positions are offset by one: position i opens announcements.get(i - 1), so tapping
        // position 3 opens the item at index 2. Position 0 opens nothing.
        if (i - 1 >= 0) {
            intent.putExtra("title", announcements.get(i - 1).title);
            intent.putExtra("url", announcements.get(i - 1).content_url);
            intent.putExtra("discuss_id", announcements.get(i - 1).discuss_id);
            intent.putExtra("TYPE", PageActivity.PageType.announcements.toString());
            intent.putExtra("summary", announcements.get(i - 1).summary);
            startActivity(intent);
        }
    }

    private class AnnouncementAdapter extends BaseAdapter {
        /**
         * One formatter is shared by all rows and used only from getView.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public int getCount() {
            return announcements == null ? 0 : announcements.size();
        }

        @Override
        public Object getItem(int i) {
            return getAnnouncement(i);
        }

        public Announcements getAnnouncement(int i) {
            return announcements.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks rely on the position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row is reused when given; otherwise a new row is inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivityContext());
                view = inflater.inflate(R.layout.gamebox_news_announcements, viewGroup, false);
            }
            Announcements announcement = getAnnouncement(i);
            TextView category = (TextView) view.findViewById(R.id.txt_category);
            TextView created = (TextView) view.findViewById(R.id.txt_date);
            TextView title = (TextView) view.findViewById(R.id.title);
            // Without a category the badge is blanked and the title is shown plain.
            if (announcement.category == null) {
                category.setText("");
                category.setBackgroundDrawable(null);
                title.setText(announcement.title);
                // create_time is in seconds; multiplying by 1000L converts it to milliseconds in
                // long arithmetic, so 1,500,000,000 becomes 1,500,000,000,000 without int
                // overflow.
                created.setText(dateFormat.format(new Date(announcement.create_time * 1000L)));
            } else {
                GradientDrawable d = new GradientDrawable();
                // category.color must be a string Color.parseColor accepts, such as #RRGGBB;
                // otherwise it throws.
                int colorFg = Color.parseColor(announcement.category.color);
                // The badge is a rounded outline with a 10 px corner radius and a 1 px stroke in
                // the category colour.
                d.setCornerRadius(10.0f);
                d.setStroke(1, colorFg);
                category.setBackgroundDrawable(d);
                category.setText(announcement.category.name);
                category.setTextColor(colorFg);
                created.setText(dateFormat.format(new Date(announcement.create_time * 1000L)));
                // The title repeats the category name followed by two separator characters, and
                // the span covers exactly those: for a name of length 5 it covers characters 0 to
                // 6. Color int 0 is fully transparent in ARGB, so that prefix takes up space but
                // is not visible.
                SpannableString spannable = new SpannableString(announcement.category.name + "一" + "|" + announcement.title);
                spannable.setSpan(new ForegroundColorSpan(0), 0, announcement.category.name.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(spannable);
            }
            return view;
        }
    }
}
