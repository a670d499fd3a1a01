/*
 * Static wrappers over Glide that load a URL or a file into an ImageView. They can add placeholder
 * and error drawables, rounded corners or a circular crop, and two methods return a raw Bitmap
 * instead. Each call starts its own Glide request tied to the given context.
 */
package com.netease.gamebox.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class ImageLoaderHelper {

    public static void load(Context context, ImageView iv, String url) {
        Glide.with(context).load(url).into(iv);
    }

    public static void loadWithPlaceholder(Context context, ImageView iv, String url, int placeholder, int error) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).into(iv);
    }

    public static void loadRounded(Context context, ImageView iv, String url, int round) {
        // Transformations run in array order. CenterCrop first fills the view's size, then
        // RoundedTransformation gets the cropped bitmap with the given round value.
        Glide.with(context).load(url).bitmapTransform(new Transformation[]{new CenterCrop(context), new RoundedTransformation(context, round)}).into(iv);
    }

    public static void loadRoundedWithPlaceholder(Context context, ImageView iv, String url, int placeholder, int error, int round) {
        Glide.with(context).load(url).placeholder(placeholder).error(error).bitmapTransform(new Transformation[]{new CenterCrop(context), new RoundedTransformation(context, round)}).into(iv);
    }

    public static void loadCircle(Context context, ImageView iv, String url, int placeholder, int error) {
        // CircleTransformation ignores the target size, so the view gets the centred square of the
        // source drawn as a circle.
        Glide.with(context).load(url).placeholder(placeholder).error(error).transform(new BitmapTransformation[]{new CircleTransformation(context)}).into(iv);
    }

    /**
     * Same circular crop as loadCircle, with a local file as the source.
     */
    public static void loadFile(Context context, ImageView iv, File file, int placeholder, int error) {
        Glide.with(context).load(file).placeholder(placeholder).error(error).transform(new BitmapTransformation[]{new CircleTransformation(context)}).into(iv);
    }

    public static void loadTarget(Context context, String url, Target target) {
        Glide.with(context).load(url).asBitmap().into(target);
    }

    public static Bitmap loadBitmap(Context context, String url, int width, int height) {
        Bitmap bitmap = null;
        try {
            // get blocks the calling thread until a width x height bitmap is ready. An interrupt
            // or a failed load leaves bitmap null.
            bitmap = (Bitmap) Glide.with(context).load(url).asBitmap().into(width, height).get();
        } catch (InterruptedException | ExecutionException e) {
        }
        return bitmap;
    }
}
