/*
 * Opens a web page whose URL the server builds from a key. The intent's "type" chooses between a
 * feature link (key) and a game-function link (game_id and key). A background Rx call passes the
 * config tag and the current login's url field to ApiClient, and the URL it returns is loaded into
 * the WebViewEx and recorded in pageUrl. After each page finishes, JsInjectWebViewClient reads a
 * bridge script from assets and fills in the client version and device id. It runs that script
 * only on pages whose host matches pageUrl's host, and it adds script tags for each configured
 * inject whose pattern matches the URL.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.RxTransformers;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.WebviewInject;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.SoftKeyboardResizer;
import com.netease.gamebox.view.WebViewEx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebLinkWithKeyActivity extends BaseActivity3 {

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_web_links;
    }

    /**
     * The constant names are compared through toString with the "type" extra, so callers must pass
     * exactly "features" or "gamefunction".
     */
    public static enum LinkType {
        features,
        gamefunction,
    }

    private WebViewEx webView;
    // The page the outgoing link opened; only pages of its host get the bridge.
    private String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        // The title is applied only when it is non-empty and an action bar exists.
        if (!TextUtils.isEmpty(title)) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(title);
            }
        }
        webView = (WebViewEx) findViewById(R.id.gamebox_webview);
        SoftKeyboardResizer.attach(this);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        // From API 16, where these setters exist, scripts on file-scheme pages are stopped from
        // reading other file URLs and content from any origin.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure subresources, such as
            // images, instead of blocking all of them.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new JsInjectWebViewClient());
        webView.setDownloadListener(new DownloadHandler());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.initChromeClient(this, (FrameLayout) findViewById(R.id.gamebox_video_view));
        loadFromIntent(intent);
    }

    /**
     * Finishes when a required extra is missing; an unknown or absent type loads nothing and
     * leaves the page blank.
     */
    private void loadFromIntent(Intent intent) {
        String type = intent.getStringExtra("type");
        if (LinkType.features.toString().equals(type)) {
            String key = intent.getStringExtra("key");
            if (key == null) {
                finish();
            } else {
                loadFeatureUrl(key);
            }
        } else if (LinkType.gamefunction.toString().equals(type)) {
            String key = intent.getStringExtra("key");
            String id = intent.getStringExtra("game_id");
            if (key == null || id == null) {
                finish();
            } else {
                loadGameFunctionUrl(id, key);
            }
        }
    }

    /**
     * ActionBar中返回键的监听事件
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Back steps through web history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Only request 1052 is passed on to the WebViewEx.
            case 1052:
                webView.onActivityResult(this, requestCode, resultCode, intent);
                break;
        }
    }

    private void loadFeatureUrl(final String key) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    PayloadRecord loginPageData = new ConfigLoader(WebLinkWithKeyActivity.this).loadConfig();
                    ApiClient apiClient = new ApiClient(WebLinkWithKeyActivity.this);
                    DownloadRecord user = CacheStore.getInstance().getCurrentLogin();
                    // Only ApiException is caught, and handleError only hides the loading
                    // indicator.
                    String url = apiClient.getOutgoingUrl(loginPageData.tag,
                            user.url,
                            key);
                    subscriber.onNext(url);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }

            }
        }).compose(this.<String>bindToLifecycle())
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleNext(Object data) {
                        loadUrl((String) data);
                    }

                    @Override
                    protected void handleStart() {
                        showLoading(true);
                    }

                    protected void loadUrl(String url) {
                        showLoading(false);
                        // pageUrl is recorded before loading, so the onPageFinished of this first
                        // page already has a host to compare with.
                        pageUrl = url;
                        webView.loadUrl(url);
                    }

                    @Override
                    protected void handleError(Throwable e) {
                        showLoading(false);
                    }
                });
    }

    private void loadGameFunctionUrl(final String id, final String key) {
        Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    PayloadRecord loginPageData = new ConfigLoader(GameBoxApplication.getInstance()).loadConfig();
                    DownloadRecord user = CacheStore.getInstance().getCurrentLogin();
                    String url = new ApiClient(getContext()).getHotspotOutgoingUrl(loginPageData.tag,
                            user.url,
                            id,
                            key);
                    subscriber.onNext(url);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(this.<String>bindToLifecycle())
                .compose(RxTransformers.<String>schedulersTransformer())
                .subscribe(new RxTransformers.SimpleSubscriber() {
                    @Override
                    protected void handleNext(Object data) {
                        loadUrl((String) data);
                    }

                    @Override
                    protected void handleStart() {
                        showLoading(true);
                    }

                    protected void loadUrl(String url) {
                        showLoading(false);
                        // An empty URL only hides the loading indicator; pageUrl keeps its value
                        // and nothing is loaded.
                        if (!TextUtils.isEmpty(url)) {
                            pageUrl = url;
                            webView.loadUrl(url);
                        }
                    }

                    @Override
                    protected void handleError(Throwable e) {
                        showLoading(false);
                    }
                });
    }

    /**
     * Compares the hosts of url and pageUrl without regard to case, so hosts ABC and abc match. It
     * returns false if either URL is null and true when neither URL has a host.
     */
    private boolean isTrustedPage(String url) {
        if (url == null || pageUrl == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String origin = Uri.parse(pageUrl).getHost();
        return host == null ? origin == null : host.equalsIgnoreCase(origin);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            // The WebView is destroyed once the window detaches, after which it must not be used.
            webView.destroy();
        }
    }

    /**
     * Hands the download URL to ACTION_VIEW and ignores the other arguments. It then steps back in
     * web history, if possible, off the page that started the download.
     */
    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
            if(webView.canGoBack()){
                webView.goBack();
            }
        }
    }

    private class JsInjectWebViewClient extends WebViewClient {

        /**
         * Stays null when no app config is stored or its server field is empty; injectScripts then
         * adds no extra scripts.
         */
        private ArrayList<WebviewInject> injects;

        public JsInjectWebViewClient() {
            AccountRecord appConfig = CacheStore.getInstance().getAppConfig();
            if (appConfig != null && !TextUtils.isEmpty(appConfig.server)) {
                Gson gson = new Gson();
                // The server field of the stored app config holds a JSON array of WebviewInject
                // entries.
                injects = gson.fromJson(appConfig.server, new TypeToken<ArrayList<WebviewInject>>() {}.getType());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            showLoading(false);
            injectScripts(view, url);
        }

        private void injectScripts(WebView view, String url) {
            // If reading or formatting throws, the stack trace is printed and jsContent keeps
            // whatever was built so far.
            String jsContent = "";
            try {
                PackageManager manager = getPackageManager();
                String clientVersion = "unknown";
                try {
                    // The version string stays "unknown" if the package lookup fails.
                    clientVersion = manager.getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                InputStreamReader ir = new InputStreamReader(getResources().getAssets().open("GameboxJSBridge.js"));
                BufferedReader br = new BufferedReader(ir);
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with no separator, so the asset script must not depend on
                    // line breaks.
                    jsContent += line;
                }
                br.close();
                // The first two format specifiers in the asset receive the version and the device
                // id, each wrapped in double quotes so it becomes a JavaScript string literal.
                jsContent = String.format(jsContent, "\"" + clientVersion + "\"", "\"" + ClientInfo.getDeviceId(WebLinkWithKeyActivity.this) + "\"");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The bridge script runs only on pages whose host matches that of the page the
            // outgoing link opened.
            if (isTrustedPage(url)) {
                view.loadUrl("javascript:" + jsContent);
            }

            // The configured injects are applied whatever the host, and each one is checked
            // separately, so several scripts can be added to one page.
            if (injects != null && injects.size() > 0) {
                for (WebviewInject injectScript : injects) {
                    Pattern p = Pattern.compile(injectScript.url_pattern);
                    Matcher m = p.matcher(url);
                    // find accepts a match anywhere in the URL. For each match, a script element
                    // is appended whose src is js_path plus the version; for example, js_path
                    // /a.js with version 3 gives /a.js?v=3.
                    if (m.find()) {
                        String jsLoader = "var newscript = document.createElement(\"script\");" +
                                "newscript.src=\"" + injectScript.js_path + "?v=" + injectScript.version + "\";";
                        jsLoader = jsLoader + "document.body.appendChild(newscript);";
                        view.loadUrl("javascript:" + jsLoader);
                    }
                }
            }
        }
    }
}
