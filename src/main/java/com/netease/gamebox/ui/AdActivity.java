/*
 * Splash screen that, when a current login and a ready mobile login are both cached, checks the
 * session with the server before opening LauncherActivity. Otherwise it opens the launcher after
 * one second. loadAd loads the config and verifies the session inside an Observable, bound to the
 * activity until destroy and run through RxTransformers' schedulers transformer. The subscriber
 * then either saves the returned account as the current login, or clears the login, and opens the
 * launcher. openLauncher forwards the tip extra, clears barrage cursors and finishes with a zoom
 * transition.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;

public class AdActivity extends BaseActivity {
    /**
     * Created only on the session path, before loadAd uses it.
     */
    private ApiClient adApi;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_ad;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadRecord urs = CacheStore.getInstance().getCurrentLogin();
        ShareRecord mobile = CacheStore.getInstance().getMobileLogin();
        // A session check needs both cached logins, mobile.isReady() and a non-empty token in
        // urs.url, which holds the token in DownloadRecord's layout.
        boolean canSession = urs != null && mobile != null && mobile.isReady() && !TextUtils.isEmpty(urs.url);
        if (canSession) {
            String mobileToken = mobile.link;

            // A login type of 7 together with a user id equal to mobile.icon selects the mobile
            // token. Any other login sends its own token. Either way mobile.link also goes as the
            // second argument.
            boolean mobileLogin = (urs.rank == 7 && urs.type.equals(mobile.icon));
            if (mobileLogin) {
                mobileToken = mobile.link;
            } else {
                mobileToken = urs.url;
            }

            adApi = new ApiClient(this);
            loadAd(mobileToken, mobile.link);
        } else {
            // With no session to check, the launcher opens after a 1000 ms delay posted on the
            // logo view.
            findViewById(R.id.img_bottom_logo).postDelayed(new Runnable() {
                @Override
                public void run() {
                    openLauncher();
                }
            }, 1000);
        }
    }

    /**
     * The urs parameter receives mobile.link, not a DownloadRecord.
     */
    private void loadAd(final String token, final String urs) {
        Observable.create(new Observable.OnSubscribe<ApiClient.UserAccount>() {
            @Override
            public void call(Subscriber<? super ApiClient.UserAccount> subscriber) {
                try {
                    PayloadRecord config = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    ApiClient.UserAccount account = adApi.verifySession(config.tag, token, urs);
                    // The token sent is copied onto the account because saveUser stores it as the
                    // login token.
                    account.token = token;
                    subscriber.onNext(account);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(bindUntilEvent(com.trello.rxlifecycle.android.ActivityEvent.DESTROY))
                .compose(RxTransformers.<ApiClient.UserAccount>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleError(Throwable throwable) {
                        if (throwable instanceof ApiClient.ApiException) {
                            int code = ((ApiClient.ApiException) throwable).getCode();
                            // For codes 500 to 504 and 507 nothing happens: no message is shown,
                            // the login is kept and the launcher is not opened. Any other
                            // ApiException shows its message, clears the current login and opens
                            // the launcher. Non-API errors do the same without a message.
                            boolean codeUnavailable = code == 500 || code == 501 || code == 502 || code == 503 || code == 504 || code == 507;
                            if (codeUnavailable) {
                                //do nothing
                            } else {
                                ToastUtils.showMessage(((ApiClient.ApiException) throwable).getMessageText());
                                CacheStore.getInstance().clearCurrentLogin();
                                openLauncher();
                            }
                        } else {
                            CacheStore.getInstance().clearCurrentLogin();
                            openLauncher();
                        }
                    }

                    @Override
                    protected void handleNext(Object o) {
                        ApiClient.UserAccount account = (ApiClient.UserAccount) o;
                        saveUser(account);
                    }

                    // Writes the account in the same DownloadRecord layout AccountVerifyActivity
                    // uses, makes it the current login, then moves on.
                    protected void saveUser(ApiClient.UserAccount account) {
                        DownloadRecord record = new DownloadRecord();
                        record.url = account.token;
                        record.type = account.userId;
                        record.icon = account.displayUsername;
                        record.rank = account.loginType;
                        record.title = account.nickname;
                        record.subtitle = account.avatar;
                        record.count = account.gender;
                        CacheStore.getInstance().saveCurrentLoginInfo(record);
                        openLauncher();
                    }
                });
    }

    private void openLauncher() {
        Intent intent = new Intent(this, LauncherActivity.class);
        // The tip extra is forwarded as is, so it is null when the launching intent had none.
        if (getIntent() != null) {
            intent.putExtra("tip", getIntent().getStringExtra("tip"));
        }
        startActivity(intent);
        CacheStore.getInstance().clearBarrageCursors();
        finish();
        // Called after finish so the zoom animation applies to this activity's exit.
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
}
