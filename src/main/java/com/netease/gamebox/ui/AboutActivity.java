/*
 * Shows the installed version name in the about layout, or "unknown" when the package lookup
 * fails.
 */
package com.netease.gamebox.ui;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 关于：显示当前的版本名。
 */
public class AboutActivity extends BaseActivity3 {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the package lookup fails, the version shows as "unknown", as in the mailbox links.
        String versionName = "unknown";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The view comes from the layout that super.onCreate set through getLayoutId, so this
        // lookup must follow that call.
        TextView versionView = (TextView) findViewById(R.id.gamebox_about_version);
        versionView.setText(getString(R.string.gamebox_about_version, versionName));
    }
}
