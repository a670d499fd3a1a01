/*
 * Collects feedback text and sends it off the main thread while a loading dialog is shown.
 * onCreate attaches the text watcher, and onCreateOptionsMenu builds the send view and stores it
 * in sendButton, a field the watcher also reads. A tap calls submitFeedback, which makes the
 * request on an io thread and handles the outcome on the main thread. On success it shows a
 * message and closes the screen.
 */
package com.netease.gamebox.ui;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.ViewUtils;
import com.netease.gamebox.view.LoadingDialog;

/**
 * Collects free-text feedback and submits it together with device details. The send button lives
 * in the action bar.
 */
public class FeedbackActivity extends BaseActivity3 {

    private TextView contentEdit;
    /**
     * Null until the first submission; each submission's onStart replaces it with a new dialog,
     * which is why both result callbacks check for null before dismissing.
     */
    private LoadingDialog progressDialog;
    private TextView sendButton;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_feedback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentEdit = (TextView) findViewById(R.id.content);
        // sendButton is created in onCreateOptionsMenu, so this watcher skips edits made before
        // the menu exists.
        contentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = contentEdit.getEditableText().toString().trim();
                // Any non-blank text enables sending; whitespace only keeps it disabled.
                if (sendButton != null) {
                    sendButton.setEnabled(!TextUtils.isEmpty(str));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        sendButton = createActionTextView();
        // Starts enabled only for non-blank text already entered, e.g. restored after rotation.
        sendButton.setEnabled(!TextUtils.isEmpty(contentEdit.getEditableText().toString().trim()));
        sendButton.setText("发送");
        sendButton.setTextColor(getResources().getColor(R.color.gamebox_color_red));
        // The horizontal activity margin is used as left and right padding, with no vertical
        // padding, so the text keeps clear of the action bar edges.
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        sendButton.setPadding(padding, 0, padding, 0);
        sendButton.setOnClickListener(new ViewUtils.DebouncedClickListener() {
            @Override
            protected void onSafeClick(View v) {
                submitFeedback();
            }
        });

        // The item has no id, order or title, so clicks are handled only by the listener on the
        // action view itself.
        MenuItem item = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, null);
        MenuItemCompat.setActionView(item, sendButton);
        MenuItemCompat.setShowAsAction(item,
                MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Returning true lets the menu, and with it the send view, be displayed.
        return true;
    }

    private void submitFeedback() {
        // The text is read once at tap time and sent untrimmed, with brand, model and OS release
        // appended, as "text BRAND MODEL | RELEASE".
        final String feedback = contentEdit.getEditableText().toString() + " " + Build.BRAND + " " + Build.MODEL + " | " + Build.VERSION.RELEASE;

        // The body runs on an io thread because of subscribeOn, while observeOn delivers every
        // result callback on the main thread so dialogs and toasts can touch views.
        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // The tag is loaded fresh from ConfigLoader on each submission, and the
                    // account comes from the current login in CacheStore.
                    PayloadRecord payloadRecord = new ConfigLoader(FeedbackActivity.this).loadConfig();
                    String account = CacheStore.getInstance().getCurrentLogin().url;
                    // A new ApiClient is created for each submission, because this screen keeps no
                    // client field.
                    boolean res = new ApiClient(FeedbackActivity.this)
                            .submitFeedback(payloadRecord.tag, account, feedback);
                    subscriber.onNext(res);
                    subscriber.onCompleted();
                } catch (ApiClient.ApiException e) {
                    subscriber.onError(e);
                }
            }
        })
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Subscriber<Boolean>() {

                    @Override
                    public void onStart() {
                        // The dialog created here is dismissed in both the error and the success
                        // callback.
                        progressDialog = new LoadingDialog(FeedbackActivity.this);
                        progressDialog.setMessage("提交中……");
                        progressDialog.show();
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (progressDialog != null) {
                            // Dismissed before any message is shown, so the error dialog or toast
                            // is not left behind the loading dialog.
                            progressDialog.dismiss();
                        }
                        if (throwable instanceof ApiClient.ApiException) {
                            // ApiException errors get a dialog; other errors show a short message.
                            DialogHelper.showConfirm(FeedbackActivity.this,
                                    ((ApiClient.ApiException) throwable).getMessageText(),
                                    "确定", null, null);
                        } else {
                            ToastUtils.showMessage("提交失败。");
                        }
                    }

                    @Override
                    public void onNext(Boolean isSuccess) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        ToastUtils.showMessage("提交成功。");
                        // Closing the screen after a success means one tap sends a given text only
                        // once.
                        finish();
                    }
                });
    }
}
