/*
 * Glide transformation that cuts the largest centred square out of a bitmap and paints it as a
 * circle onto a bitmap of that size. The requested output width and height are not used.
 */
package com.netease.gamebox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CircleTransformation extends BitmapTransformation {
    public CircleTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap bitmap, int outWidth, int outHeight) {
        return cropCircle(pool, bitmap);
    }

    private static Bitmap cropCircle(BitmapPool pool, Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap == null) {
            result = null;
        } else {
            // For a 200x100 source, size is 100, x is 50 and y is 0, which keeps the middle
            // 100x100 square.
            int size = (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()));
            int x = (bitmap.getWidth() - size) / 2;
            int y = (bitmap.getHeight() - size) / 2;

            Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
            // Reuses a pooled bitmap when one of this size and config is free; otherwise a new one
            // is allocated.
            result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            BitmapShader shader = new BitmapShader(squaredBitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            // A circle of radius size/2 centred in the square touches all four edges: for size 100
            // the radius is 50 and the centre is (50,50).
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

        }
        return result;
    }

    /**
     * Glide uses this id in its cache key, so every CircleTransformation instance shares the same
     * cached results.
     */
    @Override
    public String getId() {
        return getClass().getName();
    }
}
