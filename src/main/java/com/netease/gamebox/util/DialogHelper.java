/*
 * Builds the app's dialogs from one custom layout. A DialogBuilder collects the title, message,
 * button texts, an optional edit box and a Callback. showFromBuilder inflates the layout, hides
 * whatever was left empty, wires both buttons to one listener and shows the dialog. The show*
 * methods fill a builder and call showFromBuilder, except showItems, which uses a plain platform
 * list dialog. showPrivacyDialog stores agreement in its own preference file, so the prompt
 * appears only until the user agrees.
 */
package com.netease.gamebox.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.gamebox.R;

/**
 * 统一样式的对话框。回调中 which 为 1 表示确定按钮，0 表示取消按钮；input 是输入框的文字。
 */
public class DialogHelper {

    /**
     * Passed to Callback.onResult as which; these differ from the platform DialogInterface button
     * constants.
     */
    private static final int BUTTON_NEGATIVE = 0;
    private static final int BUTTON_POSITIVE = 1;

    public static abstract class Callback {
        /**
         * Private, but showFromBuilder reads it directly since both live in DialogHelper; null
         * leaves the edit box empty.
         */
        private String inputText;

        public Callback() {
        }

        /**
         * inputText is shown in the edit box when the dialog has one.
         */
        public Callback(String inputText) {
            this.inputText = inputText;
        }

        public abstract void onResult(AlertDialog dialog, int which, String input);
    }

    public static class DialogBuilder {
        /**
         * These fields are read by showFromBuilder directly. The defaults give no edit box,
         * dismissal on click and a cancelable dialog.
         */
        private Context context;
        private String title;
        private CharSequence message;
        private String positiveText;
        private String negativeText;
        private boolean showEdit = false;
        private boolean dismissOnClick = true;
        private boolean cancelable = true;
        private Callback callback;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public DialogBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public DialogBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public DialogBuilder setShowEdit(boolean showEdit) {
            this.showEdit = showEdit;
            return this;
        }

        /**
         * With false the buttons leave the dialog open and the callback dismisses it.
         */
        public DialogBuilder setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static AlertDialog showFromBuilder(final DialogBuilder builder) {
        // Inflated with a null parent because AlertDialog.setView attaches the view later.
        View view = LayoutInflater.from(builder.context).inflate(R.layout.gamebox_dialog, null);
        TextView titleView = (TextView) view.findViewById(R.id.gamebox_dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.gamebox_dialog_message);
        final EditText editView = (EditText) view.findViewById(R.id.gamebox_dialog_edit);
        TextView negativeView = (TextView) view.findViewById(R.id.gamebox_dialog_negative);
        TextView positiveView = (TextView) view.findViewById(R.id.gamebox_dialog_positive);

        if (TextUtils.isEmpty(builder.title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(builder.title);
        }
        if (TextUtils.isEmpty(builder.message)) {
            messageView.setVisibility(View.GONE);
        } else {
            messageView.setText(builder.message);
            // Clickable spans in the message need a movement method to receive taps.
            if (builder.message instanceof Spanned) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        if (builder.showEdit) {
            if (builder.callback != null && builder.callback.inputText != null) {
                editView.setText(builder.callback.inputText);
                // Puts the cursor after the prefilled text.
                editView.setSelection(editView.getText().length());
            }
        } else {
            editView.setVisibility(View.GONE);
        }
        // If either button is missing the divider is hidden, so a one-button dialog shows no stray
        // line. With both texts empty the dialog has no buttons and closes only by cancelling,
        // when cancelable.
        if (TextUtils.isEmpty(builder.negativeText)) {
            negativeView.setVisibility(View.GONE);
            view.findViewById(R.id.gamebox_dialog_button_divider).setVisibility(View.GONE);
        } else {
            negativeView.setText(builder.negativeText);
        }
        if (TextUtils.isEmpty(builder.positiveText)) {
            positiveView.setVisibility(View.GONE);
            view.findViewById(R.id.gamebox_dialog_button_divider).setVisibility(View.GONE);
        } else {
            positiveView.setText(builder.positiveText);
        }

        final AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setView(view)
                .setCancelable(builder.cancelable)
                .create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two button views get this listener; the positive one yields 1 and the
                // other 0.
                int which = v.getId() == R.id.gamebox_dialog_positive ? BUTTON_POSITIVE : BUTTON_NEGATIVE;
                // The dialog is already closing by the time onResult runs. With dismissOnClick
                // false it stays up, so a callback can reject the input and keep the dialog open.
                if (builder.dismissOnClick) {
                    dialog.dismiss();
                }
                if (builder.callback != null) {
                    // input is null whenever there is no edit box, even if the Callback was built
                    // with inputText.
                    String input = builder.showEdit ? editView.getText().toString() : null;
                    builder.callback.onResult(dialog, which, input);
                }
            }
        };
        negativeView.setOnClickListener(listener);
        positiveView.setOnClickListener(listener);
        dialog.show();
        return dialog;
    }

