/*
 * Loads the "url" extra into a WebView with JavaScript and DOM storage on. The page client shows
 * the base class's loading indicator while a page loads and hides it when the page finishes. The
 * chrome client fills in the toolbar title only when no "title" extra was given.
 */
package com.netease.gamebox.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.gamebox.R;

/**
 * A web page inside the app: extra "url" is loaded and extra "title" shown in the toolbar. Without
 * a title the page's own title is shown. Back goes back in the page history first.
 */
public class WebLinksActivity extends BaseActivity3 {

    private WebView webView;
    /**
     * Kept as a field so the chrome client can check later whether an explicit title was passed;
     * null or empty lets page titles through.
     */
    private String title;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_web_links;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String url = intent == null ? null : intent.getStringExtra("url");
        // With no URL there is nothing to show, so the screen closes and returns before the
        // WebView is looked up. That leaves webView null, which is why onBackPressed and onDestroy
        // check for it.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        title = intent.getStringExtra("title");
        if (!TextUtils.isEmpty(title) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }

        webView = (WebView) findViewById(R.id.gamebox_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at the start of each page load and hidden again in onPageFinished.
                showLoading(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                showLoading(false);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                if (TextUtils.isEmpty(title) && getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(pageTitle);
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Frees the WebView's native resources before the activity itself is torn down.
            webView.destroy();
        }
        super.onDestroy();
    }
}
