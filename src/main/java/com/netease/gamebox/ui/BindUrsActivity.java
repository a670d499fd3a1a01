/*
 * A login screen where the user enters an email-style account and a password, either to bind that
 * account to the current mobile login or, when source is 1001, to verify an existing game account
 * and sign in with it. The Next listener checks the inputs and MD5-hashes the password. It then
 * runs the network calls on the IO scheduler through RxJava and handles their results on the main
 * thread. Binding calls bindUrs, then loginRelatedAccount, and returns the stored record to the
 * caller. Verifying goes through performLogin, which saves the login and navigates onward. API
 * error 505 opens AccountVerifyActivity, whose answer returns through onActivityResult. Error 506
 * switches the screen into verify mode by changing the shared source field, and the shared
 * accountBound flag decides the result code sent back on exit.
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
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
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

import org.json.JSONException;
import org.json.JSONObject;

public class BindUrsActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_login_urs;
    }

    /**
     * Checks the inputs in a fixed order: password not empty, then account not empty, then the
     * account passes EmailValidator. Only when all three pass does it choose between the verify
     * path (source 1001) and the bind path.
     */
    private class NextClickListener extends ViewUtils.DebouncedClickListener {
        @Override
        protected void onSafeClick(View v) {
            // The password is checked before the soft keyboard is hidden, so on failure focus can
            // return to the password field.
            if (passwordInput.getText().toString().length() == 0) {
                DialogHelper.showConfirm(BindUrsActivity.this, "请输入密码！", "确定", null, null);
                passwordInput.requestFocus();
            }
            else {
                UrsAccountHelper.dismissKeyboard(accountInput);
                ViewUtils.hideSoftInput(BindUrsActivity.this, v.getWindowToken());
                String account = accountInput.getText().toString();
                if (account.equals("")) {
                    DialogHelper.showConfirm(BindUrsActivity.this, "请输入帐号！", "确定", null, null);
                } else if (!EmailValidator.isValidEmail(account)) {
                    DialogHelper.showConfirm(BindUrsActivity.this, "示例邮箱帐号格式错误！", "确定", null, null);
                } else {
                    // In verify mode the typed account text is not used. The user id and display
                    // name come from the launching intent's "id" and "displayname" extras and go
                    // straight to performLogin.
                    if (source == 1001) {

                        if (getIntent() != null) {
                            DownloadRecord login = new DownloadRecord();
                            login.type = getIntent().getStringExtra("id");
                            login.icon = getIntent().getStringExtra("displayname");
                            performLogin(login, encodePassword(passwordInput.getText().toString()));
                        }


                    } else {


                        // Both values are read from the views here on the main thread and captured
                        // as finals, so the background work never reads the widgets.
                        final String finalAccount = accountInput.getText().toString();
                        final String encodedPassword = encodePassword(passwordInput.getText().toString());

                        // bindToLifecycle ties the subscription to the activity.
                        // subscribeOn(Schedulers.io()) runs call() on a background thread, and
                        // observeOn moves onNext and onError back to the main thread.
                        Observable.create(new Observable.OnSubscribe<DownloadRecord>() {
                            @Override
                            public void call(Subscriber<? super DownloadRecord> subscriber) {

                                try {
                                    PayloadRecord payload = (new ConfigLoader(BindUrsActivity.this)).loadConfig();
                                    ShareRecord shareRecord = CacheStore.getInstance().getMobileLogin();
                                    // The bind uses the config tag and the cached mobile login
                                    // link. The userId returned by the bind is then used to log
                                    // into the related account with the same hashed password.
                                    ApiClient.UserAccount bindResult = ursClient.bindUrs(
                                            payload.tag, shareRecord.link,
                                            finalAccount, encodedPassword);
                                    ApiClient.UserAccount account = ursClient.loginRelatedAccount(payload.tag, shareRecord.link,
                                            bindResult.userId, encodedPassword);
                                    // The account fields are mapped into DownloadRecord fields
                                    // with different names: type holds the userId, rank the login
                                    // type, icon the display username, url the token, count the
                                    // gender, title the nickname and subtitle the avatar.
                                    DownloadRecord record = new DownloadRecord();
                                    record.type =  (account.userId);
                                    record.rank =  (account.loginType);
                                    record.icon =  (account.displayUsername);
                                    record.url =  (account.token);
                                    record.count =  (account.gender);
                                    record.title =  (account.nickname);
                                    record.subtitle =  (account.avatar);
                                    // The login store is keyed by the userId returned by the bind
                                    // step, not by the typed account text.
                                    CacheStore.getInstance().saveLoginStore(bindResult.userId, record);

                                    // This is set on the background thread before the record is
                                    // emitted, so any later back or up navigation reports result
                                    // 200.
                                    accountBound = true;

                                    subscriber.onNext(record);
                                subscriber.onCompleted();
                                } catch (ApiClient.ApiException ex) {
                                    subscriber.onError(ex);
                                }
                            }



                        }).compose(BindUrsActivity.this.<DownloadRecord>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new Subscriber<DownloadRecord>() {
                                    @Override
                                    public void onStart() {
                                        // onStart runs when subscribe is called, on the clicking
                                        // thread, before call() starts on the IO thread.
                                        progressDialog.setMessage("绑定中……");
                                        progressDialog.show();
                                    }

                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        progressDialog.dismiss();

                                        // Only API errors produce user feedback; any other error
                                        // just closes the progress dialog.
                                        if (e instanceof ApiClient.ApiException) {
                                            handleBindError((ApiClient.ApiException) e);
                                        }
                                    }

                                    @Override
                                    public void onNext(DownloadRecord account) {
                                        progressDialog.dismiss();
                                        FlurryAgent.logEvent("PV_BIND_ACCOUNT_SUCCESS");
                                        Intent resultData = new Intent();
                                        // The caller receives the serialized record under
                                        // "deliver_login_store" together with RESULT_OK.
                                        resultData.putExtra("deliver_login_store", account.toBytes());
                                        setResult(RESULT_OK, resultData);
                                        finish();
                                    }
                                });
                    }



                }
            }
        }
    }

    /**
     * Created in initViews and called from background threads by both the bind flow and
     * performLogin.
     */
    private ApiClient ursClient;


    /**
     * A single dialog is shared by the bind flow and the verify flow; every outcome dismisses it.
     */
    private LoadingDialog progressDialog;

    private TextView titleView;
    private AutoCompleteTextView accountInput;
    private EditText passwordInput;
    private View accountClearButton;
    private View passwordClearButton;
    private View forgetPasswordView;
    private View nextButton;

    /**
     * Kept in a field so it can be detached from the account field again when the device is
     * offline.
     */
    private TextWatcher accountWatcher;

    // 1001 means an existing game account is being verified instead of bound
    private int source;
    /**
     * Read from the intent; in verify mode it is shown in the account field, which is made
     * read-only.
     */
    private String displayName;

    /**
     * Becomes true after a successful bind or after a RESULT_OK from request 100. The back and
     * menu handlers read it to choose the result code.
     */
    private boolean accountBound = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initViews must run first, because the listeners use the fields it assigns.
        initViews();
        initListeners();
    }



    private void initViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        accountInput = (AutoCompleteTextView) findViewById(R.id.gamebox_account);
        // The field's width is only known after layout. This one-shot listener removes itself on
        // its first call and sets the drop-down width to the field width minus 5 dp.
        accountInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                accountInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                accountInput.setDropDownWidth(accountInput.getWidth() - ViewUtils.dpToPx(BindUrsActivity.this, 5.0F));
            }
        });
        passwordInput = (EditText)findViewById(R.id.gamebox_pw);
        accountClearButton = findViewById(R.id.gamebox_account_del);
        passwordClearButton = findViewById(R.id.gamebox_pw_del);
        forgetPasswordView = findViewById(R.id.gamebox_forget_pw);
        nextButton = findViewById(R.id.txt_next);

        progressDialog = new LoadingDialog(this);

        findViewById(R.id.img_back).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.txt_next).setOnClickListener(new NextClickListener());

        ursClient = new ApiClient(BindUrsActivity.this);

        Intent data = getIntent();
        if (data != null) {
            // A missing extra yields -1, which selects the bind path.
            source = data.getIntExtra("source", -1);
            displayName = data.getStringExtra("displayname");

            // When displayName is empty, source still holds 1001, so Next still takes the verify
            // path; only the prefilled, read-only field setup is skipped.
            if (source == 1001 && !TextUtils.isEmpty(displayName)) {
                titleView.setText("验证游戏帐号");
                accountClearButton.setVisibility(View.GONE);
                accountInput.setText(displayName);
                accountInput.setFocusable(false);
                accountInput.setFocusableInTouchMode(false);
                passwordInput.requestFocus();
            }
        }
    }

    private void initListeners() {
        setupAccountListeners();
        setupPasswordListeners();

        // Opens WebLinksActivity with the "url" and "title" extras packed into a Bundle.
        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("url", "https://accounts.example/reg/reg_mob2_retake_pw.jsp");
                data.putString("title", "找回密码");
                Intent intent = new Intent(BindUrsActivity.this,
                        WebLinksActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });


        // The clear buttons are synced once here, because the watchers only react to later
        // changes.
        updateAccountClearVisibility();
        updatePasswordClearVisibility(passwordInput, passwordClearButton);
    }

    private void setupAccountListeners() {

        accountWatcher = UrsAccountHelper.createAccountWatcher(this, accountInput,
                R.layout.gamebox_dropdown_urs_item, R.id.gamebox_login_username, null, null);

        // When UrsAccountHelper reports the device as offline, the helper's watcher is removed, so
        // typing no longer reaches it.
        if (!UrsAccountHelper.isOnline(this)) {
            accountInput.removeTextChangedListener(accountWatcher);
        }

        // By the time of the click the field already holds the chosen entry. fillAccount then
        // re-syncs the clear button and schedules the drop-down dismissal, and focus moves on to
        // the password.
        accountInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String account = accountInput.getText().toString();
                fillAccount(account);
                passwordInput.requestFocus();
            }
        });
        accountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateAccountClearVisibility();
            }
        });
        // Clearing the account also clears the password, and the drop-down is closed on a
        // schedule.
        accountClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountInput.setText("");
                passwordInput.setText("");
                accountClearButton.setVisibility(View.GONE);
                scheduleDropDownDismiss();
            }
        });

        accountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accountInput.setCursorVisible(true);
            }
        });


        accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Every account edit re-evaluates the clear button and whether Next is enabled.
            @Override
            public void afterTextChanged(Editable s) {
                updateAccountClearVisibility();

                if (passwordInput.getText().toString().equals("")) {
                    passwordInput.setText("");
                }

                updateNextButtonState();
            }
        });
    }

    private void setupPasswordListeners() {
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updatePasswordClearVisibility(passwordInput, passwordClearButton);
                updateNextButtonState();
            }
        });
        passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updatePasswordClearVisibility(passwordInput, passwordClearButton);
            }
        });
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.setText("");
            }
        });
    }

    /**
     * The clear button shows only while the field has focus and holds text; for example, a filled
     * but unfocused field hides it.
     */
    private void updatePasswordClearVisibility(EditText input, View clearButton) {
        String checkText = input.getText().toString();
        if (checkText.equals("") || !input.isFocused()) {
            clearButton.setVisibility(View.GONE);
        } else {
            clearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null account empties the field. setText is skipped when the text already matches, so the
     * text watchers don't fire again for an unchanged value.
     */
    private void fillAccount(String account) {
        if (account == null) {
            accountInput.setText("");
        } else if (!accountInput.getText().toString().equals(account)) {
            accountInput.setText(account);
        }

        if (passwordInput.getText().toString().equals("")) {
            passwordInput.setText("");
        }

        updateAccountClearVisibility();
        scheduleDropDownDismiss();
    }

    /**
     * Uses a fixed 700 ms window.
     */
    private void scheduleDropDownDismiss() {
        dismissDropDownAfter(700);
    }

    /**
     * getDelay returns a value that grows with elapsed time: 1 below 25 ms, 3 below 100 ms, 6
     * after that. For example, 50 ms after the start it returns 3. isFinished becomes true once
     * lifeMs has passed or once finished is set.
     */
    private void dismissDropDownAfter(final long lifeMs) {
        final long startTime = SystemClock.elapsedRealtime();
        new TimeFormatter.PeriodicTask() {

            private boolean finished = false;
            private boolean wasPopupShowing = false;

            @Override
            protected long getDelay() {
                long lifeTime = SystemClock.elapsedRealtime() - startTime;
                if (lifeTime < 25) {
                    return 1;
                } else if (lifeTime < 100) {
                    return 3;
                } else {
                    return 6;
                }
            }

            @Override
            protected boolean isFinished() {
                long lifeTime = SystemClock.elapsedRealtime() - startTime;
                return lifeTime > lifeMs || finished;
            }

            // The drop-down is dismissed on every tick, so one that reappears inside the window is
            // closed again. Once the popup has been seen showing and is then gone, finished ends
            // the task early.
            @Override
            protected void onTick() {
                if (accountInput.isPopupShowing()) {
                    wasPopupShowing = true;
                } else if (wasPopupShowing) {
                    finished = true;
                }

                accountInput.dismissDropDown();
            }

        };
    }

    /**
     * This follows the same rule as updatePasswordClearVisibility: the button shows only while the
     * field is focused and not empty.
     */
    private void updateAccountClearVisibility() {
        String account = accountInput.getText().toString();
        if (!accountInput.isFocused() || account == null || account.equals("")) {
            accountClearButton.setVisibility(View.GONE);
        } else {
            accountClearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the same rules as the Next click checks. An empty password disables the button right
     * away; otherwise the account must be non-empty and pass EmailValidator.
     */
    private void updateNextButtonState() {
        if (TextUtils.isEmpty(passwordInput
                .getText().toString())) {
            nextButton.setEnabled(false);
            return;
        }

        String account = accountInput.getText().toString();
        if (TextUtils.isEmpty(account)) {
            nextButton.setEnabled(false);
        } else if (EmailValidator.isValidEmail(account)) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {

        // 200 tells the caller that an account was bound before leaving
        if (accountBound) {
            setResult(200);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }

    /**
     * Any menu item, such as up navigation, sets the same result code as the back key before the
     * base class handles it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (accountBound) {
            setResult(200);
        } else {
            setResult(RESULT_CANCELED);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles bind errors. Code 505 starts AccountVerifyActivity for request 100, with the
     * exception data cast to a String as its url. Code 506 switches to verify mode: it sets source
     * to 1001, changes the titles, makes the account field read-only and clears the password, so
     * the next click goes to performLogin. Any other code shows the message with a help link.
     */
    private void handleBindError(ApiClient.ApiException ex) {

        switch (ex.getCode()) {
            case 505:
                Intent intent = new Intent(BindUrsActivity.this, AccountVerifyActivity.class);
                intent.putExtra("url", (String) ex.getData());
                startActivityForResult(intent, 100);
                break;
            case 506:
                source = 1001;
                // 修改标题
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("验证游戏帐号");
                }

                TextView title = (TextView) findViewById(R.id.txt_title);
                title.setText("确保帐号安全,请重新验证");

                accountInput.setFocusable(false);
                accountInput.setFocusableInTouchMode(false);
                passwordInput.setText("");
                passwordInput.requestFocus();
                break;
            default:

                // The suffix follows three spaces, so start skips the message and the spaces. For
                // example, a 10-character message gives start 13 and end 18, since the suffix is
                // five characters.
                SpannableString span = new SpannableString(ex.getMessageText() + "   遇到问题?");

                int start = ex.getMessageText().length() + 3;
                int end = span.length();

                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {


                        FlurryAgent.logEvent("PV_FAQ");
                        Intent intent = new Intent(BindUrsActivity.this,
                                WebLinksActivity.class);

                        // When a network is available the link opens the online FAQ; otherwise it
                        // opens the copy bundled in the app's assets.
                        if (isNetworkAvailable(BindUrsActivity.this)) {
                            intent.putExtra("url", "https://help.example/static/html/faq_android.html#system_intro");
                        } else {
                            intent.putExtra("url", "file:///android_asset/faq.html");
                        }

                        intent.putExtra("title", "常见问题与解答");

                        startActivity(intent);

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The underline is turned off; the brand color comes from the separate
                        // ForegroundColorSpan over the same range.
                        ds.setUnderlineText(false);
                    }
                }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new ForegroundColorSpan(
                                getResources().getColor(R.color.gamebox_brand)), start,
                        end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);



                DialogHelper.showSingleButtonDialog(BindUrsActivity.this, span,
                        "确定", true);
                break;
        }
    }

    /**
     * Encodes the password as GBK bytes, takes their MD5 digest and hex-encodes it with
     * CodecUtils. Both the bind flow and the login flow send this value.
     */
    public String encodePassword(String password) {
        try {
            byte[] passwordMd5 = CodecUtils.md5OfBytes(password.getBytes("GBK"));
            return CodecUtils.toHexString(passwordMd5);
        } catch (UnsupportedEncodingException e) {
            return password;
        }
    }

    /**
     * Returns false when the context is null or there is no active network; otherwise it returns
     * what the active network reports.
     */
    private boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                return info.isAvailable();
            }
        }
        return false;
    }

    /**
     * Goes to the main screen when the record has a nickname (title) or the user id (type) is not
     * a first URS login; otherwise it opens InitUserInfoActivity. The main-screen intent clears
     * the task instead of calling finish().
     */
    private void navigateAfterLogin(DownloadRecord record) {
        CacheStore.getInstance().clearBarrageCursors();
        if (!TextUtils.isEmpty(record.title) || !CacheStore.getInstance().isUrsFirstLogin(record.type)) {
            Intent intent = new Intent(this, MainPagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, InitUserInfoActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 comes from a bind error 505 and request 101 from a login error 505.
        switch (requestCode) {
            case 100:
                if (resultCode == RESULT_OK) {
                    // The bound flag is set even when no account data comes back; in that case the
                    // method returns without logging in.
                    accountBound = true;

                    if (data == null || TextUtils.isEmpty(data.getStringExtra("account"))) {
                        return;
                    }

                    try {
                        // Reads the "user" object from the JSON "account" extra and maps
                        // login_type, id and display_username into rank, type and icon. A
                        // JSONException skips the login.
                        JSONObject json =
                                (new JSONObject(data.getStringExtra("account"))).getJSONObject("user");
                        DownloadRecord login = new DownloadRecord();
                        login.rank = (json.getInt("login_type"));
                        login.type = (json.getString("id"));
                        login.icon = (json.getString("display_username"));
                        // The password is hashed again from whatever is currently in the field.
                        performLogin(login, encodePassword(passwordInput.getText().toString()));
                    } catch (JSONException e) {
                    }

                }
                break;
            case 101:

                // The screen closes with RESULT_OK only when the verify activity returns RESULT_OK
                // and its "verify_action" extra is "on_verify".
                if (resultCode == RESULT_OK && "on_verify".equals(data.getStringExtra("verify_action"))) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;

        }
    }

    /**
     * On the IO thread this logs into the related account using login.type as its id. It saves the
     * record both under login.type and as the current login, then fetches app config on a
     * best-effort basis. The main thread then saves the current login again and navigates.
     */
    private void performLogin(final DownloadRecord login, final String encodedPassword) {

        Observable.create(new Observable.OnSubscribe<ApiClient.UserAccount>() {
            @Override
            public void call(Subscriber<? super ApiClient.UserAccount> subscriber) {
                try {
                    ShareRecord shareRecord = CacheStore.getInstance().getMobileLogin();

                    PayloadRecord payload = (new ConfigLoader(BindUrsActivity.this)).loadConfig();
                    ApiClient.UserAccount account = ursClient.loginRelatedAccount(payload.tag,
                            shareRecord.link, login.type, encodedPassword);
                    DownloadRecord record = new DownloadRecord();
                    record.type = (account.userId);
                    record.rank = (account.loginType);
                    record.icon = (account.displayUsername);
                    record.url = (account.token);
                    record.count = (account.gender);
                    record.title = (account.nickname);
                    record.subtitle = (account.avatar);
                    CacheStore.getInstance().saveLoginStore(login.type, record);
                    CacheStore.getInstance().saveCurrentLoginInfo(record);

                    // A failure while fetching or saving app data is swallowed, so the login still
                    // emits and navigates.
                    try {
                        ApiClient.AppData appData = ursClient.getAppData(payload.tag,
                                account.token);
                        CacheStore.getInstance().saveAppConfig(appData.version, appData.appConfig,
                                appData.gameData, appData.achievementData, appData.androidClientVersion, appData.webviewInject);
                    } catch (Exception e) {
                        //ignore
                    }
                    subscriber.onNext(account);
                subscriber.onCompleted();
                } catch (ApiClient.ApiException ex) {
                    subscriber.onError(ex);
                }
            }
        })
                .compose(BindUrsActivity.this.<ApiClient.UserAccount>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.UserAccount>() {
                @Override
                public void onStart() {
                    progressDialog.setMessage("验证中...");
                    progressDialog.show();
                }

                    @Override
                    public void onCompleted() {

                    }

                @Override
                public void onError(Throwable e) {
                    progressDialog.dismiss();
                    if (e instanceof ApiClient.ApiException) {
                        handleLoginError((ApiClient.ApiException) e);
                    }
                }

                @Override
                public void onNext(ApiClient.UserAccount account) {
                        progressDialog.dismiss();

                        // The record is built again from the emitted account, with the same field
                        // mapping used on the background thread.
                        DownloadRecord record = new DownloadRecord();
                    record.type = (account.userId);
                    record.url = (account.token);
                    record.icon = (account.displayUsername);
                    record.rank = (account.loginType);
                    record.count = (account.gender);
                    record.title = (account.nickname);
                    record.subtitle = (account.avatar);
                    CacheStore.getInstance().saveCurrentLoginInfo(record);

                        navigateAfterLogin(record);
                }

            });

    }

    /**
     * Handles login errors. Code 505 opens verification for request 101, whose success finishes
     * this screen. Code 506 puts the screen into verify mode, as in handleBindError. Other codes
     * show a plain message dialog with no help link.
     */
    private void handleLoginError(ApiClient.ApiException ex) {
        switch (ex.getCode()) {
            case 505:
                Intent intent = new Intent(BindUrsActivity.this, AccountVerifyActivity.class);
                intent.putExtra("url", (String) ex.getData());
                startActivityForResult(intent, 101);
                break;
            case 506:
                source = 1001;
                // 修改标题
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle("验证游戏帐号");
                }

                TextView title = (TextView) findViewById(R.id.txt_title);
                title.setText("确保帐号安全,请重新验证");

                accountInput.setFocusable(false);
                accountInput.setFocusableInTouchMode(false);
                passwordInput.setText("");
                passwordInput.requestFocus();
                break;
            default:
                DialogHelper.showFromBuilder(new DialogHelper.DialogBuilder(this)
                        .setMessage(ex.getMessageText())
                        .setPositiveText("确定"));
        }
    }
}
