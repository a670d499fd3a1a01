/*
 * Extends WebView with a chrome client that handles fullscreen video, page file uploads and
 * image-viewer requests sent through JavaScript prompts. On API levels below 17 the view removes
 * one built-in script interface and ignores addJavascriptInterface. initChromeClient must be
 * called with the hosting activity and a video container before any of these features work. File
 * uploads span two calls: openChooser stores the page's pending callback and the camera output
 * path, then starts an activity. handleActivityResult, reached through the host activity
 * forwarding its result to onActivityResult, answers that callback and clears the stored state.
 */
package com.netease.gamebox.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.netease.gamebox.ui.PicGestureActivity;
import com.netease.gamebox.util.FileUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewEx extends WebView {

    /**
     * Kept for the chrome client's FileProvider calls, which build the provider authority from the
     * application's package name.
     */
    private Context context;
    private WebViewChromeClient chromeClient;

    public WebViewEx(Context context) {
        super(context);
        this.context = context;
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        removeSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        removeSearchBoxBridge();
    }

    @SuppressLint("NewApi")
    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        this.context = context;
        removeSearchBoxBridge();
    }

    /**
     * On API levels below 17 this removes the interface registered as "searchBoxJavaBridge_";
     * every constructor calls it.
     */
    @SuppressLint("NewApi")
    private void removeSearchBoxBridge() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    /**
     * Below API 17 the registration is dropped, so no Java object is exposed to page scripts on
     * those versions.
     */
    @Override
    public void addJavascriptInterface(Object object, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.addJavascriptInterface(object, name);
        }
    }

    /**
     * Creates the client with the activity and video container and sets its request code to
     * CHOOSE_FILE_REQUEST; uploads, fullscreen video and image prompts need this call first.
     */
    public void initChromeClient(Activity activity, FrameLayout videoContainer) {
        chromeClient = new WebViewChromeClient(activity, this, videoContainer);
        chromeClient.setActivity(activity, WebViewChromeClient.CHOOSE_FILE_REQUEST);
        setWebChromeClient(chromeClient);
    }

    /**
     * The hosting activity must forward its own onActivityResult here, otherwise a pending upload
     * callback never receives a value.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        if (chromeClient != null) {
            chromeClient.handleActivityResult(activity, requestCode, resultCode, intent);
        }
    }

    /**
     * An inner, non-static class, so it can use the outer view's context. The state shared between
     * openChooser and handleActivityResult, meaning the pending callbacks and the camera path,
     * lives here.
     */
    public class WebViewChromeClient extends WebChromeClient {

        /**
         * Passed to startActivityForResult and compared with the returned code, so only results
         * from this chooser are handled.
         */
        public static final int CHOOSE_FILE_REQUEST = 1052;

        private View customView;
        private CustomViewCallback customViewCallback;
        private FrameLayout videoContainer;

        /**
         * The single-Uri callback comes from the openFileChooser overloads, and filePathCallbacks
         * is the array callback from onShowFileChooser; at most one of each is stored.
         */
        private ValueCallback<Uri> filePathCallback;
        private ValueCallback<Uri[]> filePathCallbacks;
        /**
         * Set when a camera chooser is built, then read and cleared by handleActivityResult.
         */
        private String cameraImagePath;
        protected Integer requestCode;

        /**
         * Weak, so the client does not keep the activity alive; get() returns null once the
         * activity has been collected.
         */
        protected WeakReference<Activity> activityRef;
        private WebView webView;

        public WebViewChromeClient(Activity activity, WebView webView, FrameLayout videoContainer) {
            activityRef = new WeakReference<Activity>(activity);
            this.webView = webView;
            this.videoContainer = videoContainer;
        }

        /**
         * Moves a fullscreen video view into videoContainer, forcing landscape and a fullscreen
         * window and hiding the page. If a view is already shown, the new one is refused at once
         * through its callback.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (activityRef != null) {
                Activity activity = activityRef.get();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            webView.setVisibility(View.GONE);
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customView.setVisibility(View.VISIBLE);
            videoContainer.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            videoContainer.setVisibility(View.VISIBLE);
            customViewCallback = callback;
        }

        /**
         * The requested orientation is ignored; the two-argument version always forces landscape.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            onShowCustomView(view, callback);
        }

        /**
         * Reverses onShowCustomView: portrait orientation, a normal window, the container emptied
         * and hidden, the page shown again, and the callback told the view is gone. Does nothing
         * when no view is shown.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;

            if (activityRef != null) {
                Activity activity = activityRef.get();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            customView.setVisibility(View.GONE);

            videoContainer.removeView(customView);
            customView = null;

            videoContainer.setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);

            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
            }
        }

        /**
         * The page title fills the action bar only while the bar has no title, so a title the
         * activity set itself is kept.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (activityRef != null) {
                Activity activity = activityRef.get();
                if (activity instanceof android.support.v7.app.AppCompatActivity) {
                    android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar();
                    if (actionBar != null && TextUtils.isEmpty(actionBar.getTitle())) {
                        actionBar.setTitle(title);
                    }
                }
            }
        }

        /**
         * A null activity keeps the earlier reference, while the request code is replaced either
         * way.
         */
        public void setActivity(Activity activity, Integer requestCode) {
            if (activity != null)
                activityRef = new WeakReference<Activity>(activity);
            this.requestCode = requestCode;
        }

        /**
         * Delivers a chooser result to the pending upload callback. cameraImagePath is used only
         * as the camera's output target, so a file existing there means a camera app wrote it.
         * Otherwise the content Uri returned in the intent is used.
         */
        public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            if (activityRef == null)
                activityRef = new WeakReference<>(activity);
            if (requestCode == this.requestCode) {
                boolean hasCapturePhoto = cameraImagePath != null && new File(cameraImagePath).exists();
                if (resultCode == Activity.RESULT_OK && (hasCapturePhoto || intent != null)) {
                    Uri originalPath = null;
                    if (hasCapturePhoto) {
                        // From API 24 the file is exposed as a FileProvider content Uri under the
                        // authority package name + ".provider"; older versions use a plain file
                        // Uri.
                        if (Build.VERSION.SDK_INT >= 24) {
                            originalPath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                                    new File(cameraImagePath));
                        } else {
                            originalPath = Uri.fromFile(new File(cameraImagePath));
                        }
                    } else {
                        originalPath = intent.getData();
                    }

                    // The single-Uri callback gets a Uri rebuilt from the file path when FileUtils
                    // resolves one, and the original Uri otherwise. The array callback gets a
                    // one-element array.
                    if (filePathCallback != null && activityRef != null) {
                        String imagePath = FileUtils.getPathFromUri(activityRef.get(), originalPath);
                        Uri currentPath = null;
                        if (!TextUtils.isEmpty(imagePath)) {
                            if (Build.VERSION.SDK_INT >= 24) {
                                currentPath = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                                        new File(imagePath));
                            } else {
                                currentPath = Uri.fromFile(new File(imagePath));
                            }
                            filePathCallback.onReceiveValue(currentPath);
                            filePathCallback = null;
                        } else {
                            filePathCallback.onReceiveValue(originalPath);
                            filePathCallback = null;
                        }
                    } else if (filePathCallbacks != null) {
                        Uri[] results = null;
                        try {
                            results = originalPath == null ? null : new Uri[]{originalPath};
                        } catch (Exception e) {
                        }
                        filePathCallbacks.onReceiveValue(results);
                        filePathCallbacks = null;
                    }
                } else {
                    // A cancelled or empty result answers the pending callback with null, which
                    // ends the page's pending file request.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    } else if (filePathCallbacks != null) {
                        filePathCallbacks.onReceiveValue(null);
                        filePathCallbacks = null;
                    }
                }
                // Cleared after every matching result, so an old photo path is not mistaken for
                // the next pick.
                cameraImagePath = null;
            }
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback) {
            openFileChooser(valueCallback, null);
        }

        public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
            openFileChooser(valueCallback, acceptType, null);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMs, String AcceptType, String capture) {
            openChooser(uploadMs, null, new String[]{AcceptType});
        }

        @Override
        @SuppressLint("NewApi")
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            openChooser(null, filePathCallback, fileChooserParams == null ? null : fileChooserParams.getAcceptTypes());
            return true;
        }

        /**
         * With no live activity it returns without storing or answering the new callback.
         * Otherwise any stored callback is answered with null before it is replaced. Exactly one
         * image type leads to the camera-plus-picker chooser, and anything else to a plain content
         * picker. If no app can handle the intent, both callbacks are answered with null.
         */
        protected void openChooser(ValueCallback<Uri> filePathCallbackLessL, ValueCallback<Uri[]> filePathCallbackEqualOverL, String[] acceptTypes) {
            if (activityRef == null || activityRef.get() == null)
                return;
            if (this.filePathCallback != null) {
                this.filePathCallback.onReceiveValue(null);
            }
            this.filePathCallback = filePathCallbackLessL;
            if (this.filePathCallbacks != null) {
                this.filePathCallbacks.onReceiveValue(null);
            }
            this.filePathCallbacks = filePathCallbackEqualOverL;
            Intent intent;

            if (acceptsImage(acceptTypes) && Build.VERSION.SDK_INT > 7) {
                intent = createCameraIntent(acceptTypes[0]);
            } else {
                intent = createContentIntent(acceptTypes);
            }
            try {
                if (activityRef != null) {
                    activityRef.get().startActivityForResult(intent, requestCode);
                }
            } catch (ActivityNotFoundException anfe) {
                if (this.filePathCallback != null) {
                    this.filePathCallback.onReceiveValue(null);
                    this.filePathCallback = null;
                }
                if (this.filePathCallbacks != null) {
                    this.filePathCallbacks.onReceiveValue(null);
                    this.filePathCallbacks = null;
                }
            }
        }

        /**
         * True only when exactly one accept type is given and it is an image type.
         */
        @SuppressLint("DefaultLocale")
        private boolean acceptsImage(String[] types) {
            return types != null && types.length == 1 && types[0] != null && types[0].toLowerCase().contains("image");
        }

        /**
         * Picks a target file IMG_<current millis>.jpg under the public Pictures/tmp folder. For
         * each camera activity found, it builds an explicit capture intent told to write to that
         * file's Uri.
         */
        @SuppressLint("NewApi")
        private Intent createCameraIntent(String acceptType) {
            File sd = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tmp");
            if (!sd.exists()) {
                sd.mkdirs();
            }
            cameraImagePath = sd + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            Uri capturedFileUri = null;
            if (Build.VERSION.SDK_INT >= 24) {
                capturedFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider",
                        new File(cameraImagePath));
            } else {
                capturedFileUri = Uri.fromFile(new File(cameraImagePath));
            }
            List<Intent> cameraIntents = new ArrayList<Intent>();
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            final PackageManager packageManager = activityRef.get().getPackageManager();
            final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedFileUri);
                cameraIntents.add(intent);
            }
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream.
            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType(acceptType);

            //选择文件
            Intent chooserIntent = Intent.createChooser(contentIntent, "选择文件");
            // EXTRA_INITIAL_INTENTS lists the camera intents in the chooser next to the apps that
            // answer the content intent.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
            return chooserIntent;
        }

        private Intent createContentIntent(String[] acceptTypes) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (acceptTypes == null || acceptTypes.length < 1) {
                intent.setType("*/*");
            } else {
                for (String acceptType : acceptTypes) {
                    if (TextUtils.isEmpty(acceptType)) {
                        intent.setType("*/*");
                    } else {
                        intent.setType(acceptType);
                    }
                }
            }
            return intent;
        }

        /**
         * Page scripts call prompt() with JSON shaped as {"action": ..., "params": {...}}.
         * "open_image" opens the viewer on params.url, and "open_image_list" opens it on
         * params.urls starting at params.index, which defaults to 0. Handled actions cancel the
         * prompt, so no dialog appears and the script's prompt() returns null.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            try {
                JSONObject json = new JSONObject(message);
                String action = json.getString("action");
                if ("open_image".equals(action)) {
                    JSONObject jsParams = json.getJSONObject("params");
                    String imgUrl = jsParams.getString("url");
                    // Without a stored activity the request is cancelled and nothing opens.
                    if (activityRef == null) {
                        result.cancel();
                        return true;
                    }
                    if (!TextUtils.isEmpty(imgUrl)) {
                        Activity activity = activityRef.get();
                        Intent picGestureIntent = new Intent(activity, PicGestureActivity.class);
                        ArrayList<String> urls = new ArrayList<>();
                        urls.add(imgUrl);
                        picGestureIntent.putStringArrayListExtra("urls", urls);
                        picGestureIntent.putExtra("index", 0);
                        activity.startActivity(picGestureIntent);
                    }
                    result.cancel();
                    return true;
                }
                if ("open_image_list".equals(action)) {
                    if (activityRef == null) {
                        result.cancel();
                        return true;
                    }
                    JSONObject jsParams = json.getJSONObject("params");
                    JSONArray imageInfoJsonList = jsParams.getJSONArray("urls");
                    int index = jsParams.optInt("index", 0);
                    // An empty urls array opens nothing but still cancels the prompt.
                    if (imageInfoJsonList.length() > 0) {
                        ArrayList<String> urls = new ArrayList<>();
                        for (int i = 0; i < imageInfoJsonList.length(); i++) {
                            urls.add(imageInfoJsonList.getString(i));
                        }
                        Activity activity = activityRef.get();
                        Intent picGestureIntent = new Intent(activity, PicGestureActivity.class);
                        picGestureIntent.putExtra("index", index);
                        picGestureIntent.putStringArrayListExtra("urls", urls);
                        activity.startActivity(picGestureIntent);
                    }
                    result.cancel();
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Unknown actions, messages that are not JSON, and missing action or params fields,
            // which make the JSON getters throw, all reach the default prompt handling.
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    }

}
