/*
 * Lets the user switch gesture lock and fingerprint lock on or off and choose the verify time.
 * Gesture changes go through GestureLockActivity and return in onActivityResult with request code
 * 101 or 102; the verify time goes through VerifyTimeActivity with code 103. On API 23 and later,
 * a fingerprint change first requests the permission if needed (code 104), then shows a dialog
 * while FingerprintHelper authenticates, and its callbacks into this activity store the new state
 * or roll it back. switchListening is cleared around programmatic setChecked calls so that
 * reverting a switch does not start another flow.
 */
package com.netease.gamebox.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.util.DialogHelper;

import java.util.Date;

public class SecuritySettingActivity extends BaseActivity implements FingerprintHelper.Callback {
    private TextView verifyTimeText;
    private LinearLayout verifyTimeLayout;

    private SwitchCompat gestureSwitch;
    private SwitchCompat fingerprintSwitch;
    /**
     * The last confirmed gesture state; it selects the request code and is updated only in
     * onActivityResult.
     */
    private boolean gestureEnabled;
    private boolean fingerprintEnabled;
    private FingerprintHelper fingerprintHelper;
    private TextView verifyTimeTip;
    private View divider;
    /**
     * While false, both switch listeners ignore changes, so code can move a switch without
     * starting an unlock or gesture flow.
     */
    private boolean switchListening = true;

    // for api-23
    private FingerprintManager fingerprintManager;
    private Dialog fingerprintDialog;
    private TextView dialogMessage;
    private TextView dialogTip;
    private TextView dialogNegativeButton;
    private TextView dialogPositiveButton;
    /**
     * The fingerprint state the user asked for; it is applied only when authentication succeeds.
     */
    private boolean pendingFingerprintState;
    /**
     * Set only on API 23 and later, so below that it stays false and onResume hides the
     * fingerprint row.
     */
    private boolean hasFingerprint = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_security_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fingerprintSwitch = (SwitchCompat) findViewById(R.id.switch_fingerprint);
        gestureSwitch = (SwitchCompat) findViewById(R.id.switch_gesture);
        verifyTimeLayout = (LinearLayout) findViewById(R.id.gamebox_verify_time);
        verifyTimeText = (TextView) findViewById(R.id.txt_verify_time);
        verifyTimeTip = (TextView) findViewById(R.id.txt_time_tip);
        divider = findViewById(R.id.line);

