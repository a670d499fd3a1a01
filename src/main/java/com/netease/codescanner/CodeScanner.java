/*
 * Runs a camera barcode scanner across two threads. The main thread owns the lifecycle flags and
 * asks CameraConfig for one preview frame at a time, which DecodeHandler receives on its
 * HandlerThread, rotates upright, crops to the viewfinder margins and passes to ZXing. Each decode
 * posts MSG_SUCCEEDED, or an optional MSG_PARTIAL followed by MSG_FAILED, back to mainHandler,
 * which calls the abstract callbacks and on failure asks for the next frame. The camera opens only
 * once start() has run and the surface exists, in either order. Margins and preview size are
 * written on the main thread and read by the decode thread through volatile fields.
 */
package com.netease.codescanner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.netease.codescanner.camera.CameraConfig;
import com.netease.codescanner.common.Logging;
import com.netease.codescanner.widget.ViewfinderResultCallback;
import com.netease.codescanner.widget.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the camera preview in a SurfaceView and decodes preview frames, cut to the viewfinder
 * frame, on a worker thread until a code is found. Start it in onResume and stop it in onPause.
 */
public abstract class CodeScanner implements SurfaceHolder.Callback {

    /**
     * Carries the ZXing Result to the callbacks; for a partial result the Result has null text and
     * format and holds only the points seen in that frame.
     */
    public static class ScanResult {
        public final Result rawResult;

        public ScanResult(Result rawResult) {
            this.rawResult = rawResult;
        }
    }

    /**
     * MSG_DECODE goes to the decode thread carrying a CameraConfig.Frame; the other three go from
     * the decode thread back to mainHandler.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_SUCCEEDED = 2;
    private static final int MSG_FAILED = 3;
    private static final int MSG_PARTIAL = 4;

    private final Activity activity;
    private final SurfaceView preview;
    private final ViewfinderView frame;
    private final ScanOptions options;
    private final CameraConfig cameraConfig;
    /**
     * Built on the main looper, so every result and every abstract callback runs on the UI thread.
     */
    private final Handler mainHandler;
    /**
     * Created in start() and nulled in stop(); a stopped scanner has no decode thread.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    /**
     * The camera is opened only when both hasSurface and started are true, by whichever of start()
     * and surfaceCreated comes second.
     */
    private boolean hasSurface = false;
    private boolean started = false;
    // A frame has been asked for or is being decoded.
    private boolean decoding = false;
    // A result was delivered; no more frames until reset().
    private boolean finished = false;

    // Frame margins inside the preview, in preview pixels, and the preview size they refer to.
    private volatile Rect frameMargins = new Rect();
    /**
     * Preview view size taken when the margins were set; the decode thread divides frame size by
     * it to map margins into frame pixels, and a 0 here turns cropping off.
     */
    private volatile int previewWidth;
    private volatile int previewHeight;

