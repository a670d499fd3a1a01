/*
 * Shows short text toasts through one shared Toast built from a custom layout. Every entry point
 * ends in showMessageFull, which inflates the layout only the first time and afterwards reuses it,
 * switching between a single-line text view and an image with a multi-line text view.
 */
package com.netease.gamebox;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.gamebox.util.ViewUtils;

public class ToastUtils {
    private static Toast toast;

    /**
     * Resource ids of 0 or below are ignored.
     */
    public static void showMessageById(int id) {
        if (id > 0) {
            showMessage(GameBoxApplication.getInstance().getResources().getString(id));
        }
    }

    public static void showMessage(String message) {
        showMessageStyled(message, false);
    }

    public static void showMessageStyled(String message, boolean isLarge) {
        // Default placement is bottom, centred horizontally, 64 dp above the edge, converted to
        // pixels.
        showMessageFull(message, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, ViewUtils.dpToPx(GameBoxApplication.getInstance(), 64.0F), isLarge);
    }

    public static void showMessageWithGravity(String message, int gravity) {
        showMessageAt(message, gravity, 0, 0);
    }

    public static void showMessageAt(String message, int gravity, int xOffset, int yOffset) {
        showMessageFull(message, gravity, xOffset, yOffset, false);
    }

    public static void showMessageFull(String message, int gravity, int xOffset, int yOffset, boolean isLarge) {
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(message)) {
            // The toast and its layout are created on the first call and reused, so a new message
            // replaces the text in the same toast.
            if (toast == null) {
                View layout = LayoutInflater.from(GameBoxApplication.getInstance()).inflate(R.layout.gamebox_toast_layout, null);
                toast = new Toast(GameBoxApplication.getInstance());
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_SHORT);
            }

            ImageView img = (ImageView) toast.getView().findViewById(R.id.img);
            TextView txt = (TextView) toast.getView().findViewById(R.id.txt_single);
            TextView txt2 = (TextView) toast.getView().findViewById(R.id.txt_multiple);

            // Large mode shows the image and the multi-line text; normal mode shows only the
            // single-line text.
            if (isLarge) {
                img.setVisibility(View.VISIBLE);
                txt.setVisibility(View.GONE);
                txt2.setVisibility(View.VISIBLE);
                txt2.setText(message);
            } else {
                img.setVisibility(View.GONE);
                txt.setVisibility(View.VISIBLE);
                txt2.setVisibility(View.GONE);
                txt.setText(message);
            }

            toast.setGravity(gravity, xOffset, yOffset);
            toast.show();
        }
    }
}
