/*
 * Shows the text of a scanned QR code that the app could not act on. The text comes from the
 * "result" extra, and the toolbar's home button closes the screen.
 */
package com.netease.gamebox.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 显示无法识别的二维码内容
 */
public class QrCodeScanResultActivity extends BaseActivity3 {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_qrcode_scan_result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.gamebox_qrcode_scan_result_title);
        }
        // A missing extra shows an empty text view instead of passing null to setText.
        String result = getIntent().getStringExtra("result");
        ((TextView) findViewById(R.id.txt_result)).setText(result == null ? "" : result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
