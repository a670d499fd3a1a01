/*
 * Phone-number and six-digit SMS-code login screen. onCreate wires the views: the phone watcher
 * reformats the number, clears the code and enables the send button only for a valid number
 * outside the countdown, while the code watcher keeps at most six characters, mirrors them into
 * six cells and logs in when the sixth arrives. Sending starts the application-wide lock timer,
 * whose ticks and finish return through the listener set in onCreate and removed in onDestroy.
 * Network work runs in AsyncTask subclasses that load the config, call ApiClient and hand back
 * either the result or the ApiException, touching the UI only if the activity is not finishing.
 */
package com.netease.gamebox.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.ToastUtils;
import com.netease.gamebox.api.ApiClient;
import com.netease.gamebox.api.ConfigLoader;
import com.netease.gamebox.presenter.LoginPresenter;
import com.netease.gamebox.util.ClientInfo;
import com.netease.gamebox.util.DialogHelper;
import com.netease.gamebox.util.PhoneUtils;
import com.netease.gamebox.db.CacheStore;
import com.netease.gamebox.db.PayloadRecord;
import com.netease.gamebox.db.ShareRecord;

import java.util.ArrayList;

public class MobileLoginActivity extends BaseActivity {
    EditText phoneInput;
    EditText codeInput;
    TextView sendSmsButton;
    TextView errorTip;
    ProgressBar progressBar;
    TextView errorMessage;
    private View noReceiveCodeView;
    private View accountFreezeView;
    private View mobileChangeView;
    /**
     * Filled in order code_0 to code_5; refreshCodeCells indexes 0 to 5, so the list must hold
     * exactly six views.
     */
    private ArrayList<TextView> codeCells = new ArrayList<>();
    LoginPresenter presenter;
    /**
     * True from requestSms or the first timer tick until the timer finishes; stops the phone
     * watcher from re-enabling the send button mid-countdown.
     */
    boolean sendingCode = false;
    /**
     * Set only in ErrorReportTask.doInBackground and read by buildErrorUrl in that task's
     * onPostExecute, which runs afterwards.
     */
    ApiClient.DeviceRegistration deviceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An optional "tip" extra is shown in a confirm dialog before the layout is set.
        if (getIntent() != null) {
            String tip = getIntent().getStringExtra("tip");
            if (!TextUtils.isEmpty(tip)) {
                DialogHelper.showConfirm(this, tip, "确定", null, null);
            }
        }
        setContentView(R.layout.gamebox_activity_mobile_login);

        phoneInput = (EditText) findViewById(R.id.gamebox_mobile_login_phone);
        codeInput = (EditText) findViewById(R.id.gamebox_mobile_login_code);
        errorTip = (TextView) findViewById(R.id.gamebox_mobile_login_error_tip);
        sendSmsButton = (TextView) findViewById(R.id.gamebox_mobile_login_sms);
        progressBar = (ProgressBar) findViewById(R.id.gamebox_mobile_login_progressbar);
        errorMessage = (TextView) findViewById(R.id.gamebox_mobile_login_error);
        codeCells.add((TextView) findViewById(R.id.code_0));
        codeCells.add((TextView) findViewById(R.id.code_1));
        codeCells.add((TextView) findViewById(R.id.code_2));
        codeCells.add((TextView) findViewById(R.id.code_3));
        codeCells.add((TextView) findViewById(R.id.code_4));
        codeCells.add((TextView) findViewById(R.id.code_5));
        noReceiveCodeView = findViewById(R.id.gamebox_no_recieve_code);
        accountFreezeView = findViewById(R.id.gamebox_account_freeze);
        mobileChangeView = findViewById(R.id.gamebox_mobile_change);

