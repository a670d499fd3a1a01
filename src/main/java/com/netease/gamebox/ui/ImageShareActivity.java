/*
 * Shows an image for sharing, built from share info passed in the launching Intent. onCreate reads
 * that info, titles the action bar and starts ShareHelper.share with no parameters yet. The
 * callback later delivers TencentShareParams, and params that carry a local image path are kept
 * and loaded into the content view. The share menu item runs the share again only after such
 * params have arrived.
 */
package com.netease.gamebox.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.netease.gamebox.R;
import com.netease.gamebox.api.ApiClient.QrShareInfo;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.db.data.TencentShareParams;

public class ImageShareActivity extends BaseActivity3 {

    private TencentShareParams shareParams;
    private QrShareInfo shareInfo;

    WebLinksShareActivity.ShareParamsCallback shareListener = new WebLinksShareActivity.ShareParamsCallback() {
        @Override
        public void onParamsReady(TencentShareParams params) {
            // Skips null and the object already held, so a repeated callback with the same params
            // does not reload the image; params without a local path are ignored.
            if ( null != params && shareParams != params ) {
                if ( ! TextUtils.isEmpty(params.share_local_img_path) ) {
                    shareParams = params;
                    ImageLoaderHelper.load(ImageShareActivity.this, ( (ImageView) findViewById(R.id.content) ), shareParams.share_local_img_path);
                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_activity_share_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting from null keeps the share menu item inert until the callback supplies usable
        // params.
        shareParams = null;
        shareInfo = WebLinksShareActivity.ShareHelper.readShareParams(getIntent());
        ActionBar actionBar = getSupportActionBar();
        if ( null != actionBar ) {
            if ( ! TextUtils.isEmpty(shareInfo.title) ) {
                actionBar.setTitle(shareInfo.title);
            }
        }
        WebLinksShareActivity.ShareHelper.share(this, shareInfo, shareParams, shareListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case R.id.action_share:
                if ( null != shareParams ) {
                    WebLinksShareActivity.ShareHelper.share(this, shareInfo, shareParams, shareListener);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