    /**
     * neg 为 null 时只有一个按钮。
     */
    public static AlertDialog showConfirm(Context context, String message, String positive, String negative,
                                          Callback callback) {
        // For example, showConfirm(ctx, msg, "OK", null, cb) hides the negative button and the
        // divider, and gives a cancelable dialog with no title.
        return showConfirmCancelable(context, message, positive, negative, callback, true);
    }

    public static AlertDialog showConfirmCancelable(Context context, String message, String positive,
                                                    String negative, Callback callback, boolean cancelable) {
        // A null title hides the title view, so confirms show only the message.
        return showTitledDialog(context, null, message, positive, negative, callback, cancelable);
    }

    public static AlertDialog showTitledDialog(Context context, String title, String message, String positive,
                                               String negative, Callback callback, boolean cancelable) {
        return showFromBuilder(new DialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveText(positive)
                .setNegativeText(negative)
                .setCallback(callback)
                .setCancelable(cancelable));
    }

    /**
     * The message may carry clickable spans.
     */
    public static AlertDialog showSingleButtonDialog(Context context, CharSequence message, String positive,
                                                     boolean cancelable) {
        DialogBuilder builder = new DialogBuilder(context)
                .setPositiveText(positive)
                .setCancelable(cancelable);
        // Assigned directly because setMessage accepts only a String. The field holds any
        // CharSequence, so spans survive to the movement-method check in showFromBuilder.
        builder.message = message;
        return showFromBuilder(builder);
    }

    public static AlertDialog showItems(Activity activity, String[] items, DialogInterface.OnClickListener listener) {
        // Unlike the other helpers, this uses the platform list dialog without the custom layout,
        // and the listener receives the tapped item's index.
        return new AlertDialog.Builder(activity)
                .setItems(items, listener)
                .show();
    }

    /**
     * 首次进入时请用户同意隐私政策，同意后不再显示；不同意则关闭界面。
     */
    public static void showPrivacyDialog(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("gamebox_privacy", Context.MODE_PRIVATE);
        // Once the user has agreed, later calls return without building anything.
        if (prefs.getBoolean("agreed", false)) {
            return;
        }
        // Not cancelable, so back or an outside tap cannot close it without an answer.
        showFromBuilder(new DialogBuilder(activity)
                .setTitle(activity.getString(R.string.gamebox_privacy_title))
                .setMessage(activity.getString(R.string.gamebox_privacy_message))
                .setPositiveText(activity.getString(R.string.gamebox_privacy_agree))
                .setNegativeText(activity.getString(R.string.gamebox_privacy_disagree))
                .setCancelable(false)
                .setCallback(new Callback() {
                    @Override
                    public void onResult(AlertDialog dialog, int which, String input) {
                        if (which == BUTTON_POSITIVE) {
                            // commit writes synchronously, so the flag is stored before onResult
                            // returns.
                            prefs.edit().putBoolean("agreed", true).commit();
                        } else {
                            // Declining closes only the calling activity and saves nothing, so the
                            // dialog appears again next time.
                            activity.finish();
                        }
                    }
                }));
    }
}
