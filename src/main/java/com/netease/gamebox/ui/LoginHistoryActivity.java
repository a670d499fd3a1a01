/*
 * Shows the current account's paged login records in a pull-to-refresh list, lets the user revoke
 * a single login, and keeps the loaded pages in a per-account memory cache. onResume either
 * renders the cached pages or starts loadLoginHistory. That loader loads a config payload, fills
 * the game list if it is empty, fetches one page on an io thread and merges it into loginRecord on
 * the main thread. onRefresh and onLoadMore call the same loader with no token or with the saved
 * cursor, and the isLoading flag keeps more than one request from starting. HistoryAdapter renders
 * the records and resolves game names and icons through findGameById; a row's question button
 * opens a reused popup whose confirm calls revokeLogin, which on success marks the record through
 * updateStatus and writes it back to the cache.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ApiClient.ApiException;
import com.netease.gamebox.api.ApiClient.AppData;
import com.netease.gamebox.api.CacheModels;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.MemoryCache;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.Game;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.LoadingDialog;
import com.netease.gamebox.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class LoginHistoryActivity extends BaseActivity3 implements XListView.OnXListViewListener {
    /**
     * Current login read from CacheStore in onCreate; its type keys the memory cache, its url goes
     * to every API call, and its title, icon and subtitle fill the header.
     */
    private DownloadRecord account;
    private ApiClient accountApi;

    private XListView listView;
    private HistoryAdapter adapter;
    private PopupWindow popupWindow;

    /**
     * Game list parsed from JSON, first from the stored app config and, if still null or empty,
     * from the server inside loadLoginHistory; it stays null until one of them succeeds.
     */
    private ArrayList<Game> games;
    /**
     * All pages loaded so far for this account; replaced on a first-page load and appended to on
     * later pages, and the same object is stored in the memory cache entry.
     */
    private ApiClient.LoginRecordPage loginRecord;

    /**
     * Cursor for the next page as returned by the last load; null or empty means there are no
     * further pages, which onLoadMore checks before requesting.
     */
    private String pageToken;
    /**
     * Set before each load starts and cleared in both onNext and onError, so refresh and load-more
     * ignore gestures while a request is running.
     */
    private boolean isLoading = false;

    private LoadingDialog loadingDialog;
    /**
     * Cleared the first time the adapter builds its empty placeholder, so only that first
     * placeholder is hidden and every later one is shown.
     */
    private boolean firstEmptyHint = true;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_login_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        account = CacheStore.getInstance().getCurrentLogin();
        AccountRecord appConfig = CacheStore.getInstance().getAppConfig();
        if (appConfig != null) {
            // The stored app config keeps the game list as JSON in its secret field; parsing it
            // here lets the adapter resolve game ids before any load runs.
            games = new Gson().fromJson(appConfig.secret, new TypeToken<ArrayList<Game>>() {
            }.getType());
        }
        accountApi = new ApiClient(this);

        listView = (XListView) findViewById(R.id.gamebox_history_listview);
        listView.setPullLoadEnable(true);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        // addUserHeader reads both account and listView, so it must run after both are set above.
        addUserHeader();

        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume checks the per-account cache. With no entry it shows the loading indicator
        // and fetches page one; with an entry the cached pages appear at once, and an expired
        // entry is refetched in the background without the indicator.
        CacheModels.CacheEntry<ApiClient.LoginRecordPage> loginRecord = MemoryCache.get(account.type, "login_record");
        if (loginRecord == null) {
            showLoading(true);
            isLoading = true;
            loadLoginHistory(null);
        } else {
            // Restoring the cursor lets load-more continue from the last cached page.
            pageToken = loginRecord.value.cursor;
            this.loginRecord = loginRecord.value;
            adapter.setData(this.loginRecord.records);
            listView.setVisibility(View.VISIBLE);
            if (loginRecord.isExpired()) {
                isLoading = true;
                loadLoginHistory(null);
            }
        }
    }

    private void addUserHeader() {
        View headerView = LayoutInflater.from(this).inflate(R.layout.gamebox_consume_item_user_title, listView, false);
        ImageView icon = (ImageView) headerView.findViewById(R.id.gamebox_avatar);
        TextView title = (TextView) headerView.findViewById(R.id.gamebox_displayname);
        TextView subtitle = (TextView) headerView.findViewById(R.id.gamebox_nickname);
        subtitle.setText(account.title);
        String type = account.icon;

        // When account.title is null or empty the title line shows account.icon as is; otherwise
        // it wraps it in parentheses, e.g. X becomes "(X)", while the title itself goes in the
        // subtitle line.
        title.setText(account.title == null || TextUtils.isEmpty(account.title) ? type :
                "(" + type + ")"
        );
        // The avatar URL comes from account.subtitle; when it is empty nothing is loaded and the
        // image view keeps its inflated content.
        if (!TextUtils.isEmpty(account.subtitle)) {
            ImageLoaderHelper.loadRounded(this, icon, account.subtitle, Integer.MAX_VALUE);
        }
        listView.addHeaderView(headerView);
    }

    /**
     * Fetches one page of login records. A null or empty pageToken means a fresh first page that
     * replaces loginRecord; any other token appends to it. The parameter shadows the field of the
     * same name, so onNext tests the parameter to choose between replacing and appending, then
     * writes the new cursor to the field explicitly.
     */
    private void loadLoginHistory(final String pageToken) {
        Observable.create(new Observable.OnSubscribe<ApiClient.LoginRecordPage>() {
            @Override
            public void call(Subscriber<? super ApiClient.LoginRecordPage> subscriber) {
                PayloadRecord payload = null;
                try {
                    // A failing config load ends the stream with onError before any request is
                    // made, since every later call needs payload.tag.
                    payload = new ConfigLoader(LoginHistoryActivity.this).loadConfig();
                } catch (ApiException e) {
                    subscriber.onError(e);
                    return;
                }
                // A failure to fetch the game list is swallowed so login records still load; rows
                // then show an empty game name and the default icon.
                if (games == null || games.size() <= 0) {
                    try {
                        AppData data = accountApi.getAppData(payload.tag, account.url);
                        // Persisting the fetched app config lets the next onCreate parse the games
                        // locally.
                        CacheStore.getInstance().saveAppConfig(data.version, data.appConfig, data.gameData,
                                data.achievementData, data.androidClientVersion, data.webviewInject);
                        games = new Gson().fromJson(data.gameData, new TypeToken<ArrayList<Game>>() {
                        }.getType());
                    } catch (ApiException e) {
                    }
                }
                try {
                    ApiClient.LoginRecordPage logins = accountApi.getLoginRecords(payload.tag, account.url, null, pageToken);
                    subscriber.onNext(logins);
                    subscriber.onCompleted();
                } catch (ApiException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(this.<ApiClient.LoginRecordPage>bindLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiClient.LoginRecordPage>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both callbacks return the list to idle: they stop both spinners,
                        // re-enable both gestures because onRefresh or onLoadMore may have
                        // disabled one, and hide the loading indicator.
                        isLoading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        listView.setPullLoadEnable(true);
                        listView.setPullRefreshEnable(true);
                        showLoading(false);
                        // Only an ApiException carries a message for the user; other errors end
                        // the load without a toast.
                        if (e instanceof ApiException) {
                            ApiException ex = (ApiException) e;
                            ToastUtils.showMessage(ex.getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.LoginRecordPage netLogins) {
                        isLoading = false;
                        listView.stopRefresh();
                        listView.stopLoadMore();
                        listView.setPullLoadEnable(true);
                        listView.setPullRefreshEnable(true);
                        showLoading(false);
                        if (netLogins != null) {
                            // Example: a refresh passes null and replaces the list; a load-more
                            // with cursor c2 appends the new records and moves loginRecord.cursor
                            // to the page's new cursor.
                            if (TextUtils.isEmpty(pageToken)) {
                                loginRecord = netLogins;
                            } else {
                                loginRecord.cursor = netLogins.cursor;
                                loginRecord.records.addAll(netLogins.records);
                            }
                            LoginHistoryActivity.this.pageToken = netLogins.cursor;
                            // The cache entry holds the same loginRecord object, so later appends
                            // also change what is cached; a missing entry is created and
                            // registered under the account type.
                            CacheModels.CacheEntry<ApiClient.LoginRecordPage> entry =
                                    MemoryCache.get(account.type, "login_record");
                            if (entry == null) {
                                entry = new CacheModels.CacheEntry<>();
                                MemoryCache.putNested(account.type, "login_record", entry);
                            }
                            entry.withValue(loginRecord);
                            adapter.setData(LoginHistoryActivity.this.loginRecord.records);
                            // An empty cursor after a load means the last page was reached, so the
                            // footer switches to its no-more-data state.
                            if (TextUtils.isEmpty(LoginHistoryActivity.this.pageToken)) {
                                listView.showNoMoreData();
                            }
                        }
                    }
                });
    }

    /**
     * Linear search returning the first game whose id equals the given id. It returns null when
     * the id or the game list is null or when nothing matches, and callers treat null as an
     * unknown game.
     */
    private Game findGameById(String id) {
        if (id == null || games == null) {
            return null;
        }

        for (Game game : games) {
            if (id.equals(game.id)) {
                return game;
            }
        }
        return null;
    }

    @Override
    public void onRefresh() {
        // Load-more is disabled and the footer reset during a refresh, so an earlier no-more-data
        // state is cleared before page one is refetched.
        if (!isLoading) {
            isLoading = true;
            listView.resetFooter();
            listView.setPullLoadEnable(false);
            loadLoginHistory(null);
        }
    }

    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isLoading = true;
            listView.setPullRefreshEnable(false);
            // With no cursor there is nothing to fetch, so the guard flag and both gestures are
            // restored here; no load callback will run to restore them.
            if (TextUtils.isEmpty(pageToken)) {
                isLoading = false;
                listView.showNoMoreData();
                listView.stopRefresh();
                listView.stopLoadMore();
                listView.setPullLoadEnable(true);
                listView.setPullRefreshEnable(true);
            } else {
                loadLoginHistory(pageToken);
            }
        }
    }

    /**
     * Keeps its own copy of the records so setData can clear and refill it; pull-up loading is
     * enabled only while that copy is non-empty.
     */
    private class HistoryAdapter extends BaseAdapter {
        private ArrayList<ApiClient.LoginRecord> records;

        public HistoryAdapter() {
            this.records = new ArrayList<ApiClient.LoginRecord>();
        }

        public boolean isRecordListEmpty() {
            return records == null || records.size() <= 0;
        }

        /**
         * Sets the flag on every record with this loginId, duplicates included. It then copies the
         * adapter's list into loginRecord and stores that in the cache, so a later resume shows
         * the new status.
         */
        public void updateStatus(String loginId, int flag) {
            for (ApiClient.LoginRecord record : this.records) {
                if (loginId.equals(record.loginId)) {
                    record.flag = flag;
                }
            }
            CacheModels.CacheEntry<ApiClient.LoginRecordPage> entry =
                    MemoryCache.get(account.type, "login_record");
            if (entry == null) {
                entry = new CacheModels.CacheEntry<>();
                MemoryCache.putNested(account.type, "login_record", entry);
            }
            loginRecord.records = new ArrayList<ApiClient.LoginRecord>(this.records);
            entry.withValue(loginRecord);

            listView.setPullLoadEnable(
                    isRecordListEmpty() ? false : true);
            notifyDataSetChanged();
        }

        /**
         * A null list is ignored and the current rows stay in place.
         */
        public void setData(ArrayList<ApiClient.LoginRecord> datas) {
            if (datas != null) {
                this.records.clear();
                this.records.addAll(datas);
                listView.setPullLoadEnable(
                        isRecordListEmpty() ? false : true);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            //如果为空数据显示一项
            return isRecordListEmpty() ? 1 : records.size();
        }

        @Override
        public Object getItem(int position) {
            return getRecord(position);
        }

        public ApiClient.LoginRecord getRecord(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // With no records, the single row counted by getCount is an inflated hint view rather
            // than a record row.
            if (isRecordListEmpty()) {
                view = LayoutInflater.from(LoginHistoryActivity.this).inflate(R.layout.gamebox_history_no_login_item, parent, false);
                TextView textView = (TextView)view.findViewById(R.id.txt);
                textView.setText("该帐号下没有任何游戏记录");
                view.setVisibility(firstEmptyHint ? View.GONE : View.VISIBLE);
                firstEmptyHint = false;
            } else {
                ViewHolder holder = null;
                // A recycled view is reused only when it carries a ViewHolder tag; the empty-hint
                // view has no tag, so it is never reused for a record row.
                if (convertView == null || convertView.getTag() == null) {
                    view = LayoutInflater.from(LoginHistoryActivity.this).inflate(R.layout.gamebox_history_login_item, parent, false);
                    holder = new ViewHolder();
                    holder.lineUpper = view.findViewById(R.id.line_upper);
                    holder.lineLower = view.findViewById(R.id.line_lower);
                    holder.gameIcon = (ImageView) view.findViewById(R.id.login_game_icon);
                    holder.deviceText = (TextView) view.findViewById(R.id.txt_device);
                    holder.dateText = (TextView) view.findViewById(R.id.txt_date);
                    holder.locationText = (TextView) view.findViewById(R.id.txt_location);
                    holder.questionView = view.findViewById(R.id.question);
                    holder.abnormalView = view.findViewById(R.id.txt_login_abnormal);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                final ApiClient.LoginRecord record = getRecord(position);
                // Connector lines are hidden above the first row and below the last; e.g. with 3
                // records, row 0 hides its upper line and row 2 its lower.
                holder.lineUpper.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                holder.lineLower.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);

                holder.deviceText.setText(record.deviceName);
                // loginTime is in seconds and is scaled to milliseconds in long arithmetic before
                // building the Date.
                holder.dateText.setText(formatTime(new Date(record.loginTime * 1000L)));
                // Flag 0 shows the question button that offers revocation; any other flag, such as
                // the 1 set after a successful revoke, shows the abnormal marker instead.
                holder.abnormalView.setVisibility(record.flag == 0 ? View.GONE : View.VISIBLE);
                holder.questionView.setVisibility(record.flag == 0 ? View.VISIBLE : View.GONE);
                // The location falls back to the raw ip when it is empty.
                holder.locationText.setText(TextUtils.isEmpty(record.location) ? record.ip : record.location);
                // A new listener is bound on every bind so it captures this row's record even when
                // the view is recycled.
                holder.questionView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        showRevokePopup(String.format(getString(R.string.gamebox_login_history_option),
                                LoginHistoryActivity.this.account.icon, record.deviceName, findGameById(record.gameId) == null ? "" : findGameById(record.gameId).name),
                                record.loginId);
                    }
                });
                ImageLoaderHelper.loadWithPlaceholder(LoginHistoryActivity.this, holder.gameIcon,
                        findGameById(record.gameId) == null ? null : findGameById(record.gameId).icon_url,
                        R.drawable.game_default_icon, R.drawable.game_default_icon
                );
            }
            return view;
        }

        /**
         * Builds a relative time label. Up to 2 minutes (120000 ms) gives the just-now text, and
         * so do future times, whose difference is negative. Up to an hour gives whole minutes,
         * e.g. 150 s gives 150000 / 60000 = 2. Later same-day times show the today prefix with
         * HH:mm, other same-year times MM-dd HH:mm, and older ones the full date.
         */
        private String formatTime(Date date) {
            SimpleDateFormat df1 = new SimpleDateFormat("MM-dd HH:mm");
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            SimpleDateFormat df3 = new SimpleDateFormat("HH:mm");
            Date curDate = new Date();
            if (curDate.getTime() - date.getTime() <= 2 * 60 * 1000) {
                return "刚刚";
            } else if (curDate.getTime() - date.getTime() <= 60 * 60 * 1000) {
                return ((curDate.getTime() - date.getTime()) / (60 * 1000)) + "分钟前";
            } else if (date.getDate() == curDate.getDate() &&
                    date.getYear() == curDate.getYear() && date.getMonth() == curDate.getMonth()) {
                return "今天 " + df3.format(date);
            } else if (date.getYear() == curDate.getYear()) {
                return df1.format(date);
            } else {
                return df2.format(date);
            }
        }

        /**
         * Caches the row's child views so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder {
            public View lineUpper;
            public View lineLower;
            public ImageView gameIcon;
            public TextView deviceText;
            public TextView locationText;
            public TextView dateText;
            public View abnormalView;
            public View questionView;
        }
    }

    /**
     * The popup is inflated once and reused; its listeners and tip text are set again on every
     * call so confirm always revokes the loginId passed this time.
     */
    private void showRevokePopup(String message, final String loginId) {
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.gamebox_revoke_login, null);
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setFocusable(true);
            popupWindow.setAnimationStyle(R.style.PopAniStyle);
        }
        View contentView = popupWindow.getContentView();
        // Making the content view focusable in touch mode lets it receive the back key handled
        // below.
        contentView.setFocusableInTouchMode(true);
        contentView.findViewById(R.id.txt_confirm).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                revokeLogin(loginId);
            }
        });
        contentView.findViewById(R.id.txt_cancel).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        TextView textView = (TextView) contentView.findViewById(R.id.txt_tip);
        textView.setText(message);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && popupWindow != null) {
                    popupWindow.dismiss();
                }
                // Returning false leaves the key event unconsumed after the popup is dismissed.
                return false;
            }
        });
        // Shown full width at the bottom of the root view.
        popupWindow.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Asks the server on an io thread to revoke one login. A true result marks the record with
     * flag 1; false only closes the popup and the progress dialog; an ApiException shows its
     * message in a dialog.
     */
    private void revokeLogin(final String loginId) {
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    boolean success = accountApi.revokeLoginDevice(payload.tag, account.url, loginId);
                    subscriber.onNext(success);
                    subscriber.onCompleted();
                } catch (ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.<Boolean>bindLifecycle())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {

                    // onStart runs on the subscribing thread before the request starts; here that
                    // is the main thread of the confirm click, so the progress dialog can be shown
                    // directly.
                    @Override
                    public void onStart() {
                        loadingDialog.setMessage("操作中……");
                        loadingDialog.show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        loadingDialog.dismiss();
                        if (e instanceof ApiException) {
                            ApiException ex = (ApiException) e;
                            DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(LoginHistoryActivity.this)
                                    .setMessage(ex.getMessageText())
                                    .setPositiveText("确定")
                            );
                        }
                    }

                    @Override
                    public void onNext(Boolean success) {
                        loadingDialog.dismiss();
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                        }
                        if (success) {
                            adapter.updateStatus(loginId, 1);
                        }
                    }
                });
    }

}
