package com.netease.gamebox.d;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.a.a.d.d.a.d;
import com.a.a.d.d.a.e;
import com.a.a.d.g;
import com.a.a.g_2;
import com.a.a.h.b.j;

import java.io.File;
import java.util.concurrent.ExecutionException;

/**
 * Static wrappers around one image-loading call chain; each call starts from the given Context.
 */
public class ImageLoaderHelper {

    public static void load(Context context, ImageView iv, String url) {
        g_2.b(context).a(url).a(iv);
    }

    public static void loadWithPlaceholder(Context context, ImageView iv, String url, int placeholder, int error) {
        g_2.b(context).a(url).a(placeholder).b(error).a(iv);
    }

    /**
     * round goes to RoundedTransformation, which scales it by screen density into a corner radius
     * in pixels.
     */
    public static void loadRounded(Context context, ImageView iv, String url, int round) {
        g_2.b(context).a(url).a(new g[]{new e(context), new RoundedTransformation(context, round)}).a(iv);
    }

    public static void loadRoundedWithPlaceholder(Context context, ImageView iv, String url, int placeholder, int error, int round) {
        g_2.b(context).a(url).a(placeholder).b(error).a(new g[]{new e(context), new RoundedTransformation(context, round)}).a(iv);
    }

    public static void loadCircle(Context context, ImageView iv, String url, int placeholder, int error) {
        g_2.b(context).a(url).a(placeholder).b(error).a(new d[]{new CircleTransformation(context)}).a(iv);
    }

    /**
     * Same circular crop as loadCircle, but loads from a local file.
     */
    public static void loadFile(Context context, ImageView iv, File file, int placeholder, int error) {
        g_2.b(context).a(file).a(placeholder).b(error).a(new d[]{new CircleTransformation(context)}).a(iv);
    }

    public static void loadTarget(Context context, String url, j target) {
        g_2.b(context).a(url).h().a(target);
    }

    /**
     * get() can throw InterruptedException, so this waits on the calling thread. Returns null if
     * the wait is interrupted or the load fails.
     */
    public static Bitmap loadBitmap(Context context, String url, int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = (Bitmap) g_2.b(context).a(url).h().d(width, height).get();
        } catch (InterruptedException | ExecutionException e) {
        }
        return bitmap;
    }
}
