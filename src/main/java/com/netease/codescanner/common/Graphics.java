/*
 * Converts an NV21 camera frame into an RGB_565 Bitmap. A native routine fills an int pixel array
 * for the crop rectangle, and a Bitmap is built from that array. It is downscaled when it is much
 * larger than the limits, then rotated. An undersized input, a null input or an OutOfMemoryError
 * during conversion yields null.
 */
package com.netease.codescanner.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

public class Graphics {

    static {
        // nv21ToRgb is implemented in this library, so it must be loaded before any conversion;
        // class initialization fails if loading fails.
        System.loadLibrary("com_netease_ps_codescanner");
    }


    public static Bitmap decodeFrame(byte[] frameData, int width, int height, int rotation, Rect cropRect, int maxWidth, int maxHeight) {
        Bitmap bitmap;

        try {
            bitmap = nv21ToBitmap(frameData, width, height, rotation, cropRect, maxWidth, maxHeight);
        } catch (OutOfMemoryError e) {
            bitmap = null;
        }
        return bitmap;
    }

    private static int[] toRgbPixels(byte[] data, int width, int height, Rect cropRect) {
        if (data == null) {
            return null;
        }
        // Minimum NV21 length reaching the last interleaved chroma pair; for 4x4: 16 + 1*4 + (3 &
        // ~1 = 2) + 2 = 24, which equals 4*4*3/2.
        int expectedSize = width * height + (height - 1) / 2 * width + (width - 1 & 0x7ffffffe) + 2;

        if (data.length < expectedSize) {
            return null;
        }
        // The array covers only the crop rectangle, and the native call writes into it in place.
        int[] pixels = new int[cropRect.width() * cropRect.height()];
        nv21ToRgb(data, width, height, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom, pixels);
        return pixels;
    }

    private static Bitmap nv21ToBitmap(byte[] data, int dataWidth, int dataHeight, int orient, Rect cropRect, int maxWidth, int maxHeight) {
        Bitmap rv = null;

        if (cropRect == null) {
            cropRect = new Rect(0, 0, dataWidth, dataHeight);
        }
        int[] pixels = toRgbPixels(data, dataWidth, dataHeight, cropRect);
        if (pixels == null) {
            return null;
        }

        int renderWidth = cropRect.width();
        int renderHeight = cropRect.height();

        rv = Bitmap.createBitmap(pixels, 0, renderWidth, renderWidth, renderHeight, Bitmap.Config.RGB_565);

        // Scaling happens only when both sides exceed twice the limits, and the result ignores
        // aspect ratio: 1280x720 with max 480x320 becomes 480x320, while 640x480 is left as is.
        if (renderWidth > maxWidth * 2 && renderHeight > maxHeight * 2) {
            rv = Bitmap.createScaledBitmap(rv, maxWidth, maxHeight, false);
        }

        if (orient % 360 != 0) {
            android.graphics.Matrix matrix = new Matrix();
            // Rotates the other way from orient, so 90 becomes a 270 degree rotation.
            matrix.postRotate(360 - orient);
            Logging.debug(rv.getWidth() + "x" + rv.getHeight() + "; " + dataWidth + "x" + dataHeight + "; ");
            rv = Bitmap.createBitmap(rv, 0, 0, rv.getWidth(), rv.getHeight(), matrix, false);
        }

        return rv;
    }

    private static native void nv21ToRgb(byte[] data, int dataWidth, int dataHeight, int left, int top, int right, int bottom, int[] pixels);
}
