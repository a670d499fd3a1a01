package com.netease.gamebox.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.ShareRecord;

/**
 * Routes by what is stored: a current login opens the main pager, a phone login alone opens the
 * account list, and nothing opens the phone login. The optional "tip" extra is passed on; the two
 * login screens show it. The app lock skips this screen.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DownloadRecord current = CacheStore.getInstance().getCurrentLogin();
        ShareRecord mobile = CacheStore.getInstance().getMobileLogin();
        boolean mobileReady = mobile != null && mobile.isReady();

        Intent intent;
        if (mobileReady && current != null && !TextUtils.isEmpty(current.url)) {
            intent = new Intent(this, MainPagerActivity.class);
        } else if (mobileReady) {
            intent = new Intent(this, LauncherAfterActivity.class);
        } else {
            intent = new Intent(this, MobileLoginActivity.class);
        }
        String tip = getIntent() == null ? null : getIntent().getStringExtra("tip");
        if (!TextUtils.isEmpty(tip)) {
            intent.putExtra("tip", tip);
        }
        startActivity(intent);
        finish();
    }
}
