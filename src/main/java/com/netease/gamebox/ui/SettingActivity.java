/*
 * Builds the settings screen, whose four entries start an update check, open the about page, open
 * the security page, or log out of the account. The update check is an RxJava chain: subscribing
 * shows a loading dialog, and the background body loads the config payload and the current login's
 * url field, then asks ApiClient for app data. On the main thread, onNext saves that data into
 * CacheStore, parses its client-version JSON and shows either an update dialog or a toast. Logging
 * out clears every CacheStore entry and restarts the app's launch activity in a fresh task.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.ClientVersionData;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.LoadingDialog;

public class SettingActivity extends BaseActivity3 {
    /**
     * Set by each update check's onStart; each subscriber also keeps its own reference, so a check
     * always dismisses the dialog it opened even if a later check replaces this field.
     */
    private LoadingDialog progressDialog;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.gamebox_settings_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdate();
            }
        });
        findViewById(R.id.gamebox_settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.gamebox_settings_security).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, SecuritySettingActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.gamebox_setting_account_exit).setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(SettingActivity.this);
                builder.setPositiveText("确定").setNegativeText("取消");
                builder.setCallback(new DialogHelper.Callback() {
                    @Override
                    public void onResult(AlertDialog dialog, int btnWhich, String text) {
                        // Only btnWhich 1, the value this code pairs with the positive button,
                        // acts; any other value does nothing here.
                        if (btnWhich == 1) {
                            // The cache is cleared before the relaunch so that the restarted app
                            // begins from an empty store.
                            CacheStore.getInstance().clearAllEntries();
                            PackageManager pm = getBaseContext().getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                            // CLEAR_TASK with NEW_TASK removes every activity in the existing
                            // task, this one included, so Back cannot return to the logged-in
                            // screens.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                // The mobile login's extra field is substituted into the format placeholder of
                // gamebox_exit_tip.
                builder.setMessage(String.format(getString(R.string.gamebox_exit_tip), CacheStore.getInstance().getMobileLogin().extra));
                DialogHelper.showFromBuilder(builder);
            }
        });
    }

    private void checkForUpdate() {
        // The body runs on an io thread because of subscribeOn, and the callbacks are moved to the
        // main thread by observeOn; the chain is composed with the base class's bindToLifecycle.
        Observable.create(new Observable.OnSubscribe<ApiClient.AppData>() {
            @Override
            public void call(Subscriber<? super ApiClient.AppData> subscriber) {
                try {
                    PayloadRecord loginPageData = new ConfigLoader(SettingActivity.this).loadConfig();
                    DownloadRecord accountRecord = CacheStore.getInstance().getCurrentLogin();
                    // The current login's url field is sent to getAppData as the token, together
                    // with the config payload's tag.
                    String token = accountRecord.url;
                    ApiClient.AppData appData = new ApiClient(SettingActivity.this).getAppData(loginPageData.tag, token);
                    subscriber.onNext(appData);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(this.<ApiClient.AppData>bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Subscriber<ApiClient.AppData>() {
            private LoadingDialog dialog;

            @Override
            public void onStart() {
                // onStart runs on the thread that called subscribe, which here is the click
                // handler's main thread, so the dialog is shown before the background work begins.
                dialog = progressDialog = new LoadingDialog(SettingActivity.this);
                progressDialog.setMessage("检查更新中……");
                progressDialog.show();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                dialog.dismiss();
                // Errors of any other type only dismiss the loading dialog, without a message.
                if (e instanceof ApiClient.ApiException) {
                    ApiClient.ApiException apiException = (ApiClient.ApiException) e;
                    DialogHelper.showConfirm(SettingActivity.this, apiException.getMessageText(), "确定", null, null);
                }
            }

            @Override
            public void onNext(ApiClient.AppData appData) {
                dialog.dismiss();
                // Every returned config field is saved before the version is examined, so the
                // stored data is refreshed even when no update is offered.
                CacheStore.getInstance().saveAppConfig(appData.version, appData.appConfig, appData.gameData, appData.achievementData, appData.androidClientVersion, appData.webviewInject);
                Gson gson = new Gson();
                // androidClientVersion arrives as a JSON string and is decoded into
                // ClientVersionData.
                final ClientVersionData version = gson.fromJson(appData.androidClientVersion, ClientVersionData.class);
                // An empty download_url means no update is offered, and the user gets only a
                // toast.
                if (!TextUtils.isEmpty(version.download_url)) {
                    final DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(SettingActivity.this);
                    // The regex matches a literal backslash followed by n; for example, the tip
                    // text a\nb becomes a and b on two lines.
                    builder.setMessage(version.tips.replaceAll("\\\\n", "\n")).setPositiveText("现在更新");
                    // valid makes the update optional: the dialog can be cancelled and the
                    // negative button postpones. When valid is false, the dialog cannot be
                    // cancelled and the negative button exits.
                    builder.setCancelable(version.valid);
                    builder.setNegativeText(version.valid ? "稍后再说" : "退出");
                    builder.setCallback(new DialogHelper.Callback() {
                        @Override
                        public void onResult(AlertDialog dialog, int btnWhich, String text) {
                            if (btnWhich == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.download_url));
                                // NEW_TASK is added because the download link is handed to
                                // whichever app handles ACTION_VIEW for that URL.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                            // For a required update, the activity finishes after either button,
                            // including after the download link has been opened.
                            if (!version.valid) {
                                finish();
                            }
                        }
                    });
                    DialogHelper.showFromBuilder(builder);
                } else {
                    ToastUtils.showMessage("当前已经是最新版本。");
                }
            }
        });
    }
}
