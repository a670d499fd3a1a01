/*
 * Shows the signed-in user's e-card point balance as a list: a header built from the cached login
 * record, then three fixed rows from SummaryAdapter. onCreate wires up the list and calls
 * loadBalance. loadBalance fetches an ApiClient.EcardBalance off the main thread, stores it in the
 * balance field on delivery and refreshes the adapter. SummaryAdapter and the nested PointAdapter
 * both read that shared field when drawing, so rows show zero until a balance arrives.
 * Pull-to-refresh reruns the same fetch, guarded by the loading flag.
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
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.GridViewForScrollView;
import com.netease.gamebox.view.XListView;

public class EcardBalanceActivity extends BaseActivity3 implements XListView.OnXListViewListener {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_ecard_balance;
    }

    private XListView listView;
    /**
     * Set while a pulled request is in flight so a second pull is ignored; both result callbacks
     * clear it.
     */
    private boolean loading = false;
    private ApiClient api;
    private View progressBar;
    private DownloadRecord user;
    /**
     * Latest result of loadBalance; it is null until the first successful fetch, and both adapters
     * then show zero points.
     */
    private ApiClient.EcardBalance balance;
    private SummaryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login record is dereferenced without a check by addUserHeader and by every fetch.
        user = CacheStore.getInstance().getCurrentLogin();
        api = new ApiClient(this);
        progressBar = findViewById(R.id.gamebox_ecard_progressbar);
        listView = (XListView) findViewById(R.id.gamebox_ecard_listview);
        listView.setXListViewListener(this);
        // The balance fetch takes no cursor, so only pull-to-refresh is offered.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        adapter = new SummaryAdapter();
        listView.setAdapter(adapter);
        addUserHeader();
        loadBalance();
    }

    private void addUserHeader() {
        View header = LayoutInflater.from(this).inflate(R.layout.gamebox_consume_item_user_title, listView, false);
        ImageView avatar = (ImageView) header.findViewById(R.id.gamebox_avatar);
        TextView displayName = (TextView) header.findViewById(R.id.gamebox_displayname);
        TextView nickName = (TextView) header.findViewById(R.id.gamebox_nickname);
        // The header text comes from user.title and user.icon as they stand. user.subtitle is
        // passed to loadRounded only when non-empty; otherwise the ImageView is left untouched.
        nickName.setText(user.title);
        displayName.setText(user.icon);
        if (!TextUtils.isEmpty(user.subtitle)) {
            ImageLoaderHelper.loadRounded(this, avatar, user.subtitle, Integer.MAX_VALUE);
        }
        listView.addHeaderView(header);
    }

    @Override
    public void onRefresh() {
        // A pull is ignored while a request runs, and load-more stays off for its duration.
        if (!loading) {
            loading = true;
            listView.setPullLoadEnable(false);
            loadBalance();
        }
    }

    @Override
    public void onLoadMore() {
        if (!loading) {
            loading = true;
            listView.setPullRefreshEnable(false);
        }
    }

    private void loadBalance() {
        // fetched on a background scheduler, delivered on the main thread
        Observable.create(new Observable.OnSubscribe<ApiClient.EcardBalance>() {

            // Runs on an io-scheduler thread because of subscribeOn, so it touches no views and
            // only emits the result or the ApiException.
            @Override
            public void call(Subscriber<? super ApiClient.EcardBalance> subscriber) {
                try {
                    // A new ConfigLoader is built for each fetch, and its payload's tag is sent
                    // with user.url to getEcardBalance.
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ApiClient.EcardBalance balance = api.getEcardBalance(payload.tag, user.url);
                    subscriber.onNext(balance);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(EcardBalanceActivity.this.<ApiClient.EcardBalance>bindToLifecycle())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(new Subscriber<ApiClient.EcardBalance>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable throwable) {
                    // Both callbacks reset the same state: they clear loading, hide the first-load
                    // progress bar and loading indicator, and end any refresh or load-more
                    // animation so the list can be pulled again. Only an ApiException shows a
                    // dialog with its message text; other errors end silently.
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    showLoading(false);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    if (throwable instanceof ApiClient.ApiException) {
                        DialogHelper.showConfirm(EcardBalanceActivity.this, ((ApiClient.ApiException) throwable).getMessageText(), "确定", null, null);
                    }
                }

                @Override
                public void onNext(ApiClient.EcardBalance ecardBalance) {
                    loading = false;
                    progressBar.setVisibility(View.GONE);
                    showLoading(false);
                    listView.stopRefresh();
                    listView.stopLoadMore();
                    // The balance is stored before notifyDataSetChanged so the rebuilt rows read
                    // the new values; the list becomes visible on first success.
                    balance = ecardBalance;
                    listView.setVisibility(View.VISIBLE);
                    adapter.notifyDataSetChanged();
                }
            });
    }

    /**
     * Always three rows, chosen by position: 0 shows balance.commonPoints, 1 shows
     * balance.consignPoints and 2 shows balance.specialPoints. Rows have no item objects, so
     * getItem returns null and every id is 0.
     */
    private class SummaryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SummaryHolder holder;
            // A view is reused only if it carries a SummaryHolder tag; otherwise the row layout is
            // inflated and a holder is attached.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(EcardBalanceActivity.this).inflate(R.layout.gamebox_ecard_balance_item, parent, false);
                holder = new SummaryHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.img);
                holder.typeText = (TextView) convertView.findViewById(R.id.txt_point_type);
                holder.pointText = (TextView) convertView.findViewById(R.id.txt_point);
                holder.grid = (GridViewForScrollView) convertView.findViewById(R.id.grid);
                holder.divider = convertView.findViewById(R.id.line);
                convertView.setTag(holder);
            } else {
                holder = (SummaryHolder) convertView.getTag();
            }
            if (position == 0) {
                holder.typeText.setText("通用点数");
                holder.icon.setImageResource(R.drawable.gamebox_common_point);
                holder.pointText.setVisibility(View.VISIBLE);
                // With balance null the text is built from 0 and reads "0点"; with commonPoints 120
                // it reads "120点".
                holder.pointText.setText((balance == null ? 0 : balance.commonPoints) + "点");
                holder.grid.setVisibility(View.GONE);
            } else if (position == 1) {
                holder.typeText.setText("寄售点数");
                holder.icon.setImageResource(R.drawable.gamebox_consign_point);
                holder.pointText.setVisibility(View.VISIBLE);
                holder.pointText.setText((balance == null ? 0 : balance.consignPoints) + "点");
                holder.grid.setVisibility(View.GONE);
            } else {
                holder.typeText.setText("专用点数");
                holder.icon.setImageResource(R.drawable.gamebox_special_point);
                // Falls back to the plain "0点" text when there is no balance or specialPoints is
                // null or empty. Otherwise the text is hidden, a grid with one cell per entry is
                // shown, and the divider is hidden.
                if (balance == null || balance.specialPoints == null || balance.specialPoints.size() <= 0) {
                    holder.pointText.setVisibility(View.VISIBLE);
                    holder.pointText.setText("0点");
                    holder.grid.setVisibility(View.GONE);
                } else {
                    holder.pointText.setVisibility(View.GONE);
                    holder.grid.setVisibility(View.VISIBLE);
                    // A fresh PointAdapter is made each time this row is bound; it reads
                    // balance.specialPoints live, so it depends on the non-empty check above.
                    PointAdapter pointAdapter = new PointAdapter();
                    holder.grid.setAdapter(pointAdapter);
                    holder.divider.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        private class SummaryHolder {
            public ImageView icon;
            public TextView typeText;
            public TextView pointText;
            public GridViewForScrollView grid;
            public View divider;
        }
    }

    /**
     * Grid adapter for the special-points row: each cell shows one balance.specialPoints entry's
     * point value with the 点 suffix and its productName.
     */
    private class PointAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // No null check is needed because this adapter is only created once the list is known
            // to be non-empty.
            return balance.specialPoints.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public ApiClient.SpecialPoint getItemAt(int position) {
            return balance.specialPoints.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PointHolder holder;
            // Uses the same tag-based view reuse as SummaryAdapter.
            if (convertView == null || convertView.getTag() == null) {
                convertView = LayoutInflater.from(EcardBalanceActivity.this).inflate(R.layout.gamebox_ecard_balance_small_item, parent, false);
                holder = new PointHolder();
                holder.pointText = (TextView) convertView.findViewById(R.id.txt_point);
                holder.gameText = (TextView) convertView.findViewById(R.id.txt_game);
                convertView.setTag(holder);
            } else {
                holder = (PointHolder) convertView.getTag();
            }
            holder.pointText.setText(getItemAt(position).point + "点");
            holder.gameText.setText(getItemAt(position).productName);
            return convertView;
        }

        private class PointHolder {
            public TextView pointText;
            public TextView gameText;
        }
    }
}
