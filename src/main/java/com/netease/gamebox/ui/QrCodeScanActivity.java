/*
 * Screen for scanning QR codes from the camera or from a picked gallery image, then routing each
 * decoded text to a matching server action. Both sources end in handleScanResult. It tests the
 * text against up to three regex patterns from the cached app config and either starts a game
 * login, a URS login or a share lookup, or passes the raw text to a result screen. The three
 * server calls run on an IO thread behind a shared loading dialog, and each stops the scanner
 * first. The scanner is restarted only through showMessage's dialog callback or onResume, so every
 * failure path that wants scanning to continue goes through showMessage.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.netease.codescanner.CodeScanner;
import com.netease.codescanner.ScanOptions;
import com.netease.codescanner.camera.CameraConfig;
import com.netease.codescanner.widget.ViewfinderView;
import com.netease.gamebox.R;
import com.netease.gamebox.api.AlertPlayer;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.AccountRecord;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.data.AppConfig;
import com.netease.gamebox.util.CodecUtils;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.LoadingDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class QrCodeScanActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.qrcode_scanner;
    }

    /**
     * Plays the sound and vibration on each successful camera scan; released in onDestroy.
     */
    private AlertPlayer alertPlayer;
    /**
     * One dialog shared by the image decode and all three server calls; each subscriber shows it
     * in onStart and dismisses it in onNext or onError.
     */
    private LoadingDialog loadingDialog;
    /**
     * Created once in onCreate and started and stopped by onResume, onPause, the background tasks
     * and the showMessage callback.
     */
    private CodeScanner codeScanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alertPlayer = new AlertPlayer(this);
        loadingDialog = new LoadingDialog(this);

        ScanOptions options = new ScanOptions();
        options.tryHarder = false;
        options.frameHeight = 512;
        options.frameWidth = 512;
        // Frames are 512 by 512 and tryHarder is off, which trades decode thoroughness for speed
        // on each preview frame.
        codeScanner = new CodeScanner(this, (SurfaceView) findViewById(R.id.preview), (ViewfinderView)findViewById(R.id.frame), options) {
            @Override
            public void onScanSuccess(CodeScanner.ScanResult scanResult) {
                alertPlayer.playSound();
                alertPlayer.vibrate();
                // Camera success feeds the same routing as a decoded gallery image.
                handleScanResult(scanResult.rawResult.getText());
            }

            @Override
            public void onScanFailed(String msg) {
                // A null failure text is replaced with a fixed generic message so the dialog
                // always has content.
                if (msg == null) {
                    msg = "遇到未知错误，请稍后再试。";
                }
                showMessage(msg);
            }

            @Override
            protected void onPartialResult(CodeScanner.ScanResult scanResult) {

            }

            @Override
            protected void updateFrameRect() {
                View frame = findViewById(R.id.frame);
                View preview = findViewById(R.id.preview);
                if (frame == null || preview == null) {
                    codeScanner.setFrameMargins(0, 0, 0, 0, false);
                } else {
                    // Margins of the viewfinder frame inside the camera preview
                    int originWidth = preview.getWidth();
                    int originHeight = preview.getHeight();
                    // Offsets are summed up to the common root view, so their difference is the
                    // frame's position inside the preview; e.g. preview at 0,0 of size 1080x1920
                    // and frame at 240,600 of size 600x600 give left 240, top 600, right 240,
                    // bottom 720.
                    int left = QrCodeScanActivity.this.getLeftOffset(frame, R.id.root) - getLeftOffset(preview, R.id.root);
                    int top = getTopOffset(frame, R.id.root) - getTopOffset(preview, R.id.root);
                    int right = originWidth - left - frame.getWidth();
                    int bottom = originHeight - top - frame.getHeight();
                    codeScanner.setFrameMargins(left, top, right, bottom, false);
                }
            }
        };

        // Read once here and captured by the preview selector below, so later rotation does not
        // change the target size.
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);

        // Normalize to landscape so the size can be compared with camera preview sizes
        if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
            int t = displayMetrics.widthPixels;
            displayMetrics.widthPixels = displayMetrics.heightPixels;
            displayMetrics.heightPixels = t;
        }

        // Prefer a preview size that matches the screen exactly, in either orientation
        codeScanner.setPreviewSizeSelector(new CameraConfig.PreviewSizeSelector() {
            @Override
            public Point selectPreviewSize(List<Camera.Size> cameraSizes, Point defaultSize) {
                // The first exact match wins; e.g. a 1080x1920 portrait screen becomes 1920x1080,
                // which matches a camera size of 1920x1080 in the first branch or 1080x1920 in the
                // second.
                for (Camera.Size size : cameraSizes) {
                    if (size.width >= size.height) {
                        if (size.width == displayMetrics.widthPixels && size.height == displayMetrics.heightPixels) {
                            return new Point(size.width, size.height);
                        }
                    } else {
                        if (size.height == displayMetrics.widthPixels && size.width == displayMetrics.heightPixels) {
                            return new Point(size.width, size.height);
                        }
                    }
                }
                // No exact match returns null; defaultSize is not used by this selector.
                return null;
            }
        });

        // Parsed once for the help dialog only; handleScanResult reads the cache again on each
        // result.
        final AccountRecord appConfig = CacheStore.getInstance().getAppConfig();
        final AppConfig config = appConfig == null ? null : new Gson().fromJson(appConfig.token, AppConfig.class);

        final View help = findViewById(R.id.txt_help);

        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(QrCodeScanActivity.this);
                alertDialog.setCancelable(true);
                final AlertDialog dialog = alertDialog.create();
                // Shown before setContentView so the custom layout replaces the dialog's content,
                // and the views below are looked up only after that.
                dialog.show();
                dialog.setContentView(R.layout.gamebox_alert_qrhelp_dialog);

                dialog.findViewById(R.id.img_close).setOnClickListener(new ViewUtils.DebouncedClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        dialog.dismiss();
                    }
                });

                Window window = dialog.getWindow();
                // Clearing these flags lets the custom content take focus and soft-keyboard input.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // With no cached config the message view gets null text and shows empty.
                String text = config == null ? null : config.qrcode_scan_help;

                ((TextView)dialog.findViewById(R.id.gamebox_alert_title)).setText("帮助");
                ((TextView)dialog.findViewById(R.id.gamebox_alert_message)).setText(text);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A plain text view serves as the action view, so the item's own title stays null and the
        // tap is handled by the view's listener.
        TextView textView = createActionTextView();
        textView.setText("相册");
        int padding = (int)getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        textView.setTextColor(getResources().getColor(R.color.gamebox_black));
        textView.setPadding(padding, 0, padding, 0);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });

        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, null);
        MenuItemCompat.setActionView(item, textView);
        // SHOW_AS_ACTION_ALWAYS keeps the picker entry in the action bar rather than an overflow
        // menu.
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 comes from openImagePicker, 201 from the two login confirmations and 301
        // from the two share screens.
        switch (requestCode) {
            case 201:
                // The login confirmation closes this screen only when it reports success.
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
            case 301:
                // A share screen closes this screen whatever its result.
                finish();
                break;
            case 101:
                if (RESULT_OK == resultCode && data != null) {
                    // try-with-resources closes the picked image's stream after decoding; read
                    // errors are only logged.
                    try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
                        Bitmap bmp = BitmapFactory.decodeStream(new BufferedInputStream(stream));
                        // decodeStream can yield null for non-image data, which decodeQrFromImage
                        // ignores.
                        decodeQrFromImage(bmp);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void handleScanResult(String result) {
        // Empty text shows a message whose dismissal restarts scanning.
        if (TextUtils.isEmpty(result)) {
            showMessage("无效二维码。");
        } else {
            AccountRecord appConfig = CacheStore.getInstance().getAppConfig();
            // Without a cached config no branch runs and nothing further happens for this result.
            if (appConfig != null) {
                final AppConfig config = new Gson().fromJson(appConfig.token, AppConfig.class);
                // find() matches the pattern anywhere in the text, so a partial URL hit is enough;
                // the pattern is compiled again on each call.
                if (!TextUtils.isEmpty(config.game_qrcode_pattern) && Pattern.compile(config.game_qrcode_pattern).matcher(result).find()) {
                    String[] segments = result.split("\\?");
                    if (segments.length > 1) {
                        HashMap<String, String> params = CodecUtils.parseQueryString(segments[1]);
                        if (params != null && !TextUtils.isEmpty(params.get("uuid"))) {
                            confirmGameLogin(params.get("uuid"));
                            // Returning here stops the later checks; a pattern match without a
                            // usable uuid falls through to the URS and share checks.
                            return;
                        }
                    }
                }
                if (!TextUtils.isEmpty(config.urs_qrcode_pattern) && Pattern.compile(config.urs_qrcode_pattern).matcher(result).find()) {
                    String[] segments = result.split("\\?");
                    if (segments != null && segments.length > 1) {
                        HashMap<String, String> params = CodecUtils.parseQueryString(segments[1]);
                        // Unlike the other branches, this one proceeds whenever parsing succeeds,
                        // passing u, p and t even if absent.
                        if (params != null) {
                            String uuid = params.get("u");
                            String username = params.get("p");
                            String ticket = params.get("t");
                            // The current login record's url field is sent as the password
                            // argument.
                            String password = CacheStore.getInstance().getCurrentLogin().url;
                            confirmUrsLogin(uuid, password, username, ticket);
                            return;
                        }
                    }
                }
                if (!TextUtils.isEmpty(config.ext_share_qrcode_pattern) && Pattern.compile(config.ext_share_qrcode_pattern).matcher(result).find()) {
                    String []segments = result.split("\\?");
                    if (segments.length > 1) {
                        HashMap<String, String> params = CodecUtils.parseQueryString(segments[1]);
                        if (params != null && !TextUtils.isEmpty(params.get("uuid"))) {
                            // The share branch needs a non-empty uuid, like the game branch.
                            handleShareLink(params.get("uuid"));
                            return;
                        }
                    }
                }

                // Any text no branch claimed, or whose params were unusable, is shown as plain
                // text on the result screen.
                Intent i = new Intent(this, QrCodeScanResultActivity.class);
                i.putExtra("result", result);
                startActivity(i);
            }
        }
    }

    private void showMessage(String msg) {
        // The callback resets and restarts the scanner when the dialog closes, so this is the path
        // back to scanning after any stop or failure.
        DialogHelper.showConfirmCancelable(this, msg, "确定", null, new DialogHelper.Callback() {
            @Override
            public void onResult(AlertDialog dialog, int which, String data) {
                codeScanner.reset();
                codeScanner.start();
            }
        }, false);
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Nothing happens if no app can handle image picking.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(Intent.createChooser(intent, "请选择打开的应用"), 101);
        }
    }

    /**
     * A null bitmap is skipped with no message and the scanner keeps running.
     */
    private void decodeQrFromImage(final Bitmap bitmap) {
        if (bitmap != null) {
            Observable.create(new Observable.OnSubscribe<String>() {
                @Override
                public void call(Subscriber<? super String> subscriber) {
                    // decodeBitmap returns null when no code is found, which onNext turns into a
                    // message.
                    subscriber.onNext(CodeScanner.decodeBitmap(bitmap));
                    subscriber.onCompleted();
                }
            }).compose(bindToLifecycle())
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeOn(Schedulers.io())
              .subscribe(new Subscriber<String>() {
                  @Override
                  public void onStart() {
                      // onStart runs when subscribe is called, before the decode, so the camera
                      // stops before the image is scanned.
                      loadingDialog.setMessage("扫描中，请稍后...");
                      loadingDialog.show();
                      codeScanner.stop();
                  }

                  @Override
                  public void onCompleted() {

                  }

                  @Override
                  public void onError(Throwable e) {
                      // A decode error only dismisses the dialog; the scanner stays stopped until
                      // onResume or a later message dialog.
                      loadingDialog.dismiss();
                  }

                  @Override
                  public void onNext(String data) {
                  loadingDialog.dismiss();
                  if (data == null) {
                      showMessage("未发现二维码。");
                  } else {
                      handleScanResult(data);
                  }
                  }
              });
        }
    }

    /**
     * Sums getTop of the view and each ancestor until one with the given id, giving the vertical
     * offset inside that ancestor; the id must be on the view or an ancestor.
     */
    private int getTopOffset(View view, int id) {
        int offset = 0;
        while (view.getId() != id) {
            offset += view.getTop();
            view = (View)view.getParent();
        }
        return offset;
    }

    /**
     * Same walk as getTopOffset using getLeft, giving the horizontal offset.
     */
    private int getLeftOffset(View view, int id) {
        int offset = 0;
        while (view.getId() != id) {
            offset += view.getLeft();
            view = (View)view.getParent();
        }
        return offset;
    }

    @Override
    protected void onPause() {
        // The camera is held only while the activity is resumed.
        codeScanner.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        codeScanner.start();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Releases the sound and vibration resources created in onCreate.
        alertPlayer.close();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Swallow the hardware camera and focus keys while scanning
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void confirmGameLogin(String uuid) {
        // The config record's tag and the scanned uuid are sent to the server on the IO thread,
        // and results come back on the main thread.
        Observable.create(new Observable.OnSubscribe<ApiClient.QrScanResult>() {
            @Override
            public void call(Subscriber<? super ApiClient.QrScanResult> subscriber) {
                try {
                    PayloadRecord r = new ConfigLoader(QrCodeScanActivity.this).loadConfig();
                    ApiClient.QrScanResult result = new ApiClient(QrCodeScanActivity.this).scanQrcode(r.tag, uuid);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
                catch (ApiClient.ApiException e) {
                    // Only ApiException is caught; other exceptions are not handled in this block.
                    subscriber.onError(e);
                }
            }
        }).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.QrScanResult>() {
                    @Override
                    public void onStart() {
                        loadingDialog.setMessage("获取中，请稍后...");
                        loadingDialog.show();
                        codeScanner.stop();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        // Non-API errors only dismiss the dialog, leaving the scanner stopped.
                        if (e instanceof ApiClient.ApiException) {
                            showMessage(((ApiClient.ApiException)e).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.QrScanResult data) {
                        loadingDialog.dismiss();

                        // Action 1 opens the login confirmation; any other action shows a message
                        // that restarts scanning.
                        switch (data.action) {
                            case 1:
                                Intent intent = new Intent(QrCodeScanActivity.this, ConfirmLoginActivity.class);
                                // Extras are keyed "0" to "4" and must match what
                                // ConfirmLoginActivity reads.
                                intent.putExtra("0", data.uuid);
                                intent.putExtra("1", data.gameIconUrl);
                                intent.putExtra("2", data.gameId);
                                intent.putExtra("3", data.gameName);
                                intent.putExtra("4", ConfirmLoginActivity.LoginType.game.toString());
                                startActivityForResult(intent, 201);
                                // This screen finishes right after starting the confirmation, so
                                // the request 201 result handling depends on the activity still
                                // receiving it.
                                finish();
                                break;
                            default:
                                showMessage("敬请期待。");
                                break;
                        }
                    }
                });
    }

    /**
     * Same flow as confirmGameLogin but calls the URS endpoint with password, uuid, username and
     * ticket.
     */
    private void confirmUrsLogin(final String uuid, String password, final String username, final String ticket) {
        Observable.create(new Observable.OnSubscribe<ApiClient.QrScanResult>() {
            @Override
            public void call(Subscriber<? super ApiClient.QrScanResult> subscriber) {
                try {
                    PayloadRecord r = new ConfigLoader(QrCodeScanActivity.this).loadConfig();
                    ApiClient.QrScanResult result = new ApiClient(QrCodeScanActivity.this).scanUrsQrcode(r.tag, password, uuid, username, ticket);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
                catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.QrScanResult>() {
                    @Override
                    public void onStart() {
                        loadingDialog.setMessage("获取中，请稍后...");
                        loadingDialog.show();
                        codeScanner.stop();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        if (e instanceof ApiClient.ApiException) {
                            showMessage(((ApiClient.ApiException)e).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.QrScanResult data) {
                        loadingDialog.dismiss();

                        switch (data.action) {
                            case 1:
                                Intent intent = new Intent(QrCodeScanActivity.this, ConfirmLoginActivity.class);
                                intent.putExtra("0", data.uuid);
                                intent.putExtra("1", data.gameIconUrl);
                                intent.putExtra("2", data.gameId);
                                intent.putExtra("3", data.gameName);
                                // Adds username and ticket as extras "5" and "6" and marks the
                                // login type as urs.
                                intent.putExtra("5", username);
                                intent.putExtra("6", ticket);
                                intent.putExtra("4", ConfirmLoginActivity.LoginType.urs.toString());
                                startActivityForResult(intent, 201);
                                finish();
                                break;
                            default:
                                showMessage("敬请期待。");
                                break;
                        }
                    }
                });
    }

    /**
     * Looks up what a scanned share code points to and opens the matching share screen.
     */
    private void handleShareLink(String uuid) {
        Observable.create(new Observable.OnSubscribe<ApiClient.QrShareInfo>() {
            @Override
            public void call(Subscriber<? super ApiClient.QrShareInfo> subscriber) {
                try {
                    PayloadRecord r = new ConfigLoader(QrCodeScanActivity.this).loadConfig();
                    ApiClient.QrShareInfo result = new ApiClient(QrCodeScanActivity.this).scanShareQrcode(r.tag, uuid);
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
                catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        }).compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<ApiClient.QrShareInfo>() {
                    @Override
                    public void onStart() {
                        loadingDialog.setMessage("获取中，请稍后...");
                        loadingDialog.show();
                        codeScanner.stop();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        if (e instanceof ApiClient.ApiException) {
                            showMessage(((ApiClient.ApiException)e).getMessageText());
                        }
                    }

                    @Override
                    public void onNext(ApiClient.QrShareInfo data) {
                        loadingDialog.dismiss();

                        // Type 1 needs an image URL and type 2 a link; any other type, or a
                        // missing URL, shows an unsupported message and restarts scanning.
                        if (1 == data.shareType && !TextUtils.isEmpty(data.imgUrl)) {
                            Intent i = new Intent(QrCodeScanActivity.this, ImageShareActivity.class);
                            WebLinksShareActivity.ShareExtras.putShareInfo(i, data);
                            startActivityForResult(i, 301);
                        } else if (2 == data.shareType && !TextUtils.isEmpty(data.link)) {
                            Intent i = new Intent(QrCodeScanActivity.this, WebLinksShareActivity.class);
                            i.putExtra("url", data.link);
                            i.putExtra("title", data.title);
                            WebLinksShareActivity.ShareExtras.putShareInfo(i, data);
                            // Both share screens use request 301, whose result always finishes
                            // this screen.
                            startActivityForResult(i, 301);
                        } else {
                            showMessage("暂不支持。");
                        }
                    }
                });
    }
}
