/*
 * Makes the first occurrence of a substring inside a TextView clickable. setClickableSpan attaches
 * a span whose onClick forwards to a listener. It also ensures the view uses LinkMovementMethod,
 * without which touches on the span never reach onClick.
 */
package com.netease.gamebox.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickableLinkSpan extends ClickableSpan {
    private OnSpanClickListener callback;

    public static interface OnSpanClickListener {
        void onSpanClicked();
    }

    public ClickableLinkSpan(OnSpanClickListener listener) {
        super();
        this.callback = listener;
    }

    @Override
    public void onClick(View widget) {
        // A null listener is allowed, and the click is then ignored.
        if (callback != null) {
            callback.onSpanClicked();
        }
    }

    /**
     * Only the first match is marked. If spanText does not occur, the method returns before
     * touching the view or its movement method.
     */
    public static void setClickableSpan(TextView textView, String spanText,
                                        OnSpanClickListener listener) {

        CharSequence text = textView.getText();
        String string = text.toString();
        ClickableLinkSpan span = new ClickableLinkSpan(listener);
        int start = string.indexOf(spanText);
        int end = start + spanText.length();
        if (start == -1)
            return;
        // Spannable text gets the span in place. Any other text is copied into a SpannableString,
        // which must be set back on the view for the span to take effect.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(s);
        }

        MovementMethod m = textView.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
