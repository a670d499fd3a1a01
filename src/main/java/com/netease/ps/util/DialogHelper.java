/*
 * Builds and shows alert dialogs that have an optional theme, a message and up to two buttons.
 * showMessage and showMessageWithButtons fill in defaults and pass everything to
 * showMessageWithCancel. showMessageWithCancel assembles the AlertDialog and hands it to
 * showDialog. showDialog shows the window while it cannot take focus and, when the context is an
 * Activity, gives the dialog the activity's system UI visibility flags before focus is allowed
 * again.
 */
package com.netease.ps.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

public class DialogHelper {
    private Context context;
    private Integer themeResId;

    /**
     * A null themeResId makes dialogs use the context's own theme. The context both builds dialogs
     * and, if it is an Activity, supplies the system UI flags to copy.
     */
    public DialogHelper(Context context, Integer themeResId) {
        this.context = context;
        this.themeResId = themeResId;
    }

    public void showMessage(CharSequence message, CharSequence positiveText) {
        // Gives a single positive button that only cancels, and leaves the dialog cancellable with
        // back.
        showMessageWithButtons(message, positiveText, null, null, null, true);
    }

    public void showMessageWithButtons(CharSequence message, CharSequence positiveText,
            DialogInterface.OnClickListener positiveListener, CharSequence negativeText,
            DialogInterface.OnClickListener negativeListener, boolean backCancel) {
        showMessageWithCancel(message, positiveText, positiveListener, negativeText, negativeListener, backCancel,
                null);
    }

    /**
     * A null text leaves out that button. A non-null text with a null listener gives a button that
     * cancels the dialog, which also fires cancelListener when one is given.
     */
    public void showMessageWithCancel(CharSequence message, final CharSequence positiveText,
            final DialogInterface.OnClickListener positiveListener, final CharSequence negativeText,
            final DialogInterface.OnClickListener negativeListener, boolean backCancel,
            final DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder;
        if (themeResId != null) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(context, themeResId);
            dialogBuilder = new AlertDialog.Builder(wrapper);
        } else {
            dialogBuilder = new AlertDialog.Builder(context);
        }
        // With backCancel false, the back key no longer cancels the dialog.
        dialogBuilder.setMessage(message).setCancelable(backCancel);
        if (positiveText != null) {
            if (positiveListener == null) {
                dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Calling cancel rather than dismiss means the OnCancelListener registered
                        // below also runs for this button.
                        dialog.cancel();
                    }
                });
            } else {
                dialogBuilder.setPositiveButton(positiveText, positiveListener);
            }
        }
        if (negativeText != null) {
            if (negativeListener == null) {
                dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same default as the positive button: cancel, so a cancelListener still
                        // hears about it.
                        dialog.cancel();
                    }
                });
            } else {
                dialogBuilder.setNegativeButton(negativeText, negativeListener);
            }
        }
        // The builder's cancel listener is set only when one is supplied.
        if (cancelListener != null) {
            dialogBuilder.setOnCancelListener(cancelListener);
        }
        showDialog(dialogBuilder.create());
    }

    public void showDialog(Dialog dialog) {
        // 以不可获得焦点的方式显示对话框，复制activity的系统UI可见性后再恢复焦点
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Only an Activity has a window whose flags can be copied; other contexts skip the copy.
        if (context instanceof Activity) {
            copySystemUiVisibility((Activity) context, dialog);
        }
        // Clearing the flag after show lets the dialog take input again once its flags match the
        // activity.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    @TargetApi(19)
    private void copySystemUiVisibility(Activity activity, Dialog dialog) {
        // Below API 19 nothing is copied and the dialog keeps its own visibility flags.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        dialog.getWindow().getDecorView().setSystemUiVisibility(decor.getSystemUiVisibility());
    }
}
