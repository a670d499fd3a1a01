/*
 * Draws a round avatar for a danmaku. A bitmap is scaled to a square and painted through a
 * BitmapShader inside a circle. The constructor first installs the default avatar resource as the
 * shader. It then loads the avatar from its URL through ImageLoaderHelper and, if a usable bitmap
 * comes back, swaps the shader to it. The size reported to callers always comes from the scaled
 * default bitmap.
 */
package com.netease.gamebox.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.netease.gamebox.GameBoxApplication;
import com.netease.gamebox.R;
import com.netease.gamebox.image.ImageLoaderHelper;
import com.netease.gamebox.util.ViewUtils;

public class CircleAvatarDrawable extends Drawable {
    private Paint paint;
    private Bitmap bitmap;
    private float radius;
    private String avatarUrl;

    /**
     * The requested decode size is 20 dp in pixels, taken from the application context once for
     * all instances.
     */
    private static final int AVATAR_SIZE = ViewUtils.dpToPx(GameBoxApplication.getInstance(), 20.0F);

    public CircleAvatarDrawable(Context context, String avatarUrl, float radius) {
        this.radius = radius;

        paint = new Paint();
        paint.setAntiAlias(true);

        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.gamebox_avatar_default);
            // Only the default bitmap is kept in the field, so the intrinsic width and height
            // follow it even after the URL avatar replaces the shader.
            bitmap = circleCrop(bitmap);

            this.avatarUrl = avatarUrl;

            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

            // The load happens inside the constructor. BarrageManager builds this drawable on its
            // executor threads.
            Bitmap avatar = ImageLoaderHelper.loadBitmap(context, this.avatarUrl, AVATAR_SIZE, AVATAR_SIZE);

            // A null or recycled result leaves the default avatar in place.
            if (avatar != null && !avatar.isRecycled()) {
                avatar = circleCrop(avatar);
                paint.setShader(new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

                invalidateSelf();
            }

        } catch (OutOfMemoryError e) {
        }
    }

    /**
     * Only scales the bitmap to a square whose side is the truncated radius times two, for example
     * 20 × 20 for a radius of 10.7. The round shape comes from draw.
     */
    private Bitmap circleCrop(Bitmap bitmap) {
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        int newWidth = (int) radius * 2;
        int newHeight = (int) radius * 2;

        float scaleWidth = (float) newWidth / orgWidth;
        float scaleHeight = (float) newHeight / orgHeight;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, true);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas != null) {
            // The circle uses the intrinsic size, not the bounds. The shader is not translated, so
            // the bitmap's origin lines up with the circle's top-left corner.
            canvas.drawCircle(getIntrinsicWidth() / 2, getIntrinsicHeight() / 2, getIntrinsicWidth() / 2, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap == null ? super.getIntrinsicWidth() : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? super.getIntrinsicHeight() : bitmap.getHeight();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

}
