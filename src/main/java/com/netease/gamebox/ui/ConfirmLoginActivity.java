/*
 * Lets the user confirm a pending game or URS login for a scanned session by choosing one of their
 * linked accounts, optionally re-entering a password or binding a new email account first.
 * onCreate reads the session details from intent extras, picks the preselected account from the
 * cached last login, builds the account list and wires every button. A successful confirmation
 * goes through loginByPassword, which resolves a token for currentAccount, then loginByQrcode,
 * which sends the confirmation. Server codes 505 and 506 send the user to AccountVerifyActivity or
 * to the password form, and onActivityResult resumes from there. The blocking ApiClient and
 * CacheStore work runs on the io scheduler, and results are delivered on the main thread.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;
import com.netease.gamebox.util.CodecUtils;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.EmailValidator;
import com.netease.gamebox.util.TimeFormatter;
import com.netease.gamebox.util.UrsAccountHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The intent extras use the keys "0" to "6". A missing intent cancels the activity, and a
 * confirmed login finishes it with RESULT_OK.
 */
public class ConfirmLoginActivity extends BaseActivity3 {

    /**
     * Compared through toString() with the loginType extra. Only "urs" selects the URS
     * confirmation and URS last-login key; any other value, including null or empty, takes the
     * game path.
     */
    public enum LoginType {
        game,
        urs
    }

    /**
     * Backs AccountAdapter and is indexed by list position in onItemClick. It starts as the cached
     * related accounts, is replaced by loadAccounts and is appended to by both bind flows. In its
     * records, type holds the user id, icon the display username, title the nickname and subtitle
     * the avatar.
     */
    private ArrayList<DownloadRecord> accounts;
    /**
     * Every later use dereferences this without a null check: the header view, token lookup and
     * last-login bookkeeping. onCreate sets it before anything reads it.
     */
    private DownloadRecord currentAccount;
    private DownloadRecord defaultAccount;  // Fallback when no related account matches the last login.
    private TextView nicknameView;
    private TextView usernameView;
    private TextView completeButton;
    private EditText passwordInput;
    private AutoCompleteTextView usernameInput;
    private View accountParent;
    private View accountBg;
    private View addBg;
    private View accountView;
    private LoadingDialog progressDialog;

    /**
     * Its calls block, so they are only made inside the Observable bodies that run on the io
     * scheduler.
     */
    private ApiClient loginService;

    /**
     * Sent with every confirmation. gameId goes only to confirmLogin, while ursToken and ursSecret
     * go only to confirmUrsLogin.
     */
    private String sessionId;
    private String gameId;
    private String loginType;
    private String ursToken;
    private String ursSecret;

    private AccountAdapter accountAdapter;

    private ViewFlipper flipper;
    private TextView messageView;
    private TextView titleView;
    private View inputLayout;
    private View inputView;
    private View switchView;
    private ImageView avatarView;
    private TextView loginButton;
    private TextWatcher usernameWatcher;

    private int avatarSize = -1;

    /**
     * Index of the flipper child last requested. 1 is the username and password form, and 0 is the
     * child that switchFlipper(0) and resetFlipper return to. onBackPressed uses it to decide
     * whether back slides to child 0 or closes the drawer.
     */
    private int flipperState = 0;

