package com.netease.gamebox.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.gamebox.GameBoxApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * The file path behind a file or media content URI, or "" when the URI names no readable path.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    return path == null ? "" : path;
                }
            } catch (RuntimeException e) {
                // Providers without a data column, such as FileProvider, give no path.
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return "";
    }

    /**
     * Writes the drawable as a PNG into the app's external cache (internal cache when there is
     * none), so share targets can read it. Returns the file path, or null when writing fails.
     */
    public static String saveLogoToStorage(int drawableRes) {
        Context context = GameBoxApplication.getInstance();
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, "logo_" + drawableRes + ".png");
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        if (bitmap == null) {
            return null;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(CodecUtils.bitmapToPng(bitmap, true));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return file.getAbsolutePath();
    }
}