    public CodeScanner(Activity activity, SurfaceView preview, ViewfinderView frame, ScanOptions options) {
        this.activity = activity;
        this.preview = preview;
        this.frame = frame;
        // A null options argument falls back to default ScanOptions, so later code never checks
        // options for null.
        this.options = options == null ? new ScanOptions() : options;
        // options.timeoutMillis becomes CameraConfig's focus interval, the delay between repeated
        // autofocus runs when the camera only supports FOCUS_MODE_AUTO.
        this.cameraConfig = new CameraConfig(activity, this.options.timeoutMillis);
        this.mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handleDecodeResult(msg);
            }
        };
        // Registering here means surfaceCreated may arrive before or after start(); hasSurface and
        // started together decide when to open.
        preview.getHolder().addCallback(this);
    }

    /**
     * A code was read. Scanning pauses until reset() and start().
     */
    public abstract void onScanSuccess(ScanResult scanResult);

    /**
     * The camera could not be used; scanning has stopped.
     */
    public abstract void onScanFailed(String msg);

    /**
     * A frame showed possible code points but could not be read; rawResult has no text, only the
     * points. Scanning goes on.
     */
    protected abstract void onPartialResult(ScanResult scanResult);

    /**
     * Called when the preview is laid out; implementations call setFrameMargins.
     */
    protected abstract void updateFrameRect();

    /**
     * Margins of the viewfinder frame inside the preview. With inDp the values are in dp,
     * otherwise in pixels.
     */
    public void setFrameMargins(int left, int top, int right, int bottom, boolean inDp) {
        // In dp mode margins are multiplied by density, e.g. 20 dp at density 3 gives 60 px; the
        // cast truncates toward zero.
        float scale = inDp ? activity.getResources().getDisplayMetrics().density : 1.0f;
        frameMargins = new Rect((int) (left * scale), (int) (top * scale), (int) (right * scale), (int) (bottom * scale));
        // The view size is read now; if the preview is not laid out yet it is 0 and decode uses
        // the whole frame until updateFrameRect runs again.
        previewWidth = preview.getWidth();
        previewHeight = preview.getHeight();
    }

    public void setPreviewSizeSelector(CameraConfig.PreviewSizeSelector selector) {
        cameraConfig.setPreviewSizeSelector(selector);
    }

    public void start() {
        if (!started) {
            started = true;
            // A fresh thread per start(), since stop() quits the previous one.
            decodeThread = new HandlerThread("CodeScanner");
            decodeThread.start();
            decodeHandler = new DecodeHandler(decodeThread.getLooper());
            if (hasSurface) {
                openCamera();
            }
        } else if (!finished && !decoding && cameraConfig.isPreviewing()) {
            requestFrame();
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        decoding = false;
        // Closing the camera first clears the one-shot preview callback, so no new frame is posted
        // to a thread that is about to quit.
        cameraConfig.close();
        decodeThread.quit();
        try {
            // Waits up to 500 ms for a decode in progress to finish; an interrupt just ends the
            // wait early.
            decodeThread.join(500);
        } catch (InterruptedException e) {
        }
        decodeThread = null;
        decodeHandler = null;
        // Drops results already queued from the decode thread; handleDecodeResult also ignores any
        // that arrive while stopped.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Forgets the last result, so that start() scans again.
     */
    public void reset() {
        // Does not ask for a frame itself; a following start() does, through its already-started
        // branch.
        finished = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against a second surfaceCreated without a surfaceDestroyed in between.
        if (!hasSurface) {
            hasSurface = true;
            if (started) {
                openCamera();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview size may have changed, so the subclass recomputes the frame margins.
        updateFrameRect();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        // The camera loses its preview display with the surface; decoding is cleared so reopening
        // can ask for a frame, while finished is kept.
        cameraConfig.close();
        decoding = false;
    }

    private void openCamera() {
        try {
            // Either call may throw: IOException when no camera handle is available,
            // RuntimeException from the camera itself; both stop the scanner and report a fixed
            // user-facing message.
            cameraConfig.open(preview.getHolder());
            cameraConfig.startPreview();
        } catch (IOException | RuntimeException e) {
            Logging.logException(e);
            stop();
            onScanFailed("无法打开相机，请检查相机权限。");
            return;
        }
        // Margins are refreshed after the preview starts, before the first frame is requested.
        updateFrameRect();
        // A scanner that already delivered a result stays paused after the camera reopens, until
        // reset().
        if (!finished) {
            requestFrame();
        }
    }

    private void requestFrame() {
        // decoding is set before the request so start() will not ask for a second frame meanwhile.
        decoding = true;
        cameraConfig.requestPreviewFrame(decodeHandler, MSG_DECODE);
    }

    private void handleDecodeResult(Message msg) {
        // Results from a run that was stopped are discarded.
        if (!started) {
            return;
        }
        switch (msg.what) {
            case MSG_SUCCEEDED:
                decoding = false;
                finished = true;
                onScanSuccess((ScanResult) msg.obj);
                break;
            case MSG_PARTIAL:
                // decoding is left set because a MSG_FAILED for the same frame always follows.
                onPartialResult((ScanResult) msg.obj);
                break;
            case MSG_FAILED:
                decoding = false;
                // Asks for the next frame, keeping one decode loop going until success, stop or
                // loss of the preview.
                if (!finished && cameraConfig.isPreviewing()) {
                    requestFrame();
                }
                break;
        }
    }

    /**
     * Runs on the decode thread; reader, framePoints and the scale fields are used only from
     * there.
     */
    private final class DecodeHandler extends Handler {
        private final MultiFormatReader reader = new MultiFormatReader();
        private final ViewfinderResultCallback viewfinderCallback;
        private final List<ResultPoint> framePoints = new ArrayList<>();
        private final float density;
        // Crop pixels per frame-view pixel of the frame being decoded.
        private float scaleX = 1.0f;
        private float scaleY = 1.0f;

        DecodeHandler(Looper looper) {
            super(looper);
            density = activity.getResources().getDisplayMetrics().density;
            // Without a viewfinder view, possible points are still collected for onPartialResult
            // but not drawn.
            viewfinderCallback = frame == null ? null : new ViewfinderResultCallback(frame);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, options.formats);
            if (options.tryHarder) {
                hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            }
            // ZXing calls this during a decode, on the decode thread, for each candidate point it
            // finds.
            hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, new ResultPointCallback() {
                @Override
                public void foundPossibleResultPoint(ResultPoint point) {
                    // Points are relative to the cropped luminance source; e.g. with scaleX 0.5
                    // and density 3, x 100 becomes 100 / 0.5 / 3 ≈ 66.7.
                    framePoints.add(point);
                    if (viewfinderCallback != null) {
                        // The viewfinder covers the frame and scales points by density itself.
                        viewfinderCallback.foundPossibleResultPoint(new ResultPoint(
                                point.getX() / scaleX / density, point.getY() / scaleY / density));
                    }
                }
            });
            // Hints are set once here; decodeWithState reuses them for every frame.
            reader.setHints(hints);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_DECODE) {
                decode((CameraConfig.Frame) msg.obj);
            }
        }

        private void decode(CameraConfig.Frame frame) {
            // Turn the luminance plane upright, so that the frame margins apply as on screen.
            int degrees = (360 - frame.rotation) % 360;
            // degrees is the frame rotation undone; e.g. rotation 90 gives degrees 270, rotation 0
            // gives 0.
            byte[] data = rotate(frame.data, frame.width, frame.height, degrees);
            // A quarter turn swaps the sides: a 640x480 frame turned 270 degrees is decoded as
            // 480x640.
            int width = degrees % 180 == 0 ? frame.width : frame.height;
            int height = degrees % 180 == 0 ? frame.height : frame.width;

            Rect crop = new Rect(0, 0, width, height);
            Rect margins = frameMargins;
            int viewWidth = previewWidth;
            int viewHeight = previewHeight;
            if (viewWidth > 0 && viewHeight > 0) {
                // Frame pixels per view pixel; e.g. a 480-wide frame under a 1080-wide preview
                // gives sx ≈ 0.444, so a 120 px left margin cuts 53 frame pixels.
                float sx = (float) width / viewWidth;
                float sy = (float) height / viewHeight;
                Rect cut = new Rect((int) (margins.left * sx), (int) (margins.top * sy),
                        width - (int) (margins.right * sx), height - (int) (margins.bottom * sy));
                // intersect clips the cut to the frame; margins that leave nothing keep the whole
                // frame instead of failing.
                if (cut.intersect(crop) && cut.width() > 0 && cut.height() > 0) {
                    crop = cut;
                }
                // Stored for the point callback, which runs during the decode below; with no view
                // size the previous scale stays.
                scaleX = sx;
                scaleY = sy;
            }

            // Cleared so a partial result reports only this frame's points.
            framePoints.clear();
            Result result = null;
            try {
                LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                        crop.left, crop.top, crop.width(), crop.height(), false);
                result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException e) {
                // Nothing readable in this frame.
            } finally {
                // Clears the reader's per-decode state whether or not a code was found.
                reader.reset();
            }

            if (result != null) {
                Message.obtain(mainHandler, MSG_SUCCEEDED, new ScanResult(result)).sendToTarget();
            } else {
                if (!framePoints.isEmpty()) {
                    ResultPoint[] points = framePoints.toArray(new ResultPoint[framePoints.size()]);
                    // A Result with no text or format, only the points, so the UI can show where
                    // something was seen.
                    Message.obtain(mainHandler, MSG_PARTIAL, new ScanResult(new Result(null, null, points, null))).sendToTarget();
                }
                // Sent after any partial result, so the main thread always gets the message that
                // asks for the next frame.
                Message.obtain(mainHandler, MSG_FAILED).sendToTarget();
            }
        }
    }

    /**
     * Turns the luminance (Y) plane of an NV21 frame clockwise by 0, 90, 180 or 270 degrees.
     */
    private static byte[] rotate(byte[] data, int width, int height, int degrees) {
        if (degrees == 0) {
            // No copy is made; the caller gets the camera's own array back.
            return data;
        }
        // The output holds only the Y plane; NV21 chroma bytes after it are dropped.
        byte[] out = new byte[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                byte value = data[row + x];
                switch (degrees) {
                    case 90:
                        // Clockwise quarter turn: source (x, y) lands at row x, column height-1-y
                        // in an image height wide; e.g. in a 4x2 frame (0,0) goes to out[1].
                        out[x * height + (height - 1 - y)] = value;
                        break;
                    case 180:
                        out[(height - 1 - y) * width + (width - 1 - x)] = value;
                        break;
                    default:
                        // 270 degrees lands here, as does any value other than 90 or 180.
                        out[(width - 1 - x) * height + y] = value;
                        break;
                }
            }
        }
        return out;
    }

    /**
     * Reads a QR code from an image; null if none is found.
     */
    public static String decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Pixels come out as packed ARGB ints, which RGBLuminanceSource reduces to luminance.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormats.qrCodeFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        // The same luminance source is tried three ways, each only after the previous one finds
        // nothing.
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (NotFoundException e) {
            try {
                // The global histogram binarizer uses one threshold for the whole image, which can
                // read images the local HybridBinarizer misses.
                return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText();
            } catch (NotFoundException e2) {
                // A screenshot of a code is sharp and straight; the detector misses some of those,
                // which the pure-barcode reading takes as they are.
                hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
                try {
                    return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
                } catch (NotFoundException e3) {
                    return null;
                }
            }
        }
    }
}
