/*
 * Shows a scanned share link in a WebView and lets the user share it again through a share dialog.
 * The share info arrives as Intent extras, written by ShareExtras.putShareInfo and read back by
 * ShareHelper.readShareParams in onCreate. On the first share tap there are no prepared params, so
 * ShareHelper.share builds them on an IO thread, downloading the image, and hands them to
 * shareListener on the main thread. shareListener caches them in shareParams and calls share again
 * to open the dialog, and later taps reuse the cache. The WebView's file chooser result is routed
 * back through onActivityResult.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.db.data.TencentShareParams;
import com.netease.gamebox.view.ShareDialog;
import com.netease.gamebox.view.WebViewEx;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;

/**
 * 扫码打开的分享链接页面，可再次分享
 */
public class WebLinksShareActivity extends BaseActivity3 {

    /**
     * Receives the share params once they are prepared (the image downloaded to a local file).
     */
    public interface ShareParamsCallback {
        /**
         * Called on the main thread, and only while the activity is not finishing.
         */
        void onParamsReady(TencentShareParams params);
    }

    /**
     * Carries a scanned share's info in an Intent.
     */
    public static class ShareExtras {
        /**
         * These keys are private but ShareHelper still reads them, since both classes are nested
         * in the same top-level class; writer and reader must stay in step.
         */
        private static final String UUID = "share_uuid";
        private static final String ID = "share_id";
        private static final String DESC = "share_desc";
        private static final String IMG_URL = "share_img_url";
        private static final String TYPE = "share_type";
        private static final String LINK = "share_link";
        private static final String TITLE = "share_title";
        private static final String EXTRA = "share_extra";

        public static void putShareInfo(Intent intent, ApiClient.QrShareInfo info) {
            intent.putExtra(UUID, info.uuid);
            intent.putExtra(ID, info.shareId);
            intent.putExtra(DESC, info.desc);
            intent.putExtra(IMG_URL, info.imgUrl);
            intent.putExtra(TYPE, info.shareType);
            intent.putExtra(LINK, info.link);
            intent.putExtra(TITLE, info.title);
            intent.putExtra(EXTRA, info.extra);
        }
    }

    public static class ShareHelper {

        /**
         * A null intent or missing extras leave the fields null and shareType 0, so the result is
         * never null.
         */
        public static ApiClient.QrShareInfo readShareParams(Intent intent) {
            ApiClient.QrShareInfo info = new ApiClient.QrShareInfo();
            if (intent != null) {
                info.uuid = intent.getStringExtra(ShareExtras.UUID);
                info.shareId = intent.getStringExtra(ShareExtras.ID);
                info.desc = intent.getStringExtra(ShareExtras.DESC);
                info.imgUrl = intent.getStringExtra(ShareExtras.IMG_URL);
                info.shareType = intent.getIntExtra(ShareExtras.TYPE, 0);
                info.link = intent.getStringExtra(ShareExtras.LINK);
                info.title = intent.getStringExtra(ShareExtras.TITLE);
                info.extra = intent.getStringExtra(ShareExtras.EXTRA);
            }
            return info;
        }

        /**
         * With params, opens the share dialog. Without, prepares them in the background (the
         * shared image is downloaded to a local file) and hands them to the callback.
         */
        public static void share(final Activity activity, final ApiClient.QrShareInfo info, TencentShareParams params,
                                 final ShareParamsCallback callback) {
            if (params != null) {
                new ShareDialog(activity, params).show();
                return;
            }
            // Everything inside call runs on the IO scheduler because the image download below
            // blocks; results come back through the subscriber on the main thread.
            Observable.create(new Observable.OnSubscribe<TencentShareParams>() {
                @Override
                public void call(Subscriber<? super TencentShareParams> subscriber) {
                    try {
                        TencentShareParams params = new TencentShareParams();
                        params.title = info.title;
                        params.description = info.desc;
                        params.url = info.link;
                        if (!TextUtils.isEmpty(info.imgUrl)) {
                            // get() blocks until Glide has fetched the image and returns the
                            // downloaded file; any failure lands in the catch and then in the
                            // subscriber's onError.
                            File file = Glide.with(activity.getApplicationContext()).load(info.imgUrl)
                                    .downloadOnly(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                            // WeChat gets the local file path while QQ gets the remote image URL;
                            // share_local_img_path is set only when shareType is 1.
                            params.wechat_thumbs = file.getAbsolutePath();
                            params.qq_thumbs = info.imgUrl;
                            if (info.shareType == 1) {
                                params.share_local_img_path = file.getAbsolutePath();
                            }
                        }
                        params.listener = new IUiListener() {
                            @Override
                            public void onComplete(Object o) {
                            }

                            @Override
                            public void onError(UiError error) {
                                // A failed share shows the SDK's error message as a toast;
                                // completion and cancel are silent.
                                ToastUtils.showMessage(error.errorMessage);
                            }

                            @Override
                            public void onCancel() {
                            }
                        };
                        subscriber.onNext(params);
                        subscriber.onCompleted();
                    } catch (Exception e) {
                        subscriber.onError(e);
                    }
                }
            })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Subscriber<TencentShareParams>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A download failure shows a toast only if the screen is still open.
                            // No params are cached, so the next tap tries again.
                            if (!activity.isFinishing()) {
                                ToastUtils.showMessageById(R.string.gamebox_fetch_image_failure);
                            }
                        }

                        @Override
                        public void onNext(TencentShareParams params) {
                            // Results that arrive after the user has left are dropped instead of
                            // reaching a finishing activity.
                            if (!activity.isFinishing() && callback != null) {
                                callback.onParamsReady(params);
                            }
                        }
                    });
        }
    }

    private WebViewEx webView;
    private ApiClient.QrShareInfo shareInfo;
    /**
     * Null until the first successful preparation; after that every share tap opens the dialog
     * straight away.
     */
    private TencentShareParams shareParams;

    private final ShareParamsCallback shareListener = new ShareParamsCallback() {
        @Override
        public void onParamsReady(TencentShareParams params) {
            shareParams = params;
            // The params are now non-null, so this call takes the early branch in share and shows
            // the dialog without starting another download.
            ShareHelper.share(WebLinksShareActivity.this, shareInfo, shareParams, this);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_web_links_share;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        shareInfo = ShareHelper.readShareParams(intent);
        String title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        webView = (WebViewEx) findViewById(R.id.gamebox_webview);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            // Every link loads in this same WebView rather than in another app, and returning true
            // tells the WebView the load was handled here.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.initChromeClient(this, (FrameLayout) findViewById(R.id.gamebox_video_view));
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_share:
                // While shareParams is still null, this prepares the params in the background
                // first and shareListener then opens the dialog.
                ShareHelper.share(this, shareInfo, shareParams, shareListener);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only the file chooser's request code is passed on to the WebView; other results stop
        // here after the base class has seen them.
        if (requestCode == WebViewEx.WebViewChromeClient.CHOOSE_FILE_REQUEST) {
            webView.onActivityResult(this, requestCode, resultCode, intent);
        }
    }
}
