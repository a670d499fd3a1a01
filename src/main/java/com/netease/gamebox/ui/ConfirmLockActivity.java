/*
 * Full-screen lock that must be passed by drawing the saved gesture pattern or by fingerprint
 * before the app goes on. onCreate decides which methods are offered from the stored settings and,
 * for fingerprint, from the device's API level, permission, hardware and enrolled prints. The
 * LockView listener and the FingerprintHelper callbacks both end by saving the current time and
 * closing the screen on success. The back key does nothing. The only other way out is logging out,
 * which wipes the cache and restarts the app. onStop and onResume close and reopen the fingerprint
 * dialog so authentication stops while the screen is hidden.
 */
package com.netease.gamebox.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.view.LockView;

import java.util.Date;

public class ConfirmLockActivity extends Activity implements FingerprintHelper.Callback {
    private LockView lockView;
    private TextView tipText;
    private TextView fingerprintText;
    private TextView logoutText;
    private ImageView iconView;
    private String password;
    /**
     * True when a non-empty gesture password is stored; it controls whether the pattern view and
     * its tip are shown.
     */
    private boolean hasPassword;
    /**
     * Text and color that onDrawReset restores after a drawing ends; a failed attempt switches
     * both to the red failure message.
     */
    private String tipMessage;
    private int tipColor;
    /**
     * Starts as the stored setting and is then narrowed in onCreate to whether fingerprint can
     * actually be used.
     */
    private boolean fingerprintEnabled;
    private FingerprintManager fingerprintManager;
    private FingerprintHelper fingerprintHelper;
    private Dialog fingerprintDialog;
    /**
     * Set by onStop when it closes an open fingerprint dialog, so onResume knows to show it again.
     */
    private boolean resumeFingerprint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gamebox_gesture);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        password = CacheStore.getInstance().getGesturePassword();
        hasPassword = password != null && !TextUtils.isEmpty(password);
        fingerprintEnabled = CacheStore.getInstance().isFingerPrint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            fingerprintHelper = new FingerprintHelper.Builder(fingerprintManager).build(this, this);
            // True only when the setting is on, the permission is granted, hardware is present and
            // at least one fingerprint is enrolled; with the setting on but nothing enrolled it
            // becomes false.
            fingerprintEnabled = !fingerprintEnabled || checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED
                    || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints() ? false : true;
        } else {
            fingerprintEnabled = false;
        }
        lockView = (LockView) findViewById(R.id.lockview);
        tipText = (TextView) findViewById(R.id.txtTips);
        fingerprintText = (TextView) findViewById(R.id.txt_finger);
        logoutText = (TextView) findViewById(R.id.txt_logout);
        iconView = (ImageView) findViewById(R.id.icon);

        // The pattern view and tip appear only with a stored password; the fingerprint icon
        // appears only when fingerprint is the sole method.
        tipText.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
        lockView.setVisibility(hasPassword ? View.VISIBLE : View.GONE);
        fingerprintText.setVisibility(fingerprintEnabled ? View.VISIBLE : View.GONE);
        iconView.setVisibility((!fingerprintEnabled || hasPassword) ? View.GONE : View.VISIBLE);
        logoutText.setVisibility(View.VISIBLE);
        // Opens the fingerprint dialog at once; the fingerprint text lets the user reopen it after
        // cancelling.
        if (fingerprintEnabled) {
            showFingerprintDialog();
        }
        fingerprintText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFingerprintDialog();
            }
        });
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(ConfirmLockActivity.this);
                builder.setPositiveText("确定").setNegativeText("取消");
                builder.setCallback(new DialogHelper.Callback() {
                    @Override
                    public void onResult(AlertDialog dialog, int whichButton, String input) {
                        // 1 is the confirm button: log out and restart the app from its launcher entry
                        if (whichButton == 1) {
                            // Clears every cached entry, including the gesture password and
                            // fingerprint setting, before restarting.
                            CacheStore.getInstance().clearAllEntries();
                            Intent i = getBaseContext().getPackageManager()
                                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
                            // NEW_TASK with CLEAR_TASK drops the current task, so the restarted
                            // launcher screen does not sit on top of this lock.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                        }
                    }
                });
                builder.setMessage("要退出登录并重置密码吗?");
                DialogHelper.showFromBuilder(builder);
            }
        });
        setupLockView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With neither a password nor usable fingerprint there is nothing to verify, so the lock
        // closes itself.
        if (!fingerprintEnabled && !hasPassword) {
            finish();
        }
        if (resumeFingerprint) {
            resumeFingerprint = false;
            showFingerprintDialog();
        }
    }

    private void setupLockView() {
        // Starting prompt and color; onDrawReset shows these until a failure replaces them.
        tipMessage = "请输入手势密码";
        tipColor = getResources().getColor(R.color.gamebox_color_dark);
        lockView.setShow(false);
        lockView.setErrorNumber(4);
        lockView.setOldPassword(password);
        lockView.setMode(LockView.LockMode.VERIFY_PASSWORD);
        lockView.setOnCompleteListener(new LockView.LockListener() {
            @Override
            public void onDrawStart() {
                tipText.setText("完成后请松开手指");
                tipText.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
            }

            @Override
            public void onComplete(String pattern, int[] indexArray) {
                // Only a drawn pattern equal to the stored password finishes the lock; anything
                // else leaves it open.
                if (pattern.equals(password)) {
                    // Records the unlock time in milliseconds, the same record the fingerprint
                    // success path writes.
                    CacheStore.getInstance().saveLastTime(new Date().getTime());
                    tipText.setText("验证成功");
                    tipText.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                    FlurryAgent.logEvent("EVENT_PATTERN_VERIFY");
                    finish();
                }
            }

            @Override
            public void onDrawReset() {
                tipText.setText(tipMessage);
                tipText.setTextColor(tipColor);
            }

            @Override
            public void onVerifyFailed(String pattern) {
                tipText.setText("验证失败,请重试");
                tipText.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                // Saving the failure text and red color makes onDrawReset keep showing the failure
                // after the user lifts the finger, instead of going back to the first prompt.
                tipMessage = tipText.getText().toString();
                tipColor = getResources().getColor(R.color.gamebox_color_red);
            }

            @Override
            public void onErrorLimitReached() {
            }

            @Override
            public void onSettingRestart() {
            }

            @Override
            public void onPasswordMismatch() {
            }

            @Override
            public void onPasswordTooShort(int errorNumber) {
                // A pattern that is too short is shown to the user as an ordinary failed attempt.
                tipText.setText("验证失败,请重试");
                tipText.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                tipMessage = tipText.getText().toString();
                tipColor = getResources().getColor(R.color.gamebox_color_red);
            }

            @Override
            public void onFirstInputDone(LockView.LockMode mode, String pattern, int[] indexArray) {
            }
        });
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public void onFingerprintSucceeded() {
        CacheStore.getInstance().saveLastTime(new Date().getTime());
        FlurryAgent.logEvent("EVENT_TOUCH_ID_VERIFY");
        // The dialog field is set in showFingerprintDialog before authentication starts, so it is
        // present when this callback runs.
        fingerprintDialog.dismiss();
        finish();
    }

    @Override
    public void onFingerprintError(String error) {
        // The dialog is closed and the failure shown in the tip text, but authentication is not
        // restarted; the user has to tap the fingerprint text to try again.
        fingerprintDialog.dismiss();
        tipText.setText("验证指纹失败");
        tipText.setTextColor(getResources().getColor(R.color.gamebox_color_red));
    }

    @Override
    public void onFingerprintHelp() {
    }

    @Override
    public void onFingerprintCancelled() {
    }

    private void showFingerprintDialog() {
        // A new dialog replaces the field on every call, so the cancel button and onStop always
        // act on the most recent one.
        fingerprintDialog = new Dialog(this);
        // Only the cancel button closes the dialog; touching outside it does nothing.
        fingerprintDialog.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(this).inflate(R.layout.gamebox_alert_finger, null, false);
        TextView msgTxt = (TextView) view.findViewById(R.id.gamebox_alert_message);
        TextView tip = (TextView) view.findViewById(R.id.gamebox_alert_tip);
        TextView negative = (TextView) view.findViewById(R.id.gamebox_alert_negative);
        TextView positive = (TextView) view.findViewById(R.id.gamebox_alert_positive);
        msgTxt.setText("示例应用的指纹解锁");
        tip.setText("请验证指纹");
        negative.setText("取消");
        positive.setVisibility(View.GONE);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintDialog.dismiss();
                // Cancels the running authentication together with the dialog, so a later touch of
                // the sensor does not fire the callbacks.
                fingerprintHelper.cancel();
            }
        });
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.gamebox_alert_dialog_list_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fingerprintDialog.setContentView(view, params);
        fingerprintDialog.show();
        // Authentication starts after the dialog is shown, with a null argument to the helper.
        fingerprintHelper.authenticate(null);
    }

    @Override
    protected void onStop() {
        // Closes a dialog still showing when the activity leaves the screen and cancels its
        // authentication; both are started again on resume.
        if (fingerprintDialog != null && fingerprintDialog.isShowing()) {
            fingerprintDialog.dismiss();
            fingerprintHelper.cancel();
            resumeFingerprint = true;
        }
        super.onStop();
    }
}
