/*
 * Rounds the corners of a bitmap for the image loader. The constructor turns the given value into
 * a pixel radius once. transform hands each bitmap to cropRounded, which paints it through a
 * shader into a same-sized bitmap, taken from the pool when one is available. getId folds the
 * rounded radius into the cache key.
 */
package com.netease.gamebox.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedTransformation extends BitmapTransformation {
    private float radius = 0f;

    /**
     * The value is used directly as the corner radius after scaling by the system display density:
     * 8 at density 2.0 gives 16 pixels.
     */
    public RoundedTransformation(Context context, int diameterDp) {
        super(context);
        // Uses the system display metrics rather than the context passed in.
        radius = diameterDp * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        Bitmap result = cropRounded(pool, bitmap);
        return result;
    }

    /**
     * The output keeps the input's size; outWidth and outHeight are not used. Null input gives
     * null.
     */
    private Bitmap cropRounded(BitmapPool pool, Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap == null) {
            result = null;
        } else {
            result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);
            RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Only pixels inside the rounded rect are drawn; with radius 0 this fills the whole
            // rect with square corners.
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        return result;
    }

    @Override
    public String getId() {
        // The radius is rounded for the key, so radii 16.2 and 15.8 both give the suffix 16.
        return getClass().getName() + Math.round(radius);
    }
}
