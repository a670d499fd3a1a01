package com.netease.gamebox.ui;

import a.b_2;
import a.g_2;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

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
                        if (btnWhich == 1) {
                            CacheStore.getInstance().clearAllEntries();
                            PackageManager pm = getBaseContext().getPackageManager();
                            Intent intent = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    }
                });
                builder.setMessage(String.format(getString(R.string.gamebox_exit_tip), CacheStore.getInstance().getMobileLogin().account));
                DialogHelper.showFromBuilder(builder);
            }
        });
    }

    private void checkForUpdate() {
        b_2.a(new b_2.a_2<ApiClient.AppData>() {
            @Override
            public void a(g_2<? super ApiClient.AppData> subscriber) {
                try {
                    PayloadRecord loginPageData = new ConfigLoader(SettingActivity.this).loadConfig();
                    DownloadRecord accountRecord = CacheStore.getInstance().getCurrentLogin();
                    String token = accountRecord.id;
                    ApiClient.AppData appData = new ApiClient(SettingActivity.this).getAppData(loginPageData.tag, token);
                    subscriber.a(appData);
                    subscriber.b();
                } catch (ApiClient.ApiException e) {
                    subscriber.a(e);
                }

            }
        }).a(this.<ApiClient.AppData>u()).a(a.a.b.a_2.a()).b(a.h.a_2.a()).b(new g_2<ApiClient.AppData>() {
            @Override
            public void j_() {
                progressDialog = new LoadingDialog(SettingActivity.this);
                progressDialog.setMessage("检查更新中……");
                progressDialog.show();
            }

            @Override
            public void b() {

            }

            @Override
            public void a(Throwable e) {
                progressDialog.dismiss();
                if (e instanceof ApiClient.ApiException) {
                    ApiClient.ApiException apiException = (ApiClient.ApiException) e;
                    DialogHelper.showConfirm(SettingActivity.this, apiException.getMessageText(), "确定", null, null);
                }
            }

            @Override
            public void a(ApiClient.AppData appData) {
                progressDialog.dismiss();
                CacheStore.getInstance().saveAppConfig(appData.version, appData.appConfig, appData.gameData, appData.achievementData, appData.clientVersion, appData.webviewInject);
                com.b.a.e gson = new com.b.a.e();
                final ClientVersionData version = gson.a(appData.clientVersion, ClientVersionData.class);
                if (!TextUtils.isEmpty(version.download_url)) {
                    final DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(SettingActivity.this);
                    builder.setMessage(version.tips.replaceAll("\\\\n", "\n")).setPositiveText("现在更新");
                    builder.setCancelable(version.valid);
                    builder.setNegativeText(version.valid ? "稍后再说" : "退出");
                    builder.setCallback(new DialogHelper.Callback() {
                        @Override
                        public void onResult(AlertDialog dialog, int btnWhich, String text) {
                            if (btnWhich == 1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(version.download_url));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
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
