/*
 * A modal loading dialog built from the progress-dialog layout and style. Its single text view can
 * be changed through a chaining setter.
 */
package com.netease.gamebox.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.netease.gamebox.R;

public class LoadingDialog extends Dialog {
    TextView messageView;

    public LoadingDialog(Context context) {
        super(context, R.style.ProgressDialogStyle);
        this.setContentView(R.layout.gamebox_progress_dialog);
        setCancelable(false); // 设置是否可以按退出键取消
        messageView = (TextView) findViewById(R.id.gamebox_progressbar_text);
    }

    public LoadingDialog setMessage(String text) {
        messageView.setText(text);
        return this;
    }

    /**
     * Same as setMessage, and also returns this for chaining.
     */
    public LoadingDialog setLoadingText(String text) {
        return setMessage(text);
    }
}
