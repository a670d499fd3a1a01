/*
 * Hosts a web page that runs an account verification flow and turns the page's JavaScript prompt
 * calls into an activity result. onCreate reads the url extra, configures a WebView and loads that
 * url. VerifyWebClient shows a loading state while each page loads and, when a page on the same
 * host as that url finishes, runs a bridge script read from assets. VerifyChromeClient intercepts
 * prompt() calls from same-host pages and parses each message as JSON. For a recognised action it
 * stores login data in CacheStore, sets RESULT_OK with a verify_action extra and finishes.
 * isTrustedPage's host comparison is the shared gate for both clients.
 */
package com.netease.gamebox.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.DownloadRecord;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.SoftKeyboardResizer;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountVerifyActivity extends LoadingActivity {

    private WebView webView;
    /**
     * url is the first page loaded and the reference host for every later page check. title is
     * only the initial action bar text.
     */
    private String url, title;
    /**
     * Comes from the from_scan extra. When true, a verified login is written to the login store
     * but is not made the current login.
     */
    private boolean fromScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // Without a url there is nothing to show, so the activity closes and the WebView is never
        // configured.
        if (url == null) {
            finish();
        } else {
            title = intent.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(title);
                }
            }
            fromScan = intent.getBooleanExtra("from_scan", false);
            webView = (WebView) findViewById(R.id.gamebox_webview);
            SoftKeyboardResizer.attach(this);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");
            webView.getSettings().setJavaScriptEnabled(true);
            // The universal file-URL access setter exists only from API 16, hence the version
            // check.
            if (Build.VERSION.SDK_INT > 15) {
                webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            }
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            // Both clients are inner classes, so they read url and fromScan directly from this
            // activity.
            webView.setWebViewClient(new VerifyWebClient());
            webView.setWebChromeClient(new VerifyChromeClient());
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.loadUrl(url);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_web_links;
    }

    private boolean isTrustedPage(String pageUrl) {
        if (pageUrl == null || url == null) {
            return false;
        }
        String host = Uri.parse(pageUrl).getHost();
        String origin = Uri.parse(url).getHost();
        return host == null ? origin == null : host.equalsIgnoreCase(origin);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and closes the activity only when there is no
        // earlier page. No result is set on that path, so the caller sees RESULT_CANCELED.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        finish();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null check covers the path where onCreate finished early and webView was never
        // assigned.
        if (webView != null) {
            webView.destroy();
        }
    }

    private class VerifyChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // The page's document title replaces any title passed in the intent.
            getSupportActionBar().setTitle(title);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // Prompts from pages on another host get the stock behaviour.
            if (!isTrustedPage(url)) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
            try {
                JSONObject payload = new JSONObject(message);
                String action = payload.getString("action");
                if (action.equals("on_verify")) {
                    // params.data is itself a JSON string and is parsed a second time below. An
                    // empty string leaves this prompt unhandled.
                    String data = payload.getJSONObject("params").getString("data");
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject response = new JSONObject(data);
                        String token = response.getString("token");
                        // Any missing or mistyped user field throws JSONException, so nothing is
                        // saved and the prompt falls to the default handling.
                        JSONObject user = response.getJSONObject("user");
                        String id = user.getString("id");
                        int loginType = user.getInt("login_type");
                        String displayName = user.getString("display_username");
                        int gender = user.getInt("gender");

                        String nick = user.getString("nickname");
                        String avatar = user.getString("avatar");

                        // DownloadRecord's fields carry the login: url holds the token, type the
                        // user id, rank the login type, icon the display name, count the gender,
                        // title the nickname and subtitle the avatar. AdActivity reads and writes
                        // the same layout.
                        DownloadRecord record = new DownloadRecord();
                        record.url = token;
                        record.type = id;
                        record.rank = loginType;
                        record.icon = displayName;
                        record.count = gender;
                        record.title = nick;
                        record.subtitle = avatar;
                        // The store is keyed by user id, held in record.type.
                        CacheStore.getInstance().saveLoginStore(record.type, record);

                        if (!fromScan) {
                            CacheStore.getInstance().saveCurrentLoginInfo(record);
                        }

                        // Cancelling answers the page's prompt call with null before the activity
                        // finishes.
                        result.cancel();
                        Intent i = new Intent();
                        i.putExtra("verify_action", "on_verify");
                        setResult(RESULT_OK, i);
                        finish();
                        return true;
                    }
                } else if (action.equals("on_bind_urs")) {
                    // The data string goes back to the caller as the account extra without
                    // parsing.
                    String account = payload.getJSONObject("params").getString("data");
                    if (!TextUtils.isEmpty(account)) {
                        result.cancel();
                        Intent intent = new Intent();
                        intent.putExtra("account", account);
                        intent.putExtra("verify_action", "on_bind_urs");
                        setResult(RESULT_OK, intent);
                        finish();
                        return true;
                    }
                } else if (action.equals("close_window")) {
                    // close_window and on_qrcode_login need no params; the caller tells them apart
                    // only by verify_action.
                    result.cancel();
                    Intent i = new Intent();
                    i.putExtra("verify_action", "close_window");
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                } else if (action.equals("on_qrcode_login")) {
                    result.cancel();
                    Intent i = new Intent();
                    i.putExtra("verify_action", "on_qrcode_login");
                    setResult(RESULT_OK, i);
                    finish();
                    return true;
                } else if (action.equals("alert")) {
                    JSONObject params = payload.getJSONObject("params");
                    if (params != null) {
                        String title = params.getString("title");
                        String message2 = params.getString("message");
                        // An empty title is passed to the dialog as null.
                        if (TextUtils.isEmpty(title)) {
                            title = null;
                        }
                        if (message2 != null && !TextUtils.isEmpty(message2)) {
                            // The prompt result is confirmed only when the callback reports which
                            // == 1.
                            DialogHelper.showTitledDialog(AccountVerifyActivity.this, title, message2, "确定", null, new DialogHelper.Callback() {
                                @Override
                                public void onResult(AlertDialog dialog, int which, String input) {
                                    if (which == 1) {
                                        result.confirm();
                                    }
                                }
                            }, true);
                            return true;
                        }
                    }
                }
            } catch (JSONException e) {
                // JSON errors are logged, and the prompt falls through to the default handling
                // below.
                e.printStackTrace();
            }
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

    private class VerifyWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
            super.onPageStarted(webView, s, bitmap);
            // The loading state stays on until onPageFinished for the current navigation.
            showLoading(true);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);
            // The bridge runs on every finished page, including redirects and back navigation,
            // before the loading state is cleared.
            injectBridge(webView, s);
            showLoading(false);
        }

        /**
         * Joins the asset script's lines into one string with no line breaks, so the script must
         * not depend on newlines. The result is a format string: the first %s gets the version
         * name and the second the device id, each wrapped in double quotes as JS string literals.
         * Any literal % in the script must be written %%.
         */
        private void injectBridge(WebView webView, String s) {
            if (!isTrustedPage(s)) {
                return;
            }
            String script = "";
            try {
                // packageManager
                PackageManager pm = getPackageManager();
                // Stays "unknown" if the package lookup fails.
                String versionName = "unknown";
                try {
                    versionName = pm.getPackageInfo(getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                }
                // inject bridge codes
                InputStreamReader reader = new InputStreamReader(getResources().getAssets().open("GameboxJSBridge.js"));
                BufferedReader bufferedReader = new BufferedReader(reader);
                try {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        script += line;
                    }
                } finally {
                    bufferedReader.close();
                }
                script = String.format(script, "\"" + versionName + "\"", "\"" + ClientInfo.getDeviceId(AccountVerifyActivity.this) + "\"");
            } catch (Exception e) {
                // On any failure the exception is logged, and whatever script holds at that point
                // is still loaded below.
                e.printStackTrace();
            }
            webView.loadUrl("javascript:" + script);
        }
    }
}
