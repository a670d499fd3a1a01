package com.netease.codescanner.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.netease.codescanner.common.Logging;

import java.io.IOException;
import java.util.List;

/**
 * Opens the camera, chooses its preview size, focus mode and display rotation, runs the preview
 * and hands single preview frames to a handler. All methods are called on the main thread.
 */
public final class CameraConfig {

    /**
     * Lets the caller pick the preview size; returning null keeps the default size.
     */
    public interface PreviewSizeSelector {
        Point selectPreviewSize(List<Camera.Size> sizes, Point defaultSize);
    }

    /**
     * One preview frame in NV21, as the camera delivered it.
     */
    public static final class Frame {
        public byte[] data;
        public int width;
        public int height;
        public int displayRotation;
        public int rotation;
    }

    private final Context context;
    private final long focusIntervalMillis;
    private final Handler focusHandler = new Handler(Looper.getMainLooper());
    private CameraSettings settings;
    private PreviewSizeSelector previewSizeSelector;
    private boolean previewing;
    private boolean autoFocusNeeded;

    private final Runnable focusTask = new Runnable() {
        @Override
        public void run() {
            if (previewing && settings != null) {
                try {
                    settings.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // Focus again after the interval, for as long as the preview runs.
                            if (previewing) {
                                focusHandler.postDelayed(focusTask, focusIntervalMillis);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    Logging.logException(e);
                }
            }
        }
    };

    public CameraConfig(Context context, long focusIntervalMillis) {
        this.context = context;
        this.focusIntervalMillis = focusIntervalMillis;
    }

    public void setPreviewSizeSelector(PreviewSizeSelector previewSizeSelector) {
        this.previewSizeSelector = previewSizeSelector;
    }

    public boolean isOpen() {
        return settings != null;
    }

    public boolean isPreviewing() {
        return previewing;
    }

    /**
     * Opens the camera (once) and shows its preview on the holder's surface.
     */
    public void open(SurfaceHolder holder) throws IOException {
        if (settings == null) {
            CameraManager.CameraHandle handle = CameraManager.open();
            if (handle == null || handle.camera == null) {
                throw new IOException("No camera available");
            }
            settings = new CameraSettings(handle);
            configure(settings);
        }
        settings.getCamera().setPreviewDisplay(holder);
    }

    public void startPreview() {
        if (settings != null && !previewing) {
            settings.getCamera().startPreview();
            previewing = true;
            if (autoFocusNeeded) {
                focusHandler.post(focusTask);
            }
        }
    }

    public void stopPreview() {
        focusHandler.removeCallbacks(focusTask);
        if (settings != null && previewing) {
            previewing = false;
            settings.getCamera().setOneShotPreviewCallback(null);
            settings.getCamera().stopPreview();
        }
    }

    public void close() {
        stopPreview();
        if (settings != null) {
            settings.getCamera().release();
            settings = null;
        }
    }

    /**
     * The next preview frame goes to the handler as a message with the given what and a Frame.
     */
    public void requestPreviewFrame(Handler handler, int what) {
        if (settings != null && previewing) {
            settings.getCamera().setOneShotPreviewCallback(new PreviewFrameHandler(this, settings, handler, what));
        }
    }

    /**
     * Rotation of the screen in degrees: 0, 90, 180 or 270.
     */
    public int getDisplayRotation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    private void configure(CameraSettings settings) {
        Camera camera = settings.getCamera();
        Camera.Parameters parameters = camera.getParameters();

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        Point defaultSize = findBestPreviewSize(sizes, getScreenResolution(), parameters.getPreviewSize());
        Point size = null;
        if (previewSizeSelector != null && sizes != null) {
            size = previewSizeSelector.selectPreviewSize(sizes, defaultSize);
        }
        if (size == null) {
            size = defaultSize;
        }
        parameters.setPreviewSize(size.x, size.y);

        List<String> focusModes = parameters.getSupportedFocusModes();
        autoFocusNeeded = false;
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                autoFocusNeeded = true;
            }
        }
        camera.setParameters(parameters);

        // The driver may round the size, so the frames are described by what it reports back.
        Camera.Size actual = camera.getParameters().getPreviewSize();
        settings.setPreviewResolution(new Point(actual.width, actual.height));
        Logging.debug("Preview size " + actual.width + "x" + actual.height);

        int rotation = getCameraRotation(settings.getCameraIndex());
        camera.setDisplayOrientation(rotation);
        settings.setCameraRotation(rotation);
    }

    private int getCameraRotation(int cameraIndex) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, info);
        int degrees = getDisplayRotation();
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    // Screen size with the longer side first, as camera sizes are given.
    private Point getScreenResolution() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
                Math.min(metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * The largest size no bigger than the screen whose aspect ratio is close to the screen's;
     * the camera's current size if none is.
     */
    private static Point findBestPreviewSize(List<Camera.Size> sizes, Point screen, Camera.Size current) {
        Point best = new Point(current.width, current.height);
        if (sizes == null || screen.y == 0) {
            return best;
        }
        float screenRatio = (float) screen.x / screen.y;
        int bestArea = 0;
        for (Camera.Size size : sizes) {
            int longSide = Math.max(size.width, size.height);
            int shortSide = Math.min(size.width, size.height);
            int area = longSide * shortSide;
            if (shortSide == 0 || area > screen.x * screen.y) {
                continue;
            }
            if (Math.abs((float) longSide / shortSide - screenRatio) < 0.15f && area > bestArea) {
                bestArea = area;
                best = new Point(size.width, size.height);
            }
        }
        return best;
    }
}