    /**
     * Set after a 506 error. It makes the complete button call loginByPassword with the typed
     * password instead of binding a new account, and each back or close path clears it.
     */
    private boolean passwordMode = false;
    @Override
    public int getLayoutId() {
        return R.layout.gamebox_confirm_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        if (intent != null) {
            // Extras are read by numeric string keys. Any missing one stays null, so the loginType
            // checks below guard with TextUtils.isEmpty first.
            sessionId = intent.getStringExtra("0");
            gameId = intent.getStringExtra("2");
            loginType = intent.getStringExtra("4");
            ursToken = intent.getStringExtra("5");
            ursSecret = intent.getStringExtra("6");
            String avatar = intent.getStringExtra("1");
            final String shortGame = intent.getStringExtra("3");
            loginButton = (TextView)findViewById(R.id.gamebox_confirm_login);
            switchView = findViewById(R.id.gamebox_confirm_switch);
            avatarView = (ImageView)findViewById(R.id.gamebox_confirm_avatar);
            usernameView = (TextView)findViewById(R.id.gamebox_confirm_username);
            nicknameView = (TextView)findViewById(R.id.gamebox_confirm_nickname);
            ImageView gameAvatar = (ImageView)findViewById(R.id.gamebox_confirm_icon);
            TextView gameName = (TextView)findViewById(R.id.game_name);
            accountParent = findViewById(R.id.gamebox_confirm_account_parent);
            accountBg = findViewById(R.id.gamebox_confirm_account_bg);
            addBg = findViewById(R.id.gamebox_account_add_bg);
            accountView = findViewById(R.id.gamebox_confirm_account);

            flipper = (ViewFlipper)findViewById(R.id.flipper) ;
            messageView = (TextView)findViewById(R.id.flipper_message);
            titleView = (TextView)findViewById(R.id.flipper_title);
            inputLayout = findViewById(R.id.flipper_input_layout);
            inputView = findViewById(R.id.flipper_input);
            completeButton = (TextView)findViewById(R.id.flipper_complete);
            usernameInput = (AutoCompleteTextView)findViewById(R.id.flipper_username);
            passwordInput = (EditText)findViewById(R.id.flipper_password);

            avatarSize = getResources().getDimensionPixelSize(R.dimen.gamebox_account_avatar_size);
            loginService = new ApiClient(this);
            defaultAccount = CacheStore.getInstance().getCurrentLogin();
            accounts = CacheStore.getInstance().getRelatedAccounts();
            String lastLogin;
            // The last-login key matches the confirmation kind, so URS and game confirmations each
            // remember their own preselected account.
            if (!TextUtils.isEmpty(loginType) && loginType.equals(LoginType.urs.toString())) {
                lastLogin = CacheStore.getInstance().getLastUrsLogin();
            } else {
                lastLogin =  CacheStore.getInstance().getLastLogin();
            }

            // Matching is by type, the user id, and the first hit wins. If no related account
            // matches, for example on a first use with an empty cache, the default current login
            // is used instead.
            for (DownloadRecord a : accounts) {
                if (a.type.equals(lastLogin)) {
                    currentAccount = a;
                    break;
                }
            }
            if (currentAccount == null) currentAccount = defaultAccount;

            // Fills the header from currentAccount, so this must come after the selection above.
            refreshAccountView();

            if (!TextUtils.isEmpty(avatar)) ImageLoaderHelper.load(this, gameAvatar, avatar);

            gameName.setText(shortGame + "登录确认");


            ListView accountList = (ListView)findViewById(R.id.gamebox_confirm_account_lv);
            accountAdapter = new AccountAdapter();

            // Two footers follow the account rows: the add-account row and a closing row. They are
            // added before setAdapter, because ListView before API 19 rejects footers added after
            // an adapter is set.
            final LinearLayout addAccountRow =  (LinearLayout)LayoutInflater.from(this).inflate(R.layout.gamebox_confirm_account_add, accountList, false);
            accountList.addFooterView(addAccountRow);

            final TextView footerView = (TextView)LayoutInflater.from(this).inflate(R.layout.gamebox_confirm_account_footer, accountList, false);
            accountList.addFooterView(footerView);

            accountList.setAdapter(accountAdapter);
            accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position maps straight into accounts because both footers sit after the data
                    // rows. Picking an account marks it in the list, slides the drawer out and
                    // redraws the header.
                    currentAccount = accounts.get(position);
                    accountAdapter.notifyDataSetChanged();
                    animateFlipper(false, 0);
                    refreshAccountView();
                }
            });
            // The ripple drawable is applied only from API 21, so older devices keep the layout's
            // own background.
            if (Build.VERSION.SDK_INT >= 21) {
                addAccountRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_bg));
                footerView.setBackgroundDrawable(getResources().getDrawable(R.drawable.ripple_bg));
            }
            // Runs asynchronously. Until it returns, the list shows the cached accounts read
            // above.
            loadAccounts();

            // Logs an analytics event and slides the drawer in on child 0 without changing the
            // current account.
            switchView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    FlurryAgent.logEvent("PV_QRCODE_OTHER");
                    animateFlipper(true, 0);
                }
            });

            // Moves from child 0 to the form child with a sliding transition. The drawer stays
            // open.
            addAccountRow.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    FlurryAgent.logEvent("PV_QRCODE_BIND");
                    switchFlipper(1);
                }
            });

            // Leaves the form for child 0 and drops password mode, so a later complete tap binds
            // instead of re-verifying.
            findViewById(R.id.flipper_back).setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    passwordMode = false;
                    switchFlipper(0);
                }
            });

            footerView.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    animateFlipper(false, 0);
                }
            });

            // Passing null means no password is available. loginByPassword then relies on stored
            // tokens, and may call loginRelatedAccount without a password.
            loginButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    Map<String, String> event = new HashMap<>();
                    event.put("game_ID", gameId);
                    FlurryAgent.logEvent("PV_QRCODE_LOGIN", event);
                    loginByPassword(null);
                }
            });

            // The suggestion watcher is created in any case but detached when
            // UrsAccountHelper.isOnline is false, so offline typing shows no account suggestions.
            usernameWatcher = UrsAccountHelper.createAccountWatcher(this, usernameInput, R.layout.gamebox_dropdown_urs_item, R.id.gamebox_login_username, null, null);
            if (!UrsAccountHelper.isOnline(this)) usernameInput.removeTextChangedListener(usernameWatcher);
            usernameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a suggestion writes the chosen username back and moves focus to the
                    // password field, ready for typing.
                    fillUsername(usernameInput.getText().toString());
                    passwordInput.requestFocus();
                }
            });

            // Checks run in order: an empty username, then an empty password (which also refocuses
            // it), then the email format. Only a fully valid entry reaches the network.
            completeButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    ViewUtils.hideSoftInput(ConfirmLoginActivity.this, v.getWindowToken());
                    final String username = usernameInput.getText().toString();
                    if (username.equals("")) {
                        DialogHelper.showConfirm(ConfirmLoginActivity.this, "请输入帐号！", "确定", null, null);
                    } else if (passwordInput.getText().toString().length() == 0){
                        DialogHelper.showConfirm(ConfirmLoginActivity.this, "请输入密码！","确定",null,null);
                        passwordInput.requestFocus();
                    }else if (!EmailValidator.isValidEmail(username)){
                        DialogHelper.showConfirm(ConfirmLoginActivity.this, "示例邮箱帐号格式错误！", "确定", null, null);
                    } else {
                        // In password mode, the raw password goes to loginByPassword, which hashes
                        // it itself only when it must log into the related account. Otherwise the
                        // password is hashed here and a new URS account is bound with it.
                        if (passwordMode) {
                            if (!TextUtils.isEmpty(passwordInput.getText().toString()))
                                loginByPassword(passwordInput.getText().toString());
                        } else {
                            String password = encryptPassword(passwordInput.getText().toString());
                            bindUrsAccount(username, password);
                        }
                    }
                }
            });

            // Opens the password-recovery web page in WebLinksActivity, passing the url and title
            // in a Bundle.
            findViewById(R.id.flipper_forget).setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("url", "https://accounts.example/reg/reg_mob2_retake_pw.jsp");
                    b.putString("title", "找回密码");
                    Intent intent = new Intent(ConfirmLoginActivity.this, WebLinksActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            findViewById(R.id.flipper_cannot_bind).setOnClickListener(new ViewUtils.DebouncedClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    FlurryAgent.logEvent("PV_FAQ");
                    Intent intent = new Intent(ConfirmLoginActivity.this, WebLinksActivity.class);
                    // Uses the online FAQ page when a network is active and the bundled asset page
                    // otherwise, so the help screen still opens offline.
                    if (isNetworkAvailable(ConfirmLoginActivity.this)) {
                        intent.putExtra("url", "https://help.example/static/html/faq_android.html#system_intro");
                    } else {
                        intent.putExtra("url", "file:///android_asset/faq.html");
                    }
                    intent.putExtra("title", "常见问题与解答");
                    startActivity(intent);
                }
            });

            // Created last. Every later use is in a subscriber started by a click or an activity
            // result, which can only happen after onCreate returns.
            progressDialog = new LoadingDialog(this);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button simply finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // While the flipper is visible, back never leaves the activity. On the form outside
        // password mode, it slides to child 0. In password mode, it closes the drawer from child
        // 1. On child 0, it closes the drawer. Only when the flipper is gone does the default back
        // run.
        if (flipper.getVisibility() == View.VISIBLE) {
            if (flipperState == 1) { // 用户密码登录
                if (!passwordMode)
                    switchFlipper(0);
                else {
                    passwordMode = false;
                    animateFlipper(false, 1);
                }
            } else { // 列表页返回
                passwordMode = false;
                animateFlipper(false, 0);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null clears the field. Text equal to what is already there is not set again, which avoids
     * firing the suggestion watcher a second time for the same value.
     */
    private void fillUsername(String username) {
        if (username == null) {
            usernameInput.setText("");
        } else if (!usernameInput.getText().toString().equals(username)) {
            usernameInput.setText(username);
        }

        if (passwordInput.getText().toString().equals("")) passwordInput.setText("");

        // Setting text can reopen the suggestion popup, so it is closed again over the next 700
        // ms.
        dismissDropdownLater();
    }

    private void dismissDropdownLater() {
        dismissDropdownAfter(700);
    }

    // Keeps closing the suggestion dropdown until it has been shown and hidden once, or the wait is over.
    private void dismissDropdownAfter(final long wait) {
        // Measured with elapsedRealtime, so changes to the wall clock cannot stretch or cut the
        // window.
        final long started = SystemClock.elapsedRealtime();
        new TimeFormatter.PeriodicTask() {
            boolean forceDismiss = false;
            boolean popupShown = false;

            @Override
            protected long getDelay() {
                // Polls densely at first: a delay of 1 while less than 25 ms have passed, 3 until
                // 100 ms, then 6. The popup most often appears right after the text change.
                if (SystemClock.elapsedRealtime() - started < 25) {
                    return 1;
                } else if (SystemClock.elapsedRealtime() - started < 100) {
                    return 3;
                } else {
                    return 6;
                }
            }

            @Override
            protected boolean isFinished() {
                // Stops when the window has passed, for example after 700 ms from
                // dismissDropdownLater, or as soon as the popup has appeared and been closed once.
                return SystemClock.elapsedRealtime() - started > wait || forceDismiss;
            }

            @Override
            protected void onTick() {
                // The first tick that sees the popup showing records it. A later tick that finds
                // it gone sets forceDismiss and ends the task. Each tick also calls
                // dismissDropDown, so the popup is closed whenever it shows up.
                if (usernameInput.isPopupShowing()) {
                    popupShown = true;
                } else if (popupShown) {
                    forceDismiss = true;
                }
                usernameInput.dismissDropDown();
            }
        };
    }

    private void refreshAccountView() {
        // An empty nickname hides its view instead of leaving a blank line. An empty avatar
        // address shows the default avatar without starting an image load.
        if (TextUtils.isEmpty(currentAccount.title)) {
            nicknameView.setVisibility(View.GONE);
        } else {
            nicknameView.setVisibility(View.VISIBLE);
            nicknameView.setText(currentAccount.title);
        }

        usernameView.setText(currentAccount.icon);

        if (TextUtils.isEmpty(currentAccount.subtitle)) {
            avatarView.setImageResource(R.drawable.gamebox_avatar_default);
        } else {
            ImageLoaderHelper.loadCircle(
                    this, avatarView, currentAccount.subtitle, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
        }
    }

    private void switchFlipper(int displayedPosition) {
        // Navigation is relative: 0 calls showPrevious with left-side animations and 1 calls
        // showNext with right-side ones. Any other value only updates flipperState.
        flipperState = displayedPosition;
        if (displayedPosition == 0) {
            flipper.setInAnimation(this, R.anim.view_left_in);
            flipper.setOutAnimation(this, R.anim.view_left_out);
            flipper.showPrevious();
        } else if (displayedPosition == 1){
            flipper.setInAnimation(this, R.anim.view_right_in);
            flipper.setOutAnimation(this, R.anim.view_right_out);
            flipper.showNext();
        }
    }

    private void animateFlipper(final boolean drawerIn, int displayedPosition) {
        // Clears leftover animations and the in and out animations first, so setDisplayedChild
        // jumps straight to the child instead of sliding within the flipper.
        for (int i=0 ; i < flipper.getChildCount(); i++) {
            flipper.getChildAt(i).clearAnimation();
        }
        flipper.setInAnimation(null);
        flipper.setOutAnimation(null);
        flipper.setDisplayedChild(displayedPosition);
        flipperState = displayedPosition;

        flipper.setVisibility(View.VISIBLE);

        // Heights are read at call time. For example, with accountView 600 px tall, sliding in
        // moves it from 600 to 0, and sliding out moves it from 0 to 600. fillAfter keeps it at
        // the end position after the animation.
        int accountBottom = (int)accountView.getHeight();
        int accountFrom = drawerIn ? accountBottom : 0;
        int accountTo = drawerIn ? 0 : accountBottom;
        TranslateAnimation acAnimation = new TranslateAnimation(0, 0, accountFrom, accountTo);
        acAnimation.setDuration(300);
        acAnimation.setFillAfter(true);
        accountView.startAnimation(acAnimation);

        int flipBottom = (int)inputLayout.getHeight();
        int flipFrom = drawerIn ? flipBottom : 0;
        int flipTo = drawerIn ? 0 : flipBottom;
        TranslateAnimation flipAnimation = new TranslateAnimation(0, 0, flipFrom, flipTo);
        flipAnimation.setDuration(300);
        flipAnimation.setFillAfter(true);
        inputView.startAnimation(flipAnimation);

        // The fade lasts 290 ms against the 300 ms slides, so the backgrounds finish just before
        // the panels. One AlphaAnimation instance drives both background views.
        int alphaFrom = drawerIn ? 0 : 1;
        int alphaTo = drawerIn ? 1 : 0;
        AlphaAnimation alphaAnimation = new AlphaAnimation(alphaFrom, alphaTo);
        alphaAnimation.setDuration(290);
        alphaAnimation.setFillAfter(true);
        accountBg.startAnimation(alphaAnimation);
        addBg.startAnimation(alphaAnimation);

        // Child 1 opened this way is the re-verify form. It shows the current account's display
        // username, an empty password field and focus on the password.
        if (displayedPosition == 1){
            titleView.setText("登录确认");
            messageView.setText("确保帐号安全，请重新验证");
            usernameInput.setText(currentAccount.icon);
            passwordInput.setText("");
            passwordInput.requestFocus();
        }

        // Both slide animations call resetFlipper when sliding out. resetFlipper only sets fixed
        // values, so running it twice gives the same result.
        acAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!drawerIn)
                    resetFlipper();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        flipAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!drawerIn)
                    resetFlipper();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void resetFlipper() {
        // Restores the add-account title, clears both inputs and hides the flipper, so the next
        // back press reaches the default handler.
        flipper.setDisplayedChild(0);
        titleView.setText("添加邮箱帐号");
        messageView.setText("");
        usernameInput.setText("");
        passwordInput.setText("");
        flipper.setVisibility(View.GONE);
    }

    /**
     * @param password entered password, or null to use the stored token.
     */
    private void loginByPassword(final String password) {
        // Token lookup order: the account's own url. Then, for the default account's type, the
        // default's url. Then, for rank 7, the mobile login link. Then the cached login store for
        // this type. Last, a remote loginRelatedAccount call. For example, a bound email account
        // with no url and no cache entry, with password "abc", sends encryptPassword("abc") and
        // caches the returned token.
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    // Runs on the io scheduler set by subscribeOn below, as do the CacheStore
                    // reads and ApiClient calls.
                    PayloadRecord config = new ConfigLoader(ConfirmLoginActivity.this).loadConfig();
                    String token = currentAccount.url;
                    if (TextUtils.isEmpty(token)) {
                        if (currentAccount.type.equals(defaultAccount.type)) {
                            token = defaultAccount.url;
                        } else {
                            ShareRecord masterAccount = CacheStore.getInstance().getMobileLogin();
                            // Rank 7 reuses the mobile login's own link instead of looking up a
                            // related-account token.
                            if (currentAccount.rank == 7) token = masterAccount.link;
                            else {
                                DownloadRecord relatedStored = CacheStore.getInstance().getLoginStore(currentAccount.type);

                                // A missing cache entry and an empty stored url both lead to the
                                // remote call below.
                                token = relatedStored != null ? relatedStored.url : null;
                                if (token == null || TextUtils.isEmpty(token)) {
                                    ApiClient.UserAccount relatedAccount = loginService.loginRelatedAccount(
                                            config.tag,
                                            masterAccount.link,
                                            currentAccount.type,
                                            password != null && password.length() > 0 ? encryptPassword(password) : null);

                                    // Mirrors the mapping in toAccountEntries and adds the token
                                    // as url, so the next lookup for this account is answered from
                                    // the cache.
                                    DownloadRecord store = new DownloadRecord();
                                    store.type = relatedAccount.userId;
                                    store.rank = relatedAccount.loginType;
                                    store.icon = relatedAccount.displayUsername;
                                    store.url = relatedAccount.token;
                                    store.count = relatedAccount.gender;
                                    store.title = relatedAccount.nickname;
                                    store.subtitle = relatedAccount.avatar;
                                    CacheStore.getInstance().saveLoginStore(currentAccount.type, store);
                                    token = relatedAccount.token;
                                }
                            }
                        }
                    }
                    // The token is forwarded as found. An empty one from the earlier branches
                    // still reaches loginByQrcode.
                    subscriber.onNext(token);
                    subscriber.onCompleted();

                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
        .compose(bindToLifecycle())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Subscriber<String>() {

            // Runs on the subscribing thread, here the main thread of a click, before the io work
            // starts, so the dialog is up during the whole lookup.
            @Override
            public void onStart() {
                progressDialog.setMessage("登录中……");
                progressDialog.show();
            }

            @Override
            public void onCompleted() {

            }

            // 505 opens AccountVerifyActivity with the url from the exception data under request
            // code 100. 506 opens the re-verify form and turns password mode on. Other
            // ApiExceptions show their message in a dialog. Any other error only closes the
            // progress dialog.
            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                if (e instanceof ApiClient.ApiException) {
                    if (((ApiClient.ApiException)e).getCode() == 505) {
                        Intent intent = new Intent(ConfirmLoginActivity.this, AccountVerifyActivity.class);
                        intent.putExtra("url", (String)((ApiClient.ApiException)e).getData());
                        intent.putExtra("from_scan", true);
                        ConfirmLoginActivity.this.startActivityForResult(intent, 100);
                    }else if (506 == ((ApiClient.ApiException)e).getCode()){
                        animateFlipper(true, 1);
                        passwordMode = true;
                    } else {
                        DialogHelper.showConfirmCancelable(ConfirmLoginActivity.this, ((ApiClient.ApiException)e).getMessageText(), "确定", null, null, true);
                    }
                }
            }

            // Hands over without closing the progress dialog. loginByQrcode sees it still showing
            // and keeps it, so the user sees one continuous loading state.
            @Override
            public void onNext(String token) {
                loginByQrcode(token);
            }
        });
    }

    /**
     * Passes the password's GBK bytes through CodecUtils.md5OfBytes and CodecUtils.toHexString. If
     * GBK is unsupported, the unchanged password is returned instead.
     */
    private String encryptPassword(String password) {
        String encryptedPassword = password;
        try {
            encryptedPassword = CodecUtils.toHexString(CodecUtils.md5OfBytes(password.getBytes("GBK")));
        } catch (UnsupportedEncodingException e) {}
        return encryptedPassword;
    }

    private void loginByQrcode(final String qrcode) {
        // Chooses confirmUrsLogin with the URS token and secret, or confirmLogin with the game id,
        // using the same loginType test as onCreate. Both get the config tag, the token and the
        // session id.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(ConfirmLoginActivity.this).loadConfig();
                    subscriber.onNext(!TextUtils.isEmpty(loginType) && loginType.equals(LoginType.urs.toString())?
                            loginService.confirmUrsLogin(config.tag, qrcode, sessionId, ursToken, ursSecret):
                            loginService.confirmLogin(config.tag, qrcode, sessionId, gameId));
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
        .compose(bindToLifecycle())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Subscriber<Boolean>() {
            @Override
            public void onStart() {
                // Opens the dialog only when no earlier step left it open, which covers calls from
                // onActivityResult.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage("登录中……");
                    progressDialog.show();
                }
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (e instanceof ApiClient.ApiException) {
                    // Same 505 and 506 handling as in loginByPassword. The early returns keep the
                    // generic message dialog for the remaining ApiExceptions.
                    if (((ApiClient.ApiException)e).getCode() == 505) {
                        Intent intent = new Intent(ConfirmLoginActivity.this, AccountVerifyActivity.class);
                        intent.putExtra("url", (String)((ApiClient.ApiException)e).getData());
                        intent.putExtra("from_scan", true);
                        ConfirmLoginActivity.this.startActivityForResult(intent, 100);
                        return;
                    }else if (506 == ((ApiClient.ApiException)e).getCode()){
                        animateFlipper(true, 1);
                        passwordMode = true;
                        return;
                    }
                    DialogHelper.showConfirmCancelable(ConfirmLoginActivity.this, ((ApiClient.ApiException)e).getMessageText(), "确定", null, null, true);
                }

            }

            @Override
            public void onNext(Boolean b) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // Stores the account type under the key that matches this confirmation kind. The
                // next onCreate reads the same key and preselects this account.
                if (!TextUtils.isEmpty(loginType) && loginType.equals(LoginType.urs.toString())) {
                    CacheStore.getInstance().saveLastUrsLogin(currentAccount.type);
                } else {
                    CacheStore.getInstance().saveLastLogin(currentAccount.type);
                }

                ToastUtils.showMessageWithGravity("登录成功", Gravity.CENTER);
                // Reports success to the caller, then closes the screen.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 comes from every AccountVerifyActivity launch in this class. Its
        // verify_action extra decides how to continue, and the case then falls through to default,
        // which only breaks.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK && data != null) {
                    switch (data.getStringExtra("verify_action")) {
                        case "on_verify":
                            String token;
                            // The mobile login's own link is used when the current account is the
                            // mobile account. Otherwise the cached related-account token is used.
                            // Without a token, nothing further happens.
                            if (currentAccount.type.equals(CacheStore.getInstance().getMobileLogin().icon)) {
                                token = CacheStore.getInstance().getMobileLogin().link;
                            } else {
                                DownloadRecord relatedStored = CacheStore.getInstance().getLoginStore(currentAccount.type);
                                token = relatedStored != null ? relatedStored.url : null;
                            }

                            if (!TextUtils.isEmpty(token)) {
                                loginByQrcode(token);
                            }
                            break;
                        case "on_bind_urs":
                            // Rebuilds a minimal account from the "user" object of the returned
                            // JSON: login type, id and display username. It is then bound with the
                            // hashed password still in the form. Malformed JSON is dropped
                            // silently.
                            if (!TextUtils.isEmpty(data.getStringExtra("account"))) {
                                try {
                                    JSONObject json = new JSONObject(data.getStringExtra("account")).getJSONObject("user");
                                    ApiClient.UserAccount relateAccount = new ApiClient.UserAccount();
                                    relateAccount.loginType = json.getInt("login_type");
                                    relateAccount.userId = json.getString("id");
                                    relateAccount.displayUsername = json.getString("display_username");
                                    String password = encryptPassword(passwordInput.getText().toString());
                                    bindAccount(relateAccount, password);
                                } catch (JSONException e) {}
                            }
                            break;
                        case "on_qrcode_login":
                            // Verification already completed the login, so only the last-login
                            // bookkeeping, toast and RESULT_OK from loginByQrcode's success path
                            // are repeated.
                            if (!TextUtils.isEmpty(loginType) && loginType.equals(LoginType.urs.toString())) {
                                CacheStore.getInstance().saveLastUrsLogin(currentAccount.type);
                            } else {
                                CacheStore.getInstance().saveLastLogin(currentAccount.type);
                            }
                            ToastUtils.showMessageWithGravity("登录成功", Gravity.CENTER);
                            setResult(RESULT_OK);
                            finish();
                            break;
                        case "close_window":
                            break;
                    }
                }
            default:
                break;
        }
    }

    /**
     * 通过手机号拿同手机号注册的邮箱
     */
    private void loadAccounts() {
        // The config is loaded through the application context. Without a ready mobile login, an
        // ApiException is raised with true as its second argument instead of calling the server.
        Observable.create(new Observable.OnSubscribe<ArrayList<ApiClient.UserAccount>>() {
            @Override
            public void call(Subscriber<? super ArrayList<ApiClient.UserAccount>> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ShareRecord shareRecord = CacheStore.getInstance().getMobileLogin();
                    if (shareRecord == null || !shareRecord.isReady()) {
                        subscriber.onError(new ApiClient.ApiException(getResources().getString(R.string.gamebox_no_login), true));
                    } else {
                        subscriber.onNext(loginService.prepareMobileLogin(config.tag, shareRecord.link));
                        subscriber.onCompleted();
                    }
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }

        })
        .compose(bindToLifecycle())
        .compose(RxTransformers.<ArrayList<ApiClient.UserAccount>>schedulersTransformer())
        .subscribe(new RxTransformers.SimpleSubscriber() {
            // Exceptions reporting isSilent go to handleLoginInvalid with their message, and other
            // ApiExceptions become a toast. Other error types are ignored.
            @Override protected void handleError(Throwable e) {
                if (e instanceof ApiClient.ApiException) {
                    if (((ApiClient.ApiException) e).isSilent()) {
                        handleLoginInvalid(((ApiClient.ApiException) e).getMessageText());
                    } else {
                        ToastUtils.showMessage(((ApiClient.ApiException)e).getMessageText());
                    }
                }
            }

            // Replaces the list reference instead of editing it. The adapter reads the field on
            // every call, and isSelected compares by type, so the checkmark still follows
            // currentAccount. The result is also persisted as the related accounts.
            protected void handleAccounts(ArrayList<ApiClient.UserAccount> remoteAccounts) {
                accounts = toAccountEntries(remoteAccounts);
                accountAdapter.notifyDataSetChanged();
                CacheStore.getInstance().saveRelatedAccounts(accounts);
            }

            @Override
            protected void handleNext(Object o) {
                // SimpleSubscriber is used raw here, so the value arrives as Object and is cast
                // back to the list type.
                handleAccounts((ArrayList<ApiClient.UserAccount>) o);
            }
        });
    }

    /**
     * Maps each remote account to a record with the same field layout used elsewhere, keeping the
     * order. url stays unset, so loginByPassword must find tokens for these accounts through its
     * fallbacks. An empty input gives an empty list.
     */
    private ArrayList<DownloadRecord> toAccountEntries(ArrayList<ApiClient.UserAccount> remoteAccounts) {
        ArrayList<DownloadRecord> entries = new ArrayList<>();
        for (ApiClient.UserAccount account : remoteAccounts) {
            DownloadRecord entry = new DownloadRecord();
            entry.subtitle = account.avatar;
            entry.title = account.nickname;
            entry.icon = account.displayUsername;
            entry.count = account.gender;
            entry.rank = account.loginType;
            entry.type = account.userId;
            entries.add(entry);
        }
        return entries;
    }

    private class AccountAdapter extends BaseAdapter {
        /**
         * Reads the outer accounts field on each call, so replacing or appending to it followed by
         * notifyDataSetChanged is enough to refresh the list.
         */
        private LayoutInflater inflater = LayoutInflater.from(ConfirmLoginActivity.this);

        public AccountAdapter() {
        }

        private boolean isSelected(DownloadRecord entry) {
            // Null-safe and compares only type, so a record that is equal in type but a different
            // object, as after loadAccounts, still counts as selected.
            return currentAccount != null
                    && entry != null
                    && currentAccount.type != null
                    && currentAccount.type.equals(entry.type);
        }

        @Override
        public int getCount() {
            // A null list shows as empty instead of failing during layout.
            return accounts == null ? 0 : accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return getAccount(position);
        }

        public DownloadRecord getAccount(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0. BaseAdapter reports no stable ids by default, and the click handler
            // works from the position, so the id is never relied on.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag. Visibility of the checkmark and
            // nickname is set on every bind so that state from a previous row is not carried over.
            AccountViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gamebox_account_list_confirm_item, parent, false);
                holder = new AccountViewHolder();

                holder.avatar = (ImageView)convertView.findViewById(R.id.gamebox_account_avatar);
                holder.nickname = (TextView)convertView.findViewById(R.id.gamebox_account_nickname);
                holder.username = (TextView)convertView.findViewById(R.id.gamebox_account_username);
                holder.selectedMark = convertView.findViewById(R.id.gamebox_account_selected);

                convertView.setTag(holder);
            } else {
                holder = (AccountViewHolder)convertView.getTag();
            }
            DownloadRecord entry = getAccount(position);
            holder.selectedMark.setVisibility(isSelected(entry) ? View.VISIBLE : View.GONE);
            if (TextUtils.isEmpty(entry.title)) {
                holder.nickname.setVisibility(View.GONE);
            } else {
                holder.nickname.setVisibility(View.VISIBLE);
                holder.nickname.setText(entry.title);
            }
            holder.username.setText(entry.icon);
            ImageLoaderHelper.loadCircle(
                    ConfirmLoginActivity.this,
                    holder.avatar,
                    entry.subtitle, R.drawable.gamebox_avatar_default, R.drawable.gamebox_avatar_default);
            return convertView;

        }
    }

    private class AccountViewHolder {
        ImageView avatar;
        TextView nickname;
        TextView username;
        View selectedMark;
    }

    /**
     * Called after verification returns an account to bind. It logs into that account with the
     * master mobile link and the given hashed password, then caches the token under the user id.
     * The new entry is also appended to the persisted related-account list, which is read fresh
     * from CacheStore.
     */
    private void bindAccount(final ApiClient.UserAccount account, final String password) {
        Observable.create(new Observable.OnSubscribe<DownloadRecord>() {
            @Override
            public void call(Subscriber<? super DownloadRecord> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(ConfirmLoginActivity.this).loadConfig();
                    ShareRecord masterAccount = CacheStore.getInstance().getMobileLogin();

                    ApiClient.UserAccount relatedAccount = loginService.loginRelatedAccount(config.tag, masterAccount.link, account.userId, password);
                    DownloadRecord entry = new DownloadRecord();
                    // Identity fields come from the account passed in, and the profile and token
                    // come from the login response.
                    entry.type = account.userId;
                    entry.icon = account.displayUsername;
                    entry.rank = account.loginType;
                    entry.url = relatedAccount.token;
                    entry.count = relatedAccount.gender;
                    entry.title = relatedAccount.nickname;
                    entry.subtitle = relatedAccount.avatar;
                    CacheStore.getInstance().saveLoginStore(entry.type, entry);
                    ArrayList<DownloadRecord> related = CacheStore.getInstance().getRelatedAccounts();
                    related.add(entry);
                    CacheStore.getInstance().saveRelatedAccounts(related);
                    subscriber.onNext(entry);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
        .compose(bindToLifecycle())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Subscriber<DownloadRecord>() {

            @Override
            public void onStart() {
                progressDialog.setMessage("绑定中...");
                progressDialog.show();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                // Only 505 gets special handling here. A 506 during binding falls into the generic
                // message dialog.
                if (e instanceof ApiClient.ApiException) {
                    if (((ApiClient.ApiException)e).getCode() == 505) {
                        Intent intent = new Intent(ConfirmLoginActivity.this, AccountVerifyActivity.class);
                        intent.putExtra("url", (String)((ApiClient.ApiException)e).getData());
                        intent.putExtra("from_scan", true);
                        ConfirmLoginActivity.this.startActivityForResult(intent, 100);
                    } else {
                        DialogHelper.showConfirmCancelable(ConfirmLoginActivity.this, ((ApiClient.ApiException)e).getMessageText(), "确定", null, null, true);
                    }
                }
            }

            @Override
            public void onNext(DownloadRecord selectedAccount) {
                ToastUtils.showMessage("绑定帐号成功");
                progressDialog.dismiss();

                currentAccount = selectedAccount;
                refreshAccountView();
                accounts.add(selectedAccount);
                accountAdapter.notifyDataSetChanged();
                animateFlipper(false, 0);
            }
        });
    }

    private void bindUrsAccount(final String username, final String password) {
        // Two server calls in sequence: bindUrs links the email account to the mobile login, and
        // loginRelatedAccount with the same hashed password then fetches its token and profile.
        // Both must succeed before anything is cached.
        Observable.create(new Observable.OnSubscribe<DownloadRecord>() {
            @Override
            public void call(Subscriber<? super DownloadRecord> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(ConfirmLoginActivity.this).loadConfig();
                    ShareRecord masterAccount = CacheStore.getInstance().getMobileLogin();
                    DownloadRecord account = new DownloadRecord();
                    ApiClient.UserAccount shareAccount = loginService.bindUrs(config.tag, masterAccount.link, username, password);
                    // Identity fields come from the bind response and profile fields from the
                    // login response, which together fill the same record layout as the other
                    // account sources.
                    account.type = shareAccount.userId;
                    account.icon = shareAccount.displayUsername;
                    account.rank = shareAccount.loginType;

                    // 获取用户信息
                    ApiClient.UserAccount ursAccount = loginService.loginRelatedAccount(config.tag, masterAccount.link, shareAccount.userId, password);
                    account.url = ursAccount.token;
                    account.count = ursAccount.gender;
                    account.title = ursAccount.nickname;
                    account.subtitle = ursAccount.avatar;

                    CacheStore.getInstance().saveLoginStore(account.type, account);
                    ArrayList<DownloadRecord> related = CacheStore.getInstance().getRelatedAccounts();
                    related.add(account);
                    CacheStore.getInstance().saveRelatedAccounts(related);
                    subscriber.onNext(account);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
        .compose(bindToLifecycle())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe(new Subscriber<DownloadRecord>() {
            @Override
            public void onStart() {
                progressDialog.setMessage("绑定中……");
                progressDialog.show();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                progressDialog.dismiss();
                if (e instanceof ApiClient.ApiException) {
                    if (((ApiClient.ApiException)e).getCode() == 505) {
                        Intent intent = new Intent(ConfirmLoginActivity.this, AccountVerifyActivity.class);
                        intent.putExtra("url", (String)((ApiClient.ApiException)e).getData());
                        intent.putExtra("from_scan", true);
                        ConfirmLoginActivity.this.startActivityForResult(intent, 100);
                    } else {
                        DialogHelper.showConfirmCancelable(ConfirmLoginActivity.this, ((ApiClient.ApiException)e).getMessageText(), "确定", null, null, true);
                    }
                }

            }

            @Override
            public void onNext(DownloadRecord selectedAccount) {
                ToastUtils.showMessage("绑定帐号成功");
                progressDialog.dismiss();

                currentAccount = selectedAccount;
                refreshAccountView();
                accounts.add(selectedAccount);
                accountAdapter.notifyDataSetChanged();
                animateFlipper(false, 0);
            }

        });

    }

    /**
     * Returns false for a null context or when no active network exists. Otherwise it returns
     * whether the active network reports itself available.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                return activeNetworkInfo.isAvailable();
            }
        }
        return false;
    }

}