        // Replaces any earlier listener on the application singleton. The tick shows whole seconds
        // left by integer division, so 45999 ms shows "发送(45s)".
        GameBoxApplication.getInstance().setListener(new GameBoxApplication.TimerListener() {
            @Override
            public void onLockTimerTick(long millisUntList) {
                sendingCode = true;
                sendSmsButton.setEnabled(false);
                sendSmsButton.setText("发送" + "(" + millisUntList / 1000 + "s)");
                // 验证码发送状态的文字颜色,按钮明显看出来,状态是不可点击
                sendSmsButton.setTextColor(getResources().getColor(R.color.gamebox_text_color_60));

            }

            @Override
            public void onLockTimerFinish() {
                String phone = phoneInput.getText().toString().trim();
                // When the countdown ends the button comes back only if the number, spaces
                // removed, is valid.
                sendSmsButton.setEnabled(PhoneUtils.isValidPhone(phone.replace(" ", "")));
                sendSmsButton.setText(R.string.gamebox_send_sms);
                // 验证码发送状态的文字颜色,按钮明显看出来,验证码发送状态可点击,白色
                sendSmsButton.setTextColor(getResources().getColor(R.color.gamebox_color_white));

                sendingCode = false;
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the number invalidates a typed code and hides earlier errors and
                // progress.
                clearCode();
                errorMessage.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                errorTip.setVisibility(View.INVISIBLE);
                if (s != null) {
                    String retStr = PhoneUtils.formatPhone(s.toString());
                    // setText re-enters this watcher; the nested pass sees the formatted text and
                    // stops once formatPhone returns its input unchanged.
                    if (!retStr.equals(s.toString())) {
                        phoneInput.setText(retStr);
                        // Keeps the cursor after the inserted text, shifted by the length change.
                        // Example: typing one digit at 6 turns 7 chars into a formatted 8, so the
                        // cursor goes to 6+1+8-7=8; max guards against a negative index.
                        phoneInput.setSelection(Math.max(0, start + count + retStr.length() - s.length()));
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = phoneInput.getText().toString().trim();
                // Spaces added by the formatter are stripped before validation.
                sendSmsButton.setEnabled(!sendingCode && PhoneUtils.isValidPhone(phone.replace(" ", "")));
                // 验证码发送状态的文字颜色: 不在验证码发送期间可点击,白色; 否则不可点击
                if (!sendingCode && PhoneUtils.isValidPhone(phone.replace(" ", ""))) {
                    sendSmsButton.setTextColor(getResources().getColor(R.color.gamebox_color_white));
                } else {
                    sendSmsButton.setTextColor(getResources().getColor(R.color.gamebox_text_color_60));
                }

            }
        });

        codeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping always moves the cursor to the end, so digits are only appended.
                codeInput.setSelection(codeInput.getEditableText().toString().length());
            }
        });

        codeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) refreshCodeCells();
            }
        });

        codeInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming the long click stops the default long-press handling on the code
                // field.
                return true;
            }
        });

        codeInput.addTextChangedListener(new TextWatcher() {
            // True while the text is under six chars, false after an over-long input, left as is
            // at exactly six. Typing from 5 to 6 chars keeps it true and logs in; pasting 7 sets
            // it false, and the truncating setText re-enters at 6 with it still false, so no
            // automatic login.
            private boolean codeComplete = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                errorMessage.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.GONE);
                errorTip.setVisibility(View.INVISIBLE);

                if (s != null) {
                    String content = s.toString();
                    if (content.length() < 6) {
                        codeComplete = true;
                    } else if (content.length() != 6) {
                        codeComplete = false;
                        String newContent = content.substring(0, 6);
                        codeInput.setText(newContent);
                        // Example: "12345" with "678" pasted at 5 gives s of length 8 cut to 6, so
                        // the cursor goes to 5+3+6-8=6.
                        codeInput.setSelection(start + count + newContent.length() - s.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshCodeCells();
                String code = codeInput.getEditableText().toString().trim();
                String phone = phoneInput.getEditableText().toString().trim().replaceAll(" ", "");
                // The number must also be valid, so six digits alone never trigger login.
                if (codeComplete && code.length() == 6 && PhoneUtils.isValidPhone(phone)) {
                    login();
                }

            }
        });

        sendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestSms();
            }
        });

        noReceiveCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String phone = phoneInput.getText().toString().trim().replace(" ", "");
                // An empty number gets a prompt instead of the no-code check.
                if (null == phone || TextUtils.isEmpty(phone))
                    DialogHelper.showConfirmCancelable(MobileLoginActivity.this, "请输入完整的手机号码", "确定", null, null, true);
                else
                    new PhoneCheckTask(MobileLoginActivity.this, phone).execute();
            }
        });

        accountFreezeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ErrorReportTask(MobileLoginActivity.this, "mobile_frozen").execute();
            }
        });

        mobileChangeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ErrorReportTask(MobileLoginActivity.this, "mobile_change").execute();
            }
        });

        presenter = new LoginPresenter(this);

        // When a ready mobile login is already stored, the account manager opens at once with
        // request code 100.
        ShareRecord account = CacheStore.getInstance().getMobileLogin();
        if (null != account && account.isReady()) {
            openAccountManager();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Matches the request code used by openAccountManager.
            case 100:
                // Result 201 from the account manager: CacheStore reads every value afresh, so
                // there is nothing to reload here.
                if (201 == resultCode) {
                }
                break;
            default:
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener keeps later timer ticks from touching this destroyed activity's
        // views.
        GameBoxApplication.getInstance().setListener(null);
    }

    final void openAccountManager() {
        Intent i = new Intent(this, LauncherAfterActivity.class);
        i.putExtra("source", 1001);
        this.startActivityForResult(i, 100);
    }

    final void clearCode() {
        codeInput.setText("");
        refreshCodeCells();
        // refreshCodeCells makes cell 0 green when the code is empty; this greys it again so no
        // cell is highlighted.
        codeCells.get(0).setTextColor(getResources().getColor(R.color.gamebox_text_color_80));
    }

    /**
     * Typed digits are green, the next slot shows a green "-" as the cursor mark and the rest a
     * grey "-". Example "123": cells 0 to 2 show digits, cell 3 a green dash, cells 4 and 5 grey
     * dashes.
     */
    final void refreshCodeCells() {
        String fullCode = codeInput.getEditableText().toString().trim();
        int l = fullCode.length();
        for (int i = 0; i < 6; ++i) {
            if (i < l) {
                codeCells.get(i).setText(String.valueOf(fullCode.charAt(i)));
                codeCells.get(i).setTextColor(getResources().getColor(R.color.gamebox_color_green));
            } else if (i == l) {
                codeCells.get(i).setText("-");
                codeCells.get(i).setTextColor(getResources().getColor(R.color.gamebox_color_green));
            } else {
                codeCells.get(i).setText("-");
                codeCells.get(i).setTextColor(getResources().getColor(R.color.gamebox_text_color_80));
            }
        }
    }

    final void clearPhone() {
        phoneInput.setText("");
        phoneInput.requestFocus();
        clearCode();
    }

    /**
     * The button is disabled and sendingCode set before the request, and the timer starts whatever
     * the request's outcome.
     */
    final void requestSms() {
        sendSmsButton.setEnabled(false);
        GameBoxApplication.getInstance().startLockTimer();
        sendingCode = true;
        new SendSmsTask(this).execute();
    }

    final void login() {
        new LoginTask(this).execute();
    }

    /**
     * Two specific messages, matched against string resources, get a dialog whose action button
     * (which == 1) opens the frozen or locked report; any other message is shown inline with a
     * scale-in animation.
     */
    private void showError(String error) {
        if (error.equals(getResources().getString(R.string.gamebox_login_mobile_common_err_602))) {
            DialogHelper.showConfirmCancelable(MobileLoginActivity.this, error, "去解冻", "取消", new DialogHelper.Callback() {
                @Override
                public void onResult(AlertDialog dialog, int which, String text) {
                    if (which == 1) {
                        new ErrorReportTask(MobileLoginActivity.this, "mobile_frozen").execute();
                    }
                }
            }, true);
        } else if (error.equals(getResources().getString(R.string.gamebox_login_mobile_common_err_422))) {
            DialogHelper.showConfirmCancelable(MobileLoginActivity.this, error, "去解锁", "取消", new DialogHelper.Callback() {
                @Override
                public void onResult(AlertDialog dialog, int which, String text) {
                    if (which == 1) {
                        new ErrorReportTask(MobileLoginActivity.this, "mobile_lock").execute();
                    }
                }
            }, true);
        } else {
            errorMessage.setText(error);
            errorMessage.setVisibility(View.VISIBLE);
            // Grows from nothing to full size around the view's centre.
            ScaleAnimation anim = new ScaleAnimation(
                    0.0F, 1.0F,
                    0.0F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F,
                    Animation.RELATIVE_TO_SELF, 0.5F);
            anim.setDuration(300);
            // One wobble cycle with amplitude 0.05.
            anim.setInterpolator(new AnimationInterpolator(1, 0.05F));
            errorMessage.startAnimation(anim);
        }

    }

    /**
     * Version name falls back to "unknown" if the package lookup fails. Reads deviceInfo, so it
     * must run after ErrorReportTask has set it.
     */
    private String buildErrorUrl(String errorType) {
        PackageManager pckMan = this.getPackageManager();
        String packageName = this.getPackageName();
        String versionName = "unknown";
        try {
            PackageInfo packageInfo = pckMan.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String url = "https://api.app.example/api" + "/session/resolve_error";
        url = url + "?cp=a&cv=" + versionName + "&ci=" + ClientInfo.getClientId(this);
        url = url + "&device_id=" + deviceInfo.deviceId;
        url = url + "&error_type=" + errorType;
        return url;
    }

    /**
     * Sends the SMS code to the number typed. The request is signed with the stored device key.
     * Result 411 asks the user to send an SMS with the given code to the given number instead.
     */
    static class SendSmsTask extends AsyncTask<Void, Void, Object> {
        private final MobileLoginActivity activity;
        private final String phone;

        SendSmsTask(MobileLoginActivity activity) {
            this.activity = activity;
            // Number captured on the UI thread at construction so the background step never reads
            // the view.
            this.phone = activity.phoneInput.getText().toString().trim().replace(" ", "");
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                PayloadRecord config = new ConfigLoader(activity).loadConfig();
                // The exception is returned as a value so onPostExecute can branch on its type.
                return new ApiClient(activity).sendSmsCode(config.label, config.payload, phone);
            } catch (ApiClient.ApiException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Skips all UI work if the activity is going away.
            if (activity.isFinishing()) {
                return;
            }
            if (result instanceof ApiClient.ApiException) {
                activity.showError(((ApiClient.ApiException) result).getMessageText());
                return;
            }
            ApiClient.SendSmsResult smsResult = (ApiClient.SendSmsResult) result;
            if (smsResult.success) {
                ToastUtils.showMessage(activity.getString(R.string.gamebox_sms_sent));
                activity.codeInput.requestFocus();
            } else {
                DialogHelper.showConfirm(activity,
                        activity.getString(R.string.gamebox_sms_upstream, smsResult.code, smsResult.number),
                        "确定", null, null);
            }
        }
    }

    /**
     * Logs in with the phone number and the six-digit code, exchanges the ticket for the phone
     * session, stores it and opens the list of linked accounts.
     */
    static class LoginTask extends AsyncTask<Void, Void, Object> {
        private final MobileLoginActivity activity;
        private final String phone;
        private final String code;

        LoginTask(MobileLoginActivity activity) {
            this.activity = activity;
            this.phone = activity.phoneInput.getText().toString().trim().replace(" ", "");
            this.code = activity.codeInput.getText().toString().trim();
        }

        @Override
        protected void onPreExecute() {
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                PayloadRecord config = new ConfigLoader(activity).loadConfig();
                ApiClient client = new ApiClient(activity);
                // Chain: the SMS login yields ssn and token, which are exchanged with config.tag
                // for a session, then saved; an ApiException at any step ends the chain.
                ApiClient.SmsLoginResult login = client.smsLogin(config.label, config.payload, phone, code);
                ApiClient.Session session = client.exchangeToken(config.tag, login.ssn, login.token);
                return activity.presenter.saveMobileLogin(phone, login, session);
            } catch (ApiClient.ApiException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Progress is hidden before the finishing check.
            activity.progressBar.setVisibility(View.GONE);
            if (activity.isFinishing()) {
                return;
            }
            if (result instanceof ApiClient.ApiException) {
                activity.showError(((ApiClient.ApiException) result).getMessageText());
            } else {
                activity.presenter.openAccounts();
            }
        }
    }

    /**
     * "No code received": reports the number and shows the server's answer about it.
     */
    static class PhoneCheckTask extends AsyncTask<Void, Void, Object> {
        private final MobileLoginActivity activity;
        private final String phone;

        PhoneCheckTask(MobileLoginActivity activity, String phone) {
            this.activity = activity;
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                PayloadRecord config = new ConfigLoader(activity).loadConfig();
                return new ApiClient(activity).reportError(config.tag, "mobile_no_sms", phone);
            } catch (ApiClient.ApiException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            activity.progressBar.setVisibility(View.GONE);
            if (activity.isFinishing()) {
                return;
            }
            // On success the result is the server's message string.
            String msg = result instanceof ApiClient.ApiException
                    ? ((ApiClient.ApiException) result).getMessageText() : (String) result;
            DialogHelper.showConfirm(activity, msg, "确定", null, null);
        }
    }

    /**
     * Reports a frozen, changed or locked number, then opens the page that resolves it.
     */
    static class ErrorReportTask extends AsyncTask<Void, Void, Object> {
        private final MobileLoginActivity activity;
        private final String errorType;

        ErrorReportTask(MobileLoginActivity activity, String errorType) {
            this.activity = activity;
            this.errorType = errorType;
        }

        @Override
        protected void onPreExecute() {
            activity.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Void... params) {
            try {
                PayloadRecord config = new ConfigLoader(activity).loadConfig();
                // deviceInfo is stored before the request so buildErrorUrl can read deviceId in
                // onPostExecute; it is config.tag, the same value passed to reportError.
                ApiClient.DeviceRegistration device = new ApiClient.DeviceRegistration();
                device.deviceId = config.tag;
                activity.deviceInfo = device;
                return new ApiClient(activity).reportError(config.tag, errorType, null);
            } catch (ApiClient.ApiException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            activity.progressBar.setVisibility(View.GONE);
            if (activity.isFinishing()) {
                return;
            }
            if (result instanceof ApiClient.ApiException) {
                DialogHelper.showConfirm(activity, ((ApiClient.ApiException) result).getMessageText(), "确定", null, null);
                return;
            }
            // Non-empty server text is toasted; the resolution page opens on any success.
            if (!TextUtils.isEmpty((String) result)) {
                ToastUtils.showMessage((String) result);
            }
            Intent intent = new Intent(activity, WebLinksActivity.class);
            intent.putExtra("url", activity.buildErrorUrl(errorType));
            intent.putExtra("title", activity.getString(R.string.gamebox_resolve_error_title));
            activity.startActivity(intent);
        }
    }

    /**
     * Grows to full size with a small wobble: cycles sine waves of the given amplitude ride on a
     * linear rise, and the value is exactly 0 at the start and 1 at the end.
     */
    static class AnimationInterpolator implements Interpolator {
        private final int cycles;
        private final float amplitude;

        AnimationInterpolator(int cycles, float amplitude) {
            this.cycles = cycles;
            this.amplitude = amplitude;
        }

        @Override
        public float getInterpolation(float input) {
            // Example with cycles 1 and amplitude 0.05: input 0.25 gives 0.30, input 0.75 gives
            // 0.70.
            return input + amplitude * (float) Math.sin(2 * Math.PI * cycles * input);
        }
    }
}
