/*
 * View and drawable helpers. A state-list drawable applies a colour filter per state, so one
 * bitmap can show a darkened pressed look. The class also converts drawables to bitmaps, decodes
 * small thumbnails, converts units, debounces clicks and handles fullscreen and keyboard queries.
 */
package com.netease.gamebox.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;

public class ViewUtils {
    /**
     * Keeps a colour filter for each added state, keyed by the state's index, and switches filters
     * whenever the selected state index changes. lastState holds the last index whose drawable was
     * actually selected, or -1 when none is.
     */
    public static class ColorFilterStateDrawable extends StateListDrawable {
        private int lastState = -1;
        private int stateCount = 0;
        private SparseArray<ColorFilter> colorFilters = new SparseArray<ColorFilter>();

        /**
         * States can be added only through addStateWithFilter, so state indices stay aligned with
         * filter keys.
         */
        @Override
        public void addState(int[] stateSet, Drawable drawable) {
            // empty, defined for protection
        }

        /**
         * The key is the index the parent assigns to this state: 0 for the first call, 1 for the
         * second.
         */
        public void addStateWithFilter(int[] stateSet, Drawable drawable,
                                       ColorFilter colorFilter) {
            int filterKey = stateCount;
            super.addState(stateSet, drawable);
            stateCount++;
            addState(stateSet, drawable);
            colorFilters.put(filterKey, colorFilter);
        }

        /**
         * The filter is set before selection so the newly chosen drawable is drawn with it. If the
         * selection did not change, the filter of the still-shown state is restored. If nothing is
         * shown, the filter is cleared.
         */
        @Override
        public boolean selectDrawable(int index) {
            if (lastState != index) {
                // refresh filter
                setColorFilter(getFilterForState(index));
            }
            boolean drawbleChanged = super.selectDrawable(index);
            boolean hasAnyStateDrawble = getCurrent() != null;
            if (hasAnyStateDrawble) {
                if (drawbleChanged) {
                    // drawble changed, reset last state
                    lastState = index;
                }

                if (!drawbleChanged) {
                    // drawble not changed, set color filter for last state.
                    setColorFilter(getFilterForState(lastState));
                }

            } else if(getCurrent()==null) {
                // reset
                lastState = -1;
                setColorFilter(null);
            }

            return drawbleChanged;
        }

        /**
         * Returns null for an index with no stored filter, including -1.
         */
        private ColorFilter getFilterForState(int states) {
            ColorFilter filter = null;
            if (colorFilters != null) {
                filter = colorFilters.get(states);
            }
            return filter;
        }
    }

    public static ColorFilterStateDrawable createStateDrawable(Bitmap bitmap) {
        // create colored drawable
        ColorFilterStateDrawable stDrawable = new ColorFilterStateDrawable();
        BitmapDrawable dChecked, dClicked;

        dChecked = new BitmapDrawable(bitmap);
        dClicked = new BitmapDrawable(bitmap);

        // The order matters because a state list picks the first matching entry. The
        // pressed+enabled state must come before the empty state set, which matches every state.
        // Pressed pixels are multiplied by the mask colour, darkening them.
        stDrawable.addStateWithFilter(
                new int[]{android.R.attr.state_pressed,
                        android.R.attr.state_enabled}, dClicked,
                new PorterDuffColorFilter(
                        GameBoxApplication.getInstance().getResources().getColor(
                                R.color.gamebox_color_click_image_mask),
                        PorterDuff.Mode.MULTIPLY));

        // DST mode keeps the destination pixels, so the default state is drawn unchanged.
        stDrawable.addStateWithFilter(new int[0], dChecked,
                new PorterDuffColorFilter(
                        GameBoxApplication.getInstance().getResources().getColor(
                                R.color.gamebox_color_click_image_no_mask),
                        PorterDuff.Mode.DST));
        // A 1 ms enter fade makes the state switch effectively immediate.
        stDrawable.setEnterFadeDuration(1);
        return stDrawable;
    }

    public static StateListDrawable wrapInStateDrawable(Drawable drawable) {
        return createStateDrawable(drawableToBitmap(drawable));
    }

    /**
     * Renders the drawable at its intrinsic size. Drawables without an intrinsic size report -1,
     * and createBitmap then throws.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Opaque drawables use RGB_565, which uses half the memory of ARGB_8888. Anything with
        // transparency keeps ARGB_8888 so alpha is preserved.
        Bitmap.Config config = drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap bitmap = Bitmap.createBitmap(w, h, config);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The first decode reads only the image bounds. The second decodes the image downsampled so
     * its longer side is close to 80 pixels, in RGB_565.
     */
    public static Bitmap decodeSampledBitmap(String imageUrl) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageUrl, options);

        options.inJustDecodeBounds = false;

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;
        float desiredSize = 80;

        int inSampleSize = 1;
        // A 400x300 image gives 400/80 = 5, so the decode is about 80x60. A 100x500 image gives 6,
        // because the cast truncates 6.25.
        if (originalWidth >= originalHeight && originalWidth > desiredSize) {
            inSampleSize = (int) (options.outWidth / desiredSize);
        } else if (originalWidth <= originalHeight && originalHeight > desiredSize) {
            inSampleSize = (int) (options.outHeight / desiredSize);
        }

        // If the bounds decode failed, both sizes are -1 and the sample size stays 1. The final
        // decode then returns null for the same path.
        if (inSampleSize <= 0) {
            inSampleSize = 1;
        }
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        return BitmapFactory.decodeFile(imageUrl, options);
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, so 10.2 dp at density 3.0 gives 30.6 + 0.5,
     * truncated to 31.
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Truncates toward zero before returning as a float, so 100 px at density 3.0 gives 33.0, not
     * 33.33.
     */
    public static float pxToDp(Context context, float px) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale);
    }

    public static float spToPx(Context context, float sp) {

        // Uses scaledDensity, so the result follows the user's font size setting as well as screen
        // density.
        return context.getResources().getDisplayMetrics().scaledDensity * sp;
    }

    /**
     * Forwards a click to onSafeClick only if at least 1000 ms have passed since the last
     * forwarded click on this listener instance. Clicks inside that window are dropped, not
     * queued.
     */
    public static abstract class DebouncedClickListener implements View.OnClickListener {

        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) >= 1000) {
                lastClickTime = SystemClock.elapsedRealtime();
                onSafeClick(v);
            }
        }

        protected abstract void onSafeClick(View v);
    }

    public static final void hideSoftInput(Activity activity, IBinder token) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token, 0);
    }

    /**
     * Tests the FLAG_FULLSCREEN bit of the activity window's current attributes.
     */
    public static boolean isFullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    /**
     * Unlike hideSoftInput, this needs no token, because it uses the decor view's window token. It
     * also does nothing if the input method service is unavailable.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }
}
