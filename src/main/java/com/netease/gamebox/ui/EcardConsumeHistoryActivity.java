/*
 * Lists the signed-in user's e-card consumption records page by page, using a server cursor and an
 * in-memory cache. onResume shows this user's cached list if there is one and otherwise fetches
 * the first page; an expired cache is shown first and then refetched from the start. loadRecords
 * reads the cursor field on a background thread. Its main-thread callback appends the page,
 * advances the cursor and writes the accumulated list back to MemoryCache under user.type and
 * "consume_ecard". RecordAdapter draws either the records or a single placeholder row, and the
 * footer is shown only when records exist.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EcardConsumeHistoryActivity extends BaseActivity3 implements XListView.OnXListViewListener {

    private XListView listView;
    private ApiClient api;
    /**
     * Paging position sent with each fetch; null or empty means the first page, which makes onNext
     * clear the list before appending. When a response leaves it empty, load-more is turned off.
     */
    private String cursor;
    /**
     * Stops pull gestures from starting overlapping fetches; onResume and the pull handlers set it
     * before each load, and both callbacks clear it.
     */
    private boolean loading = false;
    /**
     * After a cache hit or the first response, this is the same list object as the cached page's
     * records, so clearing or appending here changes the cache too.
     */
    private ArrayList<ApiClient.EcardRecord> records = new ArrayList<>();
    private View progressBar;
    private DownloadRecord user;
    private RecordAdapter adapter;
    private TextView footerView;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_ecard_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);
        user = CacheStore.getInstance().getCurrentLogin();
        progressBar = findViewById(R.id.gamebox_ecard_progressbar);
        listView = (XListView) findViewById(R.id.gamebox_ecard_listview);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        // footerView is created here; onResume and onNext both write to it, and onResume always
        // runs after onCreate.
        addUserHeaderAndFooter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache is per user.type; its value is an EcardRecordPage whose records hold every
        // page loaded so far.
        CacheModels.CacheEntry<ApiClient.EcardRecordPage> cache = MemoryCache.get(user.type, "consume_ecard");
        if (cache == null) {
            loading = true;
            loadRecords();
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The list and cursor are restored from the cache, so load-more continues where the
            // cached paging stopped, and it is offered only if that cursor is non-empty.
            records = cache.value.records;
            cursor = cache.value.cursor;
            listView.setPullLoadEnable(!TextUtils.isEmpty(cursor));
            footerView.setText(cache.value.footer);
            footerView.setVisibility(adapter.hasNoRecords() ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();
            // An expired entry stays on screen while a first-page fetch runs; resetting cursor to
            // null makes the response replace the list rather than extend it.
            if (cache.isExpired()) {
                showLoading(true);
                cursor = null;
                loading = true;
                loadRecords();
            }
        }
    }

    private void addUserHeaderAndFooter() {
        View header = LayoutInflater.from(this).inflate(R.layout.gamebox_consume_item_user_title, listView, false);
        ImageView avatar = (ImageView) header.findViewById(R.id.gamebox_avatar);
        TextView displayName = (TextView) header.findViewById(R.id.gamebox_displayname);
        TextView nickName = (TextView) header.findViewById(R.id.gamebox_nickname);
        nickName.setText(user.title);
        displayName.setText(user.icon);
        if (!TextUtils.isEmpty(user.subtitle)) {
            ImageLoaderHelper.loadRounded(this, avatar, user.subtitle, Integer.MAX_VALUE);
        }
        listView.addHeaderView(header);
        footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.gamebox_lv_footer_tips, listView, false);
        listView.addFooterView(footerView);
    }

    @Override
    public void onRefresh() {
        if (!loading) {
            // Refresh restarts from the first page and disables load-more until a response shows
            // whether another page exists.
            cursor = null;
            loading = true;
            listView.setPullLoadEnable(false);
            loadRecords();
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            // Refresh is turned off so a pull down cannot reset the cursor while this page is in
            // flight; both callbacks turn it back on.
            loading = true;
            listView.setPullRefreshEnable(false);
            loadRecords();
        }
    }

    private void loadRecords() {
        // fetched on a background scheduler, delivered on the main thread
        Observable.create(new Observable.OnSubscribe<ApiClient.EcardRecordPage>() {

            @Override
            public void call(Subscriber<? super ApiClient.EcardRecordPage> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    // cursor is read here on the io thread at subscription time, so the value set
                    // just before loadRecords is the one sent.
                    ApiClient.EcardRecordPage page = api.getEcardRecords(payload.tag, user.url, cursor);
                    subscriber.onNext(page);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.<ApiClient.EcardRecordPage>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<ApiClient.EcardRecordPage>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    // Clears the loading state and turns refresh back on after onLoadMore disabled
                    // it; only an ApiException shows a dialog.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    showLoading(false);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    listView.setPullRefreshEnable(true);
                    if (throwable instanceof ApiClient.ApiException) {
                        DialogHelper.showConfirm(EcardConsumeHistoryActivity.this, ((ApiClient.ApiException) throwable).getMessageText(), "确定", null, null);
                    }
                }

                @Override
                public void onNext(ApiClient.EcardRecordPage page) {
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    showLoading(false);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    listView.setPullRefreshEnable(true);
                    listView.setVisibility(View.VISIBLE);
                    // cursor still holds the value the request used, so an empty one marks a
                    // first-page response and the old list is dropped. Example: a refresh sets
                    // cursor to null, and a page returns cursor "c2" with 20 records. The list
                    // becomes those 20 and load-more is enabled; a later page with an empty cursor
                    // appends its records and disables load-more.
                    if (TextUtils.isEmpty(cursor)) {
                        records.clear();
                    }
                    cursor = page.cursor;
                    footerView.setText(page.footer);
                    records.addAll(page.records);
                    // The cache keeps every page loaded so far, not just this one.
                    page.records = records;
                    // save cache
                    CacheModels.CacheEntry<ApiClient.EcardRecordPage> cache = MemoryCache.get(user.type, "consume_ecard");
                    // The entry is created once per user and then updated in place through
                    // withValue, with a page whose records now hold the full list.
                    if (cache == null) {
                        cache = new CacheModels.CacheEntry<>();
                        MemoryCache.putNested(user.type, "consume_ecard", cache);
                    }
                    cache.withValue(page);
                    footerView.setVisibility(adapter.hasNoRecords() ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                    listView.setPullLoadEnable(!TextUtils.isEmpty(cursor));
                }
            });
    }

    private class RecordAdapter extends BaseAdapter {
        /**
         * Formats dates as month.day hour:minute in the device's default locale and time zone.
         */
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm");

        @Override
        public Object getItem(int position) {
            return getRecordAt(position);
        }

        @Override
        public int getCount() {
            // A null or empty list still yields one row, the placeholder that getView draws.
            return hasNoRecords() ? 1 : records.size();
        }

        public ApiClient.EcardRecord getRecordAt(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The placeholder is inflated fresh each time and gets no tag, so the tag check below
            // never reuses it as a record row.
            if (hasNoRecords()) {
                convertView = LayoutInflater.from(EcardConsumeHistoryActivity.this).inflate(R.layout.gamebox_history_no_login_item, parent, false);
                TextView txt = (TextView) convertView.findViewById(R.id.txt);
                txt.setText("最近三个月无消费记录");
            } else {
                RecordHolder holder;
                if (convertView == null || convertView.getTag() == null) {
                    convertView = LayoutInflater.from(EcardConsumeHistoryActivity.this).inflate(R.layout.gamebox_ecard_record_item, parent, false);
                    holder = new RecordHolder();
                    holder.typeText =  (TextView) convertView.findViewById(R.id.txt_consume_type);
                    holder.nameText = (TextView) convertView.findViewById(R.id.gamebox_ecard_name);
                    holder.amountText = (TextView) convertView.findViewById(R.id.gamebox_ecard_amount);
                    holder.dateText = (TextView) convertView.findViewById(R.id.gamebox_ecard_date);
                    convertView.setTag(holder);
                } else {
                    holder = (RecordHolder) convertView.getTag();
                }
                ApiClient.EcardRecord record = getRecordAt(position);
                String typeText = "";
                // ecardType 1, 2 and 3 each pick a suffix appended to productName; any other value
                // leaves the bare product name.
                if (record.ecardType == 1) {
                    typeText = "通用点数";
                } else if (record.ecardType == 2) {
                    typeText = "寄售点数";
                } else if (record.ecardType == 3) {
                    typeText = "专用点数";
                }
                holder.nameText.setText(record.productName + typeText);
                // opType 0 gives a "+" amount, the recharge label and the selected state; any
                // other value gives "-". For point 50 and opType 1 the amount reads "-50点".
                String point = (record.opType == 0 ? "+" : "-") + String.format("%s点", record.point);
                holder.amountText.setText(point);
                holder.typeText.setText(record.opType == 0 ? "充值" : "消费");
                holder.typeText.setSelected(record.opType == 0);
                // createTime holds seconds; multiplying by 1000L gives milliseconds as a long for
                // Date.
                holder.dateText.setText(dateFormat.format(new Date(record.createTime * 1000L)));
            }
            return convertView;
        }

        private boolean hasNoRecords() {
            // A null list is treated the same as an empty one.
            return records == null || records.size() <= 0;
        }

        private class RecordHolder {
            public TextView typeText;
            public TextView nameText;
            public TextView amountText;
            public TextView dateText;
        }
    }
}
