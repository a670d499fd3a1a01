/*
 * Shows the accounts linked to the cached mobile login, lets the user pick one and sign in with
 * it, bind another account, or unbind one. onCreate first fills the list from CacheStore's related
 * accounts, then loadAccounts refreshes it from the server and writes the result back to the
 * cache. selectedIndex is shared state: the adapter's row clicks set it, removeAccount shifts it,
 * and the confirm button reads it to choose which record to log in with. Logging in either
 * verifies a stored ticket and moves to the next screen, or starts BindUrsActivity, whose result
 * comes back through onActivityResult.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.ActionSheetDialog;
import com.netease.gamebox.view.LoadingDialog;
import com.trello.rxlifecycle.android.ActivityEvent;

import java.util.ArrayList;

/**
 * The screen implements its own click listener only for the confirm button; list rows get their
 * own debounced listeners inside the adapter.
 */
public class LauncherAfterActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Cached mobile login: extra is shown as the telephone number, link is sent as the ticket to
     * every account call, and icon is compared with an account's type to spot the login's own
     * account.
     */
    private ShareRecord loginUser;
    private TextView telephoneView;
    private RecyclerView recyclerView;
    private TextView confirmView;
    private AccountAdapter accountAdapter;
    /**
     * Index into accountAdapter.accounts, not into adapter positions. The adapter has one extra
     * trailing row, so a valid value is below accounts.size(). It can fall out of range after a
     * reload, which is why every reader bounds-checks it.
     */
    private int selectedIndex = 0;
    /**
     * One dialog instance is shared by the login and unbind flows; each flow shows it on start and
     * dismisses it on its result or error.
     */
    private LoadingDialog loadingDialog;
    private ApiClient accountApi;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_launcher_after_layout;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog and the API client are created before any view work because loadAccounts,
        // called later in this method, uses both.
        loadingDialog = new LoadingDialog(this);
        loginUser = CacheStore.getInstance().getMobileLogin();
        accountApi = new ApiClient(this);
        telephoneView = (TextView) findViewById(R.id.txt_telephone);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        confirmView = (TextView) findViewById(R.id.txt_confirm);

        telephoneView.setText(loginUser.extra);
        accountAdapter = new AccountAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setReverseLayout(false);
        recyclerView.setLayoutManager(manager);
        // Every row except the trailing bind row gets 6dp of bottom spacing; see
        // ItemSpacingDecoration.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(ViewUtils.dpToPx(this, 6.0f)));
        recyclerView.setAdapter(accountAdapter);

        // Cached accounts are shown at once so the list is filled before the network refresh
        // returns. selectedIndex is still 0 here, so the first cached account is marked, if there
        // is one. With no cache the adapter keeps its empty list and shows only the bind row.
        ArrayList<AccountItem> cached = new ArrayList<AccountItem>();
        ArrayList<DownloadRecord> cachedData = CacheStore.getInstance().getRelatedAccounts();
        if (cachedData != null) {
            for (DownloadRecord record : cachedData) {
                AccountItem item = new AccountItem();
                item.copyFrom(record);
                cached.add(item);
            }
            if (cached.size() > selectedIndex) {
                cached.get(selectedIndex).selected = true;
            }
            accountAdapter.setAccounts(cached);
        }
        confirmView.setOnClickListener(this);
        // Refreshes from the server after the cached list is shown; its result replaces the cached
        // rows.
        loadAccounts();

        // An optional "tip" extra is shown once as an OK-only dialog with no callback. Dialogs are
        // skipped if the activity is already finishing.
        Intent intent = getIntent();
        if(intent != null){
            final String text = intent.getStringExtra("tip");
            if(!TextUtils.isEmpty(text)){
                if(!isFinishing()) {
                    DialogHelper.showConfirm(this, text, "确定", null, null);
                }
            }
        }
    }
    @Override
    public void onClick(View v){
        switch(v.getId()){
            case R.id.txt_confirm:
                FlurryAgent.logEvent("EVENT_LOGIN_DONE");
                // Does nothing when the list is empty or selectedIndex is out of range, so tapping
                // confirm with only the bind row shown is a no-op.
                if(accountAdapter != null && accountAdapter.accounts != null && accountAdapter.accounts.size() > 0){
                    if(selectedIndex < accountAdapter.accounts.size() && selectedIndex >= 0){
                        DownloadRecord record = accountAdapter.accounts.get(selectedIndex);
                        // Stored login for this account id; its url is the ticket kept from an
                        // earlier login of the same account.
                        DownloadRecord lastRecord = CacheStore.getInstance().getLoginStore(record.type);
                        String captcha = loginUser.link;
                        String url = null;
                        // An account with rank 7 whose type matches the mobile login's icon uses
                        // the mobile login's own link as its ticket. Any other account must rely
                        // on the ticket stored by an earlier login.
                        boolean isMobileLogin = record.rank == 7 && record.type.equals(loginUser.icon);
                        if(isMobileLogin){
                            url = captcha;
                        } else {
                            url = lastRecord == null ? null : lastRecord.url;
                        }
                        // Without a ticket the account has to be bound first, so the user is sent
                        // to BindUrsActivity instead of verifying.
                        if(TextUtils.isEmpty(url)){
                            startBindUrs(record);
                        } else {
                            loginAccount(record, url, captcha);
                        }
                    }
                }
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1001 comes from the trailing bind row and only reloads the list. Request 1002
        // comes from startBindUrs; after a successful bind, CacheStore's current login is used to
        // leave this screen.
        switch(requestCode) {
            case 1001:
                if (resultCode == RESULT_OK)
                    loadAccounts();
                break;
            case 1002:
                if (resultCode == RESULT_OK)
                    goToNextScreen(CacheStore.getInstance().getCurrentLogin());
                break;
        }
    }

    /**
     * ticket is the per-account ticket and mobileTicket is the mobile login's link; for the mobile
     * login's own account both hold the same value. The session is verified, the account is saved
     * as the current login, and then the app data is fetched. Only ApiException is routed to
     * onError.
     */
    private void loginAccount(final DownloadRecord record, final String ticket, final String mobileTicket){
        Observable<ApiClient.UserAccount> observable = Observable.create(new Observable.OnSubscribe<ApiClient.UserAccount>() {
            @Override
            public void call(final Subscriber<? super ApiClient.UserAccount> sub) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ApiClient.UserAccount account = accountApi.verifySession(payload.tag, ticket, mobileTicket);
                    // The returned account's token is overwritten with the ticket used, so the
                    // saved current login and the record passed on carry that same ticket.
                    account.token = ticket;
                    CacheStore.getInstance().saveCurrentLogin(account.userId, account.loginType, account.token, account.displayUsername, account.gender, account.nickname, account.avatar);
                    try {
                        ApiClient.AppData data = accountApi.getAppData(payload.tag, account.token);
                        CacheStore.getInstance().saveAppConfig(data.version, data.appConfig, data.gameData, data.achievementData, data.androidClientVersion, data.webviewInject);
                    } catch (Exception e) {}
                    sub.onNext(account);
                    sub.onCompleted();
                } catch (ApiClient.ApiException e) {
                    sub.onError(e);
                }
            }
        });
        // bindToLifecycle drops the result if the activity goes away mid-request. The loading
        // dialog opens in handleStart and is closed in both the success and the error path.
        observable.compose(bindToLifecycle()).compose(RxTransformers.<ApiClient.UserAccount>schedulersTransformer()).subscribe(new RxTransformers.SimpleSubscriber<ApiClient.UserAccount>() {
            @Override
            protected void handleNext(ApiClient.UserAccount account) {
                onLoginSuccess(account);
            }
            @Override
            protected void handleStart() {
                loadingDialog.setMessage(getResources().getString(R.string.gamebox_loging));
                loadingDialog.show();
            }
            @Override
            protected void handleError(Throwable e) {
                loadingDialog.dismiss();
                // Errors other than ApiException only close the dialog and show nothing to the
                // user.
                if(e instanceof ApiClient.ApiException){
                    handleLoginError(record, (ApiClient.ApiException)e);
                }
            }

            protected void onLoginSuccess(ApiClient.UserAccount account) {
                loadingDialog.dismiss();
                // Builds the record with the same field mapping as convertAccounts, plus url set
                // to the token, so goToNextScreen can check the nickname in title and the id in
                // type.
                DownloadRecord record = new DownloadRecord();
                record.type = account.userId;
                record.url = account.token;
                record.icon = account.displayUsername;
                record.rank = account.loginType;
                record.count = account.gender;
                record.title = account.nickname;
                record.subtitle = account.avatar;
                goToNextScreen(record);
            }
        });
    }
    /**
     * Passes the account's id and display name, with source 1001, and asks for result 1002, which
     * onActivityResult turns into goToNextScreen.
     */
    private void startBindUrs(DownloadRecord record) {
        Intent intent = new Intent(this, BindUrsActivity.class);
        intent.putExtra("id", record.type);
        intent.putExtra("displayname", record.icon);
        intent.putExtra("source", 1001);
        startActivityForResult(intent, 1002);
    }
    private void handleLoginError(DownloadRecord record, ApiClient.ApiException error){
        // Code 506 sends the user to bind the account, in the same way as a missing ticket in
        // onClick. Every other code shows the server's message in a dialog.
        switch(error.getCode()){
            case 506:
                if(record != null) {
                    startBindUrs(record);
                }
                break;
            default:
                DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(this)
                        .setMessage(error.getMessageText())
                        .setPositiveText(getResources().getString(R.string.gamebox_sure)));
        }
    }
    private void goToNextScreen(DownloadRecord record){
        // The setup screen opens only when the nickname is empty and CacheStore reports a first
        // login for this id. In that case this activity finishes itself; the main pager path
        // clears the whole task with its intent flags instead.
        if(TextUtils.isEmpty(record.title) && CacheStore.getInstance().isUrsFirstLogin(record.type)){
            startActivity(new Intent(this, InitUserInfoActivity.class));
            finish();
        } else {
            Intent intent = new Intent(this, MainPagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    /**
     * Runs until onDestroy rather than bindToLifecycle, so a reload started from a result callback
     * still delivers.
     */
    private void loadAccounts() {
        Observable.create(new Observable.OnSubscribe<ArrayList<ApiClient.UserAccount>>() {
            @Override
            public void call(final Subscriber<? super ArrayList<ApiClient.UserAccount>> sub) {
                try {
                    PayloadRecord payload = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    // Without a ready mobile login no request is made, and an ApiException built
                    // from the no-login string is emitted instead.
                    if (loginUser != null && loginUser.isReady()) {
                        ArrayList<ApiClient.UserAccount> accounts = accountApi.prepareMobileLogin(payload.tag, loginUser.link);
                        sub.onNext(accounts);
                        sub.onCompleted();
                    } else {
                        sub.onError(new ApiClient.ApiException(getResources().getString(R.string.gamebox_no_login), true));
                    }
                } catch (ApiClient.ApiException e) {
                    sub.onError(e);
                }
            }
        }).compose(bindUntilEvent(ActivityEvent.DESTROY)).compose(RxTransformers.<ArrayList<ApiClient.UserAccount>>schedulersTransformer()).subscribe(new RxTransformers.SimpleSubscriber<ArrayList<ApiClient.UserAccount>>(){
            @Override
            protected void handleNext(ArrayList<ApiClient.UserAccount> accounts) {
                onAccountsLoaded(accounts);
            }
            protected void onAccountsLoaded(ArrayList<ApiClient.UserAccount> accounts) {
                // The fresh list is written to the cache before the isFinishing check, so the next
                // visit starts from it even if this screen is closing.
                ArrayList<DownloadRecord> cached = convertAccounts(accounts);
                CacheStore.getInstance().saveRelatedAccounts(cached);
                if(isFinishing()) {
                    return;
                }
                // Every item is rebuilt unselected, then the one at selectedIndex is marked. For
                // example, if selectedIndex is 3 and the server returns 2 accounts, no row is
                // marked, and the bounds check in onClick ignores confirm.
                ArrayList<AccountItem> cached2 = new ArrayList<AccountItem>();
                for (DownloadRecord record : cached) {
                    AccountItem item = new AccountItem();
                    item.copyFrom(record);
                    item.selected = false;
                    cached2.add(item);
                }
                if (cached2.size() > selectedIndex) {
                    cached2.get(selectedIndex).selected = true;
                }
                accountAdapter.setAccounts(cached2);
            }

            @Override
            protected void handleError(Throwable e) {
                if (e instanceof ApiClient.ApiException) {
                    // Silent errors go to handleLoginInvalid; all others are shown as an OK dialog
                    // with the server's message.
                    if (((ApiClient.ApiException)e).isSilent()) {
                        LauncherAfterActivity.this.handleLoginInvalid(((ApiClient.ApiException)e).getMessageText());
                    } else {
                        DialogHelper.showConfirm(LauncherAfterActivity.this, ((ApiClient.ApiException)e).getMessageText(), getResources().getString(R.string.gamebox_sure), null, null);
                    }
                }
            }
        });
    }
    /**
     * position is the adapter row of account; it is used only to adjust selectedIndex after a
     * successful unbind.
     */
    private void removeAccount(final DownloadRecord account, final int position) {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> sub) {
                try {
                    // Only the account's id is sent, together with the mobile login's link, as a
                    // one-element array.
                    PayloadRecord payload = new ConfigLoader(LauncherAfterActivity.this).loadConfig();
                    Boolean called = accountApi.unbindAccounts(payload.tag, loginUser.link, new String[]{account.type});
                    sub.onNext(called);
                    sub.onCompleted();
                } catch (ApiClient.ApiException e) {
                    sub.onError(e);
                }
            }
        });
        // Applies its own schedulers instead of the shared transformer: the request runs on the io
        // scheduler and the callbacks run on the main thread, where the dialog and the adapter are
        // touched.
        observable.compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<Boolean>(){
            @Override
            public void onCompleted() {
            }
            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                if (e instanceof ApiClient.ApiException) {
                    DialogHelper.showConfirm(LauncherAfterActivity.this, ((ApiClient.ApiException)e).getMessageText(), getResources().getString(R.string.gamebox_sure), null, null);
                }
            }
            @Override
            public void onStart() {
                loadingDialog.setMessage(getResources().getString(R.string.gamebox_unbinding));
                loadingDialog.show();
            }
            @Override
            public void onNext(Boolean success) {
                loadingDialog.dismiss();
                if(success){
                    // Reset or shift the selection to account for the removed row
                    if(selectedIndex == position){
                        selectedIndex = 0;
                    } else if(selectedIndex >= position && selectedIndex > position) {
                        selectedIndex -= 1;
                    }
                    // Stored data for the removed id is cleared, including its login ticket, so a
                    // later rebind cannot reuse the old ticket. The list is then fetched again
                    // rather than edited locally.
                    CacheStore.getInstance().clearSelectedGame(account.type);
                    CacheStore.getInstance().clearLoginStore(account.type);
                    FlurryAgent.logEvent("PV_REMOVE_ACCOUNT");
                    loadAccounts();
                } else {
                    DialogHelper.showConfirm(LauncherAfterActivity.this, getResources().getString(R.string.gamebox_launcher_after_delete_unbind_failure), getResources().getString(R.string.gamebox_sure), null, null);
                }
            }

        });
    }
    /**
     * Copies the server accounts into cache records. url is left unset, so cached related accounts
     * carry no ticket; onClick reads tickets from the per-account login store instead.
     */
    private ArrayList<DownloadRecord> convertAccounts(ArrayList<ApiClient.UserAccount> accounts) {
        ArrayList<DownloadRecord> result = new ArrayList<DownloadRecord>();
        for (ApiClient.UserAccount account : accounts) {
            DownloadRecord record = new DownloadRecord();
            record.subtitle = account.avatar;
            record.title = account.nickname;
            record.icon = account.displayUsername;
            record.count = account.gender;
            record.rank = account.loginType;
            record.type = account.userId;
            result.add(record);
        }
        return result;
    }
    /**
     * Backs the list with one row per account plus a trailing bind row. Selection state lives in
     * each AccountItem, while the index lives in the activity's selectedIndex.
     */
    private class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {
        public ArrayList<AccountItem> accounts  = new ArrayList<AccountItem>();

        public void setAccounts(ArrayList<AccountItem> accounts) {
            // A null list is ignored. Any other list is copied into the adapter's own list, so
            // later changes to the caller's list do not reach the adapter.
            if(accounts != null){
                this.accounts.clear();
                this.accounts.addAll(accounts);
                notifyDataSetChanged();
            }
        }
        @Override
        public void onBindViewHolder(AccountViewHolder holder, int position) {
            bindAccount(holder, position);
        }
        @Override
        public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }
        // The trailing row is the "bind another account" entry
        @Override
        public int getItemViewType(int position) {
            // With 3 accounts the count is 4, so position 3 is type 1, the bind row, and positions
            // 0 to 2 are type 0.
            return position == getItemCount() - 1 ? 1 : 0;
        }
        @Override
        public int getItemCount() {
            // The extra row is the bind entry, so even an empty list shows one row.
            return accounts == null ? 0 : accounts.size() + 1;
        }
        public AccountViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 inflates the account row and type 1 inflates the bind row. The holder is told
            // the type so that it looks up views only for account rows.
            AccountViewHolder holder = null;
            switch(viewType){
                case 0:
                    holder = new AccountViewHolder(LayoutInflater.from(LauncherAfterActivity.this).inflate(R.layout.gamebox_activity_launcher_after_account_item, parent, false), viewType);
                    break;
                case 1:
                    holder = new AccountViewHolder(LayoutInflater.from(LauncherAfterActivity.this).inflate(R.layout.gamebox_activity_launcher_after_account_bind_item, parent, false), viewType);
                    break;
            }
            return holder;
        }
        public void bindAccount(AccountViewHolder holder, final int position) {
            // The last row opens BindUrsActivity with no extras under request 1001, which reloads
            // the list on success.
            if(position == getItemCount() - 1){
                holder.itemView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        FlurryAgent.logEvent("EVENT_LOGIN_BINDE");
                        Intent intent = new Intent(LauncherAfterActivity.this, BindUrsActivity.class);
                        startActivityForResult(intent, 1001);
                    }
                });
            } else {
                // position is captured when the row is bound. This holds because every list change
                // goes through setAccounts, whose notifyDataSetChanged rebinds every row.
                final AccountItem item = accounts.get(position);
                ImageLoaderHelper.loadCircle(LauncherAfterActivity.this, holder.avatarView, item.subtitle, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
                holder.nicknameView.setVisibility(TextUtils.isEmpty(item.title) ? View.GONE : View.VISIBLE);
                holder.nicknameView.setText(item.title);
                holder.displayNameView.setText(item.icon);
                holder.selectedView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
                holder.itemView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // Clicking the row that is already selected does nothing. Otherwise the
                        // old row is cleared only if its index is still in range, then the new row
                        // is marked; both rows are refreshed through notifyItemChanged.
                        if (selectedIndex != position) {
                            if (selectedIndex < accounts.size()) {
                                AccountItem previous = accounts.get(selectedIndex);
                                previous.selected = false;
                                notifyItemChanged(selectedIndex);
                            }
                            selectedIndex = position;
                            accounts.get(selectedIndex).selected = true;
                            notifyItemChanged(selectedIndex);
                        }
                    }
                });
                // Reads the mobile login from the cache again instead of using the activity's
                // field. The row whose id equals that login's icon, or every row when no login is
                // cached, gets no long-press menu.
                ShareRecord loginUser = CacheStore.getInstance().getMobileLogin();
                boolean removable = loginUser != null && !item.type.equals(loginUser.icon);
                if(!removable){
                    // The listener is cleared explicitly because recycled holders would otherwise
                    // keep a delete menu bound to an earlier row.
                    holder.itemView.setOnLongClickListener(null);
                } else {
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                                new ActionSheetDialog.Builder().setContext(LauncherAfterActivity.this)
                                        .setItems(new String[]{getResources().getString(R.string.gamebox_delete)}).setListener(new ActionSheetDialog.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(String text, int which) {
                                        // The chosen item is matched by its text against the
                                        // delete string, since that is the only item in the sheet.
                                        if (getResources().getString(R.string.gamebox_delete).equals(text)) {
                                            FlurryAgent.logEvent("PV_TRY_REMOVE_ACCOUNT");
                                            DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(LauncherAfterActivity.this)
                                                            .setMessage(String.format(getResources().getString(R.string.gamebox_luancher_after_delete_account), accounts.get(position).icon))
                                                            .setPositiveText(getResources().getString(R.string.gamebox_sure)).setNegativeText(getResources().getString(R.string.gamebox_cancel))
                                                            .setCallback(new DialogHelper.Callback() {
                                                                @Override
                                                                public void onResult(AlertDialog dialog, int which, String input) {
                                                                    // Only callback value 1 unbinds. The account and
                                                                    // position are read again from the list when the
                                                                    // dialog is answered.
                                                                    if (which == 1) {
                                                                        removeAccount(accounts.get(position), position);
                                                                    }
                                                                }
                                                            })
                                            );
                                        }
                                    }
                                }).build().show();
                            // Returning true consumes the long press, so the row's click listener
                            // does not also change the selection.
                            return true;
                        }
                    });
                }
            }
        }
        /**
         * Views are looked up only for type 0. The bind row's holder keeps all four fields null,
         * which is fine because bindAccount never reads them for the last row.
         */
        class AccountViewHolder extends RecyclerView.ViewHolder {
            public TextView nicknameView;
            public TextView displayNameView;
            public ImageView avatarView;
            public ImageView selectedView;

            public AccountViewHolder(View itemView, int type) {
                super(itemView);
                switch(type){
                    case 0:
                        nicknameView = (TextView) itemView.findViewById(R.id.txt_nickname);
                        displayNameView = (TextView) itemView.findViewById(R.id.txt_displayname);
                        avatarView = (ImageView) itemView.findViewById(R.id.img_avatar);
                        selectedView = (ImageView) itemView.findViewById(R.id.img_selected);
                        break;
                }
            }
        }

    }
    /**
     * A cached account plus a selection flag. copyFrom copies all seven record fields including
     * url, but never the flag; callers set that themselves.
     */
    private class AccountItem extends DownloadRecord {
        public boolean selected = false;
        public void copyFrom(DownloadRecord o) {
            this.url = o.url;
            this.type = o.type;
            this.icon = o.icon;
            this.rank = o.rank;
            this.title = o.title;
            this.subtitle = o.subtitle;
            this.count = o.count;
        }
    }
    /**
     * Adds bottom spacing under every row except the adapter's last one, which keeps the gap out
     * from under the bind row.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spacing;
        public ItemSpacingDecoration(int spacing){
            this.spacing = spacing;
        }
        @Override
        public void getItemOffsets(Rect outRect, View v, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(v);
            // The last position is read from the adapter's current count each time, so the rule
            // follows the list as it grows or shrinks.
            if(position != parent.getAdapter().getItemCount() - 1){
                outRect.bottom = spacing;
            }
        }
    }
}
