/*
 * Shows the logged-in user's consumption records in a pull-to-refresh list with a user header and
 * a prompt footer. On resume it shows the per-user records held in MemoryCache, and fetches from
 * the API when there is no cached entry or the entry has expired. fetchRecords runs on an IO
 * thread: it loads the game list first if it is missing, then requests the records for the current
 * date range. On the main thread the result replaces the records list, is stored back in the cache
 * and refreshes the adapter. The loading flag is shared by resume, refresh and load-more so that
 * only one request runs at a time.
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

import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.trello.rxlifecycle.android.ActivityEvent;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.db.data.ConsumeRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.view.XListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ConsumeRecordsActivity extends BaseActivity3 implements XListView.OnXListViewListener {

    private ApiClient api;
    private RecordAdapter adapter;
    private ArrayList<Game> games;

    private DownloadRecord user;

    private TextView footerTips;

    /**
     * Formats the yyyyMMdd range strings sent to getConsumeRecords; both startDate and endDate
     * come from it.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private View progressBar;
    private XListView listView;

    /**
     * Set once in onCreate, so loadRecords always resets endDate to the day the activity was
     * created, not to the current day.
     */
    private Date now;
    private String startDate;
    private String endDate;

    /**
     * Replaced as a whole by each response or cache hit, never appended to; the adapter reads this
     * field directly.
     */
    private ArrayList<ConsumeRecord> records = new ArrayList<>();

    /**
     * Set before every fetch and cleared in both onNext and onError; onRefresh and onLoadMore do
     * nothing while it is true.
     */
    private boolean loading = false;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_consume_log;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        now = new Date();
        endDate = dateFormat.format(now);
        // the query range starts at the first day of the month eleven months back
        Date month = new Date(now.getYear() - 1, now.getMonth() + 1, 1);
        // The deprecated Date constructor normalizes month overflow: if today is in month M of
        // year Y, the start is the first day of month M+1 of year Y-1. In December, month 11+1
        // rolls over to January of year Y.
        startDate = dateFormat.format(month);

        user = CacheStore.getInstance().getCurrentLogin();

        // The game list comes from the secret field of the cached config, parsed as JSON; with no
        // cached config, games stays null until fetchRecords loads it.
        AccountRecord cfg = CacheStore.getInstance().getAppConfig();
        if (cfg != null) {
            String json = cfg.secret;
            games = new Gson().fromJson(json, new TypeToken<ArrayList<Game>>() {
            }.getType());
        }

        api = new ApiClient(this);

        progressBar = findViewById(R.id.gamebox_comsume_progressbar);
        listView = (XListView) findViewById(R.id.gamebox_consume_listview);
        // Loading more starts disabled; refresh is re-enabled after every response, but nothing in
        // this class turns load-more back on.
        listView.setXListViewListener(this);
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);

        initHeaderAndFooter();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cached records are keyed by the user's type field plus the consume_record key, so each
        // account keeps its own list.
        CacheModels.CacheEntry<ArrayList<ConsumeRecord>> val = MemoryCache.get(user.type, "consume_record");
        if (val == null) {
            loading = true;
            loadRecords();
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            records = val.value;
            footerTips.setVisibility(adapter.hasNoRecords() ? View.GONE : View.VISIBLE);
            adapter.notifyDataSetChanged();

            // An expired entry still shows at once, then a reload runs with the loading indicator
            // visible and replaces it.
            if (val.isExpired()) {
                showLoading(true);
                loading = true;
                loadRecords();
            }
        }
    }

    /**
     * Relies on user and listView being set, so onCreate calls it last; footerTips must exist
     * before onResume reads it.
     */
    private void initHeaderAndFooter() {
        // title
        View title = LayoutInflater.from(this).inflate(R.layout.gamebox_consume_item_user_title, listView, false);

        ImageView avatar = (ImageView) title.findViewById(R.id.gamebox_avatar);
        TextView nickname = (TextView) title.findViewById(R.id.gamebox_displayname);
        TextView username = (TextView) title.findViewById(R.id.gamebox_nickname);
        username.setText(user.title);
        nickname.setText(user.icon);

        if (!TextUtils.isEmpty(user.subtitle)) {
            ImageLoaderHelper.loadCircle(this, avatar, user.subtitle,
                    R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
        }

        listView.addHeaderView(title);

        // footer
        View view = LayoutInflater.from(this).inflate(R.layout.gamebox_lv_footer_tips, listView, false);
        footerTips = (TextView) view;
        // The footer prompt comes from AppConfig JSON stored in the config's token field; with no
        // config, the footer keeps the layout's own text.
        AccountRecord config = CacheStore.getInstance().getAppConfig();
        Gson gson = new Gson();
        if (config != null) {
            AppConfig ac = gson.fromJson(config.token, AppConfig.class);
            footerTips.setText(ac.consume_records_prompt);
        }
        listView.addFooterView(view);
    }

    /**
     * Resets endDate to the creation date, undoing the lastRecordDate stored by the previous
     * response, then fetches the range from startDate to that date.
     */
    private void loadRecords() {
        endDate = dateFormat.format(now);
        fetchRecords(startDate, endDate);
    }

    /**
     * Does a linear search by id; a null id or a game list that is not loaded yet gives null,
     * which getView shows as the default icon.
     */
    private Game findGame(String gameId) {
        if (gameId == null || games == null) {
            return null;
        }
        for (Game game : games) {
            if (gameId.equals(game.id)) {
                return game;
            }
        }
        return null;
    }

    @Override
    public void onLoadMore() {
        // Turns pull-load off before fetching; the response handlers do not turn it back on.
        if (loading) return;

        loading = true;
        listView.setPullLoadEnable(false);

        loadRecords();
    }

    @Override
    public void onRefresh() {
        // Unlike loadRecords, this reuses endDate as the last response left it, which may be that
        // page's lastRecordDate.
        if (loading) return;

        loading = true;
        listView.setPullRefreshEnable(false);

        fetchRecords(startDate, endDate);
    }

    /**
     * The work runs on Schedulers.io and results arrive on the main thread.
     * bindUntilEvent(DESTROY) unsubscribes when the activity is destroyed, so no UI call runs
     * afterwards. Only ApiException is caught and passed to onError.
     */
    private void fetchRecords(final String st, final String et) {
        Observable.create(new Observable.OnSubscribe<ApiClient.ConsumeRecordPage>() {
            @Override
            public void call(Subscriber<? super ApiClient.ConsumeRecordPage> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(ConsumeRecordsActivity.this).loadConfig();

                    // Fetches and saves the whole app config when the game list is null or empty,
                    // so icons can resolve on later runs from the cached config.
                    if (games == null || games.size() <= 0) {
                        ApiClient.AppData data = api.getAppData(payload.tag, user.url);
                        CacheStore.getInstance().saveAppConfig(data.version, data.appConfig,
                                data.gameData, data.achievementData, data.androidClientVersion, data.webviewInject);
                        games = new Gson().fromJson(data.gameData, new TypeToken<ArrayList<Game>>() {
                        }.getType());
                    }

                    // The st and et strings are captured when the request is built, so later
                    // changes to startDate or endDate do not affect a request already in flight.
                    ApiClient.ConsumeRecordPage records = api.getConsumeRecords(payload.tag, user.url, st, et);
                    subscriber.onNext(records);
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.<ApiClient.ConsumeRecordPage>bindUntilEvent(ActivityEvent.DESTROY)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ApiClient.ConsumeRecordPage>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Restores the same UI state as onNext so the list can be pulled again, and keeps
                // the previous records; only ApiException gets a toast with its message.
                loading = false;
                progressBar.setVisibility(View.GONE);
                showLoading(false);
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setPullRefreshEnable(true);
                if (e instanceof ApiClient.ApiException) {
                    ApiClient.ApiException error = (ApiClient.ApiException) e;
                    ToastUtils.showMessage(error.getMessageText());
                }
            }

            @Override
            public void onNext(ApiClient.ConsumeRecordPage page) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                showLoading(false);
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setPullRefreshEnable(true);

                Gson gson = new Gson();

                // The page carries the records as a JSON string, parsed here into a new list that
                // replaces the field.
                records = gson.fromJson(page.consumeRecords, new TypeToken<ArrayList<ConsumeRecord>>() {
                }.getType());

                // Reuses the existing cache entry when there is one and creates and stores a new
                // one otherwise; withValue then writes the new list into it.
                CacheModels.CacheEntry<ArrayList<ConsumeRecord>> val = MemoryCache.get(user.type, "consume_record");
                if (val == null) {
                    val = new CacheModels.CacheEntry<>();
                    MemoryCache.putNested(user.type, "consume_record", val);
                }
                val.withValue(records);
                // Stores the date of the page's last record; onRefresh uses it as the end of its
                // range.
                endDate = page.lastRecordDate;

                adapter.notifyDataSetChanged();
                // The footer prompt is shown only with real rows, matching the placeholder row
                // shown when the list is empty.
                if (adapter.hasNoRecords()) {
                    footerTips.setVisibility(View.GONE);
                } else {
                    footerTips.setVisibility(View.VISIBLE);
                }
                listView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reads the activity's records field each time, so a new assignment to that field only needs
     * notifyDataSetChanged.
     */
    private class RecordAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        @Override
        public int getCount() {
            // An empty or null list still reports one row, so getView can show the placeholder
            // layout.
            return hasNoRecords() ? 1 : records.size();
        }

        public ConsumeRecord getRecord(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private boolean hasNoRecords() {
            return records == null || records.size() <= 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The placeholder is inflated again on every call and gets no ViewHolder tag, so it is
            // never reused as a record row.
            if (hasNoRecords()) {
                convertView = LayoutInflater.from(ConsumeRecordsActivity.this).inflate(R.layout.gamebox_history_no_login_item, parent, false);
                return convertView;
            }
            ViewHolder holder = null;
            // The tag check also stops a recycled placeholder view, which has no tag, from being
            // used as a record row.
            if (convertView != null && convertView.getTag() != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(ConsumeRecordsActivity.this).inflate(R.layout.gamebox_consume_item_parent, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.gamebox_consume_game_icon);
                holder.goodsName = (TextView) convertView.findViewById(R.id.gamebox_consume_goods_name);
                holder.goodsAmount = (TextView) convertView.findViewById(R.id.gamebox_consume_goods_amount);
                holder.date = (TextView) convertView.findViewById(R.id.gamebox_consume_date);
                holder.amount = (TextView) convertView.findViewById(R.id.gamebox_consume_amount);
                convertView.setTag(holder);
            }

            ConsumeRecord record = getRecord(position);
            Game game = findGame(record.game_id);

            holder.goodsName.setText(record.goods_name);
            holder.date.setText(this.formatTime(record.consume_time));
            holder.amount.setText(this.formatAmount(record.currency, record.amount));

            // The quantity line is hidden when goods_amount is null or empty; otherwise it is the
            // literal prefix followed by the value.
            if (!TextUtils.isEmpty(record.goods_amount)) {
                holder.goodsAmount.setVisibility(View.VISIBLE);
                holder.goodsAmount.setText(String.format("数量%s", record.goods_amount));
            } else {
                holder.goodsAmount.setVisibility(View.GONE);
            }

            if (game != null) {
                ImageLoaderHelper.loadWithPlaceholder(ConsumeRecordsActivity.this, holder.icon, game.icon_url,
                        R.drawable.game_default_icon, R.drawable.game_default_icon);
            } else {
                // game list not loaded yet or game unknown
                holder.icon.setImageResource(R.drawable.game_default_icon);
            }
            return convertView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView goodsName;
            public TextView goodsAmount;
            public TextView date;
            public TextView amount;
        }

        /**
         * Parses yyyy-MM-dd HH:mm:ss. A timeStr that fails to parse returns an empty string
         * because the ParseException is swallowed.
         */
        private String formatTime(String timeStr) {
            String result = "";
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat format2 = new SimpleDateFormat("MM-dd HH:mm");
            SimpleDateFormat format3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat format4 = new SimpleDateFormat("HH:mm");

            try {
                Date time = format1.parse(timeStr);
                long now = new Date().getTime();
                long delta = now - time.getTime();
                // Deltas up to 120 seconds show the just-now literal; a future timestamp gives a
                // negative delta and also lands here.
                if (delta <= 120 * 1000) {
                    result = "刚刚";
                } else if (delta <= 60 * 60 * 1000) {
                    // Uses integer division: 150000 ms gives 2, and exactly one hour gives 60.
                    result = delta / (60 * 1000) + "分钟前";
                } else if (time.getDate() == new Date().getDate() &&
                        time.getYear() == new Date().getYear() && time.getMonth() == new Date().getMonth()) {
                    result = "今天 " + format4.format(time);
                } else {
                    // Calendar-today is tested on day, month and year together; other days show
                    // month-day within the same year and the full date otherwise.
                    if (time.getYear() == new Date().getYear()) {
                        // same year
                        result = format2.format(time);
                    } else {
                        result = format3.format(time);
                    }
                }

            } catch (ParseException e) {
            }

            return result;
        }

        private String formatAmount(String currency, String amount) {
            String result;

            if ("CNY".equals(currency)) {
                result = "￥" + amount;
            } else if ("USD".equals(currency)) {
                result = "$" + amount;
            } else if ("ECARD".equals(currency)) {
                // E-card points are rounded to a whole number, so 12.6 becomes 13 with the points
                // suffix. A non-numeric amount throws NumberFormatException from Float.valueOf.
                // Unknown currencies, including null, are concatenated directly before the amount.
                result = String.format("%.0f", Float.valueOf(amount)) + "点";
            } else {
                result = currency + amount;
            }

            return result;
        }
    }
}