        String gesturePassword = CacheStore.getInstance().getGesturePassword();
        // Gesture lock counts as on when a non-empty gesture password is stored.
        gestureEnabled = gesturePassword != null && !TextUtils.isEmpty(gesturePassword);
        fingerprintEnabled = CacheStore.getInstance().isFingerPrint();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            // A stored true shows as on only if the permission is granted, the hardware exists and
            // a fingerprint is enrolled right now. For example, a stored true with no enrolled
            // fingerprints shows off, although the stored value is left unchanged.
            fingerprintEnabled = fingerprintEnabled && checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        gestureSwitch.setChecked(gestureEnabled);
        gestureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(switchListening) {
                    Intent intent = new Intent(SecuritySettingActivity.this, GestureLockActivity.class);
                    // 102: turn the gesture lock off, 101: turn it on
                    startActivityForResult(intent, gestureEnabled ? 102 : 101);
                }
            }
        });

        fingerprintSwitch.setChecked(fingerprintEnabled);
        fingerprintSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Below API 23, turning the switch on shows a toast and moves it back off after
                // one second. That second change arrives with isChecked false and does nothing.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if(isChecked) {
                        fingerprintSwitch.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.showMessage("您当前手机版本不支持指纹解锁");
                                fingerprintSwitch.setChecked(false);
                            }
                        }, 1000);
                    }
                } else {
                    if(switchListening) {
                        // The requested state is remembered so that onFingerprintSucceeded or
                        // onFingerprintError can resolve it after the asynchronous check.
                        pendingFingerprintState = isChecked;
                        requestFingerprintUnlock();
                    }
                }
            }
        });

        initFingerprintDialog();
        updateVerifyVisibility();

        verifyTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SecuritySettingActivity.this, VerifyTimeActivity.class);
                startActivityForResult(intent, 103);
            }
        });
        if(CacheStore.getInstance().getVerifyTime() != null) {
            verifyTimeText.setText(CacheStore.getInstance().getVerifyTime());
        }
    }

    @Override
    protected void onResume() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(fingerprintManager == null) {
                fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            }
            // This is recomputed on every resume, so a permission revoked or fingerprints removed
            // in system settings hides the row when the user returns.
            hasFingerprint = fingerprintManager != null && checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
        findViewById(R.id.gamebox_fingerprint).setVisibility(hasFingerprint ? View.VISIBLE : View.GONE);
        super.onResume();
    }

    private void initFingerprintDialog() {
        fingerprintDialog = new Dialog(this);
        fingerprintDialog.setCanceledOnTouchOutside(false);
        // Back cancels like the cancel button.
        fingerprintDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Listening is paused so that restoring the switch to the confirmed state does not
                // start another request.
                switchListening = false;
                // fingerprintHelper is set here, because the dialog is shown only after
                // requestFingerprintUnlock has built one.
                fingerprintHelper.cancel();
                fingerprintSwitch.setChecked(fingerprintEnabled);
                switchListening = true;
            }
        });
        View view = LayoutInflater.from(this).inflate(R.layout.gamebox_alert_finger, null, false);
        dialogMessage = (TextView) view.findViewById(R.id.gamebox_alert_message);
        dialogTip = (TextView) view.findViewById(R.id.gamebox_alert_tip);
        dialogNegativeButton = (TextView) view.findViewById(R.id.gamebox_alert_negative);
        dialogPositiveButton = (TextView) view.findViewById(R.id.gamebox_alert_positive);
        dialogNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintDialog.dismiss();
                switchListening = false;
                fingerprintHelper.cancel();
                fingerprintSwitch.setChecked(fingerprintEnabled);
                switchListening = true;
            }
        });

        // The dialog content takes its width from a dimension resource and wraps its height.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.gamebox_alert_dialog_list_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        fingerprintDialog.setContentView(view, lp);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestFingerprintUnlock() {
        // Without the permission, the method asks for it, and the grant comes back through
        // onRequestPermissionsResult with code 104, which calls this method again.
        if(checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            if(shouldShowRequestPermissionRationale(Manifest.permission.USE_FINGERPRINT)) {
                // The rationale dialog asks for permission only when which is 1. Otherwise the
                // switch is restored to the last confirmed state.
                DialogHelper.showConfirm(SecuritySettingActivity.this,
                        "允许使用指纹解锁，才可以打开指纹保护功能。",
                        "确定",
                        "取消", new DialogHelper.Callback() {
                            @Override
                            public void onResult(AlertDialog dialog, int which, String extra) {
                                if(which == 1) {
                                    requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 104);
                                } else {
                                    switchListening = false;
                                    fingerprintSwitch.setChecked(fingerprintEnabled);
                                    switchListening = true;
                                }
                            }
                        });
            } else {
                requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 104);
            }
        } else {
            // A new helper, with this activity as context and callback, is built for each request.
            fingerprintHelper = new FingerprintHelper.Builder(fingerprintManager).build(SecuritySettingActivity.this, SecuritySettingActivity.this);
            if(fingerprintHelper.isAvailable()) {
                dialogMessage.setText("星辰助理的指纹锁");
                dialogTip.setText("请验证指纹以启动指纹解锁功能");
                dialogNegativeButton.setText("取消");
                // Only the cancel button stays visible; the dialog closes through the callbacks,
                // the cancel button or Back.
                dialogPositiveButton.setVisibility(View.GONE);
                fingerprintDialog.show();
                fingerprintHelper.authenticate(null);
            } else {
                // A toast is shown only for missing hardware or missing fingerprints; for any
                // other unavailability the switch is simply moved back.
                if(!fingerprintManager.isHardwareDetected()) {
                    ToastUtils.showMessage("您的硬件尚未准备好");
                } else if(!fingerprintManager.hasEnrolledFingerprints()){
                    ToastUtils.showMessage("未检测到已存指纹,请先录入指纹");
                }
                // After one second the switch is set off, with listening paused so that no new
                // request starts.
                fingerprintSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchListening = false;
                        fingerprintSwitch.setChecked(false);
                        switchListening = true;
                    }
                }, 1000);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 104:
                // The permission is checked again rather than read from grantResults. When it is
                // granted, requestFingerprintUnlock now takes the authentication branch.
                if(checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                    requestFingerprintUnlock();
                } else {
                    // The message follows the first check that fails: hardware, then enrollment,
                    // otherwise the permission itself.
                    if(!fingerprintManager.isHardwareDetected()) {
                        ToastUtils.showMessage("您的硬件不支持指纹解锁");
                    } else if(!fingerprintManager.hasEnrolledFingerprints()){
                        ToastUtils.showMessage("未检测到手机中有已存在的指纹");
                    } else {
                        ToastUtils.showMessage("获取“使用指纹”权限失败，请在系统设置中为星辰助理开启“指纹”权限。");
                    }
                    fingerprintSwitch.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            switchListening = false;
                            fingerprintSwitch.setChecked(false);
                            switchListening = true;
                        }
                    }, 1000);
                }
                break;
        }
    }

    private void updateVerifyVisibility() {
        // The verify-time row, its divider and its tip show while either lock is on and hide only
        // when both are off.
        verifyTimeLayout.setVisibility(gestureEnabled || fingerprintEnabled ? View.VISIBLE : View.GONE);
        divider.setVisibility(gestureEnabled || fingerprintEnabled ? View.VISIBLE : View.GONE);
        verifyTimeTip.setVisibility(gestureEnabled || fingerprintEnabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFingerprintSucceeded() {
        // The pending state becomes the confirmed one and is saved. Turning it on also logs an
        // analytics event and stores the verify time shown and the current time as the last time;
        // turning it off only saves false.
        fingerprintEnabled = pendingFingerprintState;
        updateVerifyVisibility();
        CacheStore.getInstance().saveFingerPrint(fingerprintEnabled);
        fingerprintDialog.dismiss();
        if(pendingFingerprintState) {
            FlurryAgent.logEvent("EVENT_TOUCH_ID_ON");
            CacheStore.getInstance().saveVerifyTime(verifyTimeText.getText().toString());
            CacheStore.getInstance().saveLastTime(new Date().getTime());
        }
    }

    @Override
    public void onFingerprintError(String error) {
        // The confirmed state is taken as the opposite of the requested one, and the switch is
        // moved back to it with listening paused.
        fingerprintEnabled = !pendingFingerprintState;
        updateVerifyVisibility();
        switchListening = false;
        fingerprintSwitch.setChecked(fingerprintEnabled);
        switchListening = true;
        fingerprintDialog.dismiss();
        fingerprintHelper.cancel();
        ToastUtils.showMessage(error);
    }

    @Override
    public void onFingerprintHelp() {
        // A recoverable hint only changes the dialog text; authentication keeps running.
        dialogMessage.setText("再试一次");
    }

    @Override
    public void onFingerprintCancelled() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 103 stores and shows the returned verify_time; a missing data intent is ignored.
        if(requestCode == 103 && resultCode == Activity.RESULT_OK) {
            if(data != null) {
                String verifyTime = data.getStringExtra("verify_time");
                CacheStore.getInstance().saveVerifyTime(verifyTime);
                verifyTimeText.setText(verifyTime);
            }
        } else if(requestCode == 101) {
            if(resultCode == Activity.RESULT_OK) {
                // The gesture lock was set, so the verify time now shown is saved. The switch is
                // already on from the user's tap, so setChecked(true) causes no change event.
                CacheStore.getInstance().saveVerifyTime(verifyTimeText.getText().toString());
                gestureSwitch.setChecked(true);
                gestureEnabled = true;
            } else {
                // The gesture setup was cancelled, so the switch is moved back off with listening
                // paused.
                switchListening = false;
                gestureSwitch.setChecked(false);
                switchListening = true;
                gestureEnabled = false;
            }
            updateVerifyVisibility();
        } else if(requestCode == 102) {
            if(resultCode == Activity.RESULT_OK) {
                // The verify time is cleared only when fingerprint lock is also off, because it
                // still applies to fingerprint unlock.
                if(!fingerprintEnabled) {
                    CacheStore.getInstance().clearVerifyTime();
                }
                gestureSwitch.setChecked(false);
                gestureEnabled = false;
            } else {
                // Turning the lock off was cancelled, so the switch goes back on with listening
                // paused.
                switchListening = false;
                gestureSwitch.setChecked(true);
                switchListening = true;
                gestureEnabled = true;
            }
            updateVerifyVisibility();
        }
    }
}
