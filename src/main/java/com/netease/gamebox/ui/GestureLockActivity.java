/*
 * Lets the user either set a new gesture lock or remove an existing one, chosen by whether
 * CacheStore holds a gesture password when the activity is created. onCreate reads the stored
 * value, binds the tip text and the LockView, then hands off to setupLockView, which configures
 * the view and installs one of two LockListener implementations. Both listeners keep the current
 * lasting tip in passwordTip and tipColor, so a drawing reset can restore it after the short
 * drawing hint. On success either flow sets RESULT_OK and finishes.
 */
package com.netease.gamebox.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.netease.gamebox.R;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.view.LockView;

import java.util.Date;

public class GestureLockActivity extends BaseActivity3 {

    private TextView tipsView;
    /**
     * Stored gesture, read once in onCreate; a non-empty value selects the verify-and-remove flow,
     * and the verify listener compares each completed pattern against this copy.
     */
    private String savedPassword;
    /**
     * Last lasting tip text and its colour; every message except the drawing hint writes them, and
     * onDrawReset puts them back on tipsView.
     */
    private String passwordTip;
    private int tipColor;

    private LockView lockView;

    @Override
    public int getLayoutId() {
        return R.layout.gamebox_gesture;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedPassword = CacheStore.getInstance().getGesturePassword();
        // An empty stored string counts as no gesture, so it also leads to setting a new one.
        boolean modifyGesture = (savedPassword != null && !TextUtils.isEmpty(savedPassword));
        tipsView = (TextView) findViewById(R.id.txtTips);
        lockView = (LockView) findViewById(R.id.lockview);
        setupLockView(modifyGesture);
    }

    // Without a stored gesture a new one is set; otherwise the stored one is verified and removed.
    private void setupLockView(boolean modifyGesture) {
        lockView.setShow(false);
        lockView.setSavePin(true);
        // A pattern shorter than 4 points does not proceed; a 3-point stroke, for example,
        // triggers onPasswordTooShort instead.
        lockView.setPasswordMinLength(4);
        // Neither listener in this activity does anything in onErrorLimitReached, so reaching this
        // count has no effect here.
        lockView.setErrorNumber(4);

        if (!modifyGesture) {
            passwordTip = "请输入新的手势密码";
            // In this flow the initial tip is only stored, not shown; tipsView first displays it
            // when onDrawReset restores it.
            tipColor = getResources().getColor(R.color.gamebox_color_dark);

            lockView.setMode(LockView.LockMode.SETTING_PASSWORD);
            lockView.setOnCompleteListener(new LockView.LockListener() {

                @Override
                public void onErrorLimitReached() {
                }

                @Override
                public void onVerifyFailed(String newPassString) {
                }

                @Override
                public void onPasswordTooShort(int length) {
                    tipsView.setText("手势密码长度至少为4");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                    // Saving the red tip lets it survive the next onDrawReset instead of reverting
                    // to the previous prompt.
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_red);
                }

                @Override
                public void onSettingRestart() {
                    tipsView.setText("请输入新的手势密码");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_dark);
                }

                @Override
                public void onDrawStart() {
                    // A short hint while drawing; it does not touch passwordTip, so onDrawReset
                    // returns to the message shown before the stroke.
                    tipsView.setText("完成后请松开手指");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                }

                @Override
                public void onFirstInputDone(LockView.LockMode mode, String rawString, int[] ints) {
                    // After the first pattern the view waits for the same pattern again, so the
                    // tip switches to the confirm prompt.
                    tipsView.setText("请再次输入手势密码");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_dark);
                }

                @Override
                public void onComplete(String rawString, int[] ints) {
                    tipsView.setText("设置手势密码成功");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_dark);
                    // This listener records only the current time in CacheStore; it does not write
                    // the pattern itself.
                    CacheStore.getInstance().saveLastTime(new Date().getTime());
                    FlurryAgent.logEvent("EVENT_GRAPH_PATTERN_ON");
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onDrawReset() {
                    tipsView.setText(passwordTip);
                    tipsView.setTextColor(tipColor);
                }

                @Override
                public void onPasswordMismatch() {
                    tipsView.setText("两次手势密码不一致,请重新设置");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_red);
                    // Clearing the input after a mismatch lets drawing start over while the red
                    // mismatch tip stays as the lasting one.
                    lockView.resetInput();
                }
            });
        } else {
            passwordTip = "请输入之前设置的手势密码";
            tipColor = getResources().getColor(R.color.gamebox_color_dark);
            tipsView.setText(passwordTip);
            tipsView.setTextColor(tipColor);

            lockView.setShow(false);
            lockView.setErrorNumber(4);
            // The view receives the stored pattern as the reference it checks against in
            // VERIFY_PASSWORD mode.
            lockView.setOldPassword(savedPassword);
            lockView.setMode(LockView.LockMode.VERIFY_PASSWORD);

            lockView.setOnCompleteListener(new LockView.LockListener() {

                @Override
                public void onErrorLimitReached() {

                }

                @Override
                public void onVerifyFailed(String newPassString) {
                    tipsView.setText("手势密码不正确,请重试");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_red);
                }

                @Override
                public void onPasswordTooShort(int length) {
                    // A too-short pattern cannot match, so it gets the same wrong-pattern tip as a
                    // failed check.
                    tipsView.setText("手势密码不正确,请重试");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_red));
                    passwordTip = tipsView.getText().toString();
                    tipColor = getResources().getColor(R.color.gamebox_color_red);
                }

                @Override
                public void onSettingRestart() {
                }

                @Override
                public void onDrawStart() {
                    tipsView.setText("完成后请松开手指");
                    tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                }

                @Override
                public void onFirstInputDone(LockView.LockMode mode, String rawString, int[] ints) {
                }

                @Override
                public void onComplete(String rawString, int[] ints) {
                    // Only an exact string match removes the gesture; any other completed pattern
                    // leaves the activity open with its current tip.
                    if (rawString.equals(savedPassword)) {
                        tipsView.setText("删除手势密码成功");
                        tipsView.setTextColor(getResources().getColor(R.color.gamebox_color_dark));
                        // Clearing before finishing means the next launch finds no stored gesture
                        // and offers the set-new flow.
                        CacheStore.getInstance().clearGesturePassword();
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onDrawReset() {
                    tipsView.setText(passwordTip);
                    tipsView.setTextColor(tipColor);
                }

                @Override
                public void onPasswordMismatch() {
                }
            });
        }
    }
}
