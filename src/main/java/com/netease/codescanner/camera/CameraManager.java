/*
 * Opens the device camera and wraps it, with a number, in a CameraHandle. Before Gingerbread it
 * calls the no-argument Camera.open and records 0. Otherwise it scans the camera infos for the
 * first back-facing camera, falls back to camera 0 if none is found, and records the index it
 * opened. A null return means no camera could be obtained.
 */
package com.netease.codescanner.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.os.Build;

import com.netease.codescanner.common.Logging;

/**
 * Provides an interface to Android's camera APIs
 */
public final class CameraManager {

    /**
     * Opens a camera, preferring a back facing one where the platform can tell.
     */
    public static CameraHandle open() {
        // Camera.getNumberOfCameras and getCameraInfo only exist from Gingerbread on, so older
        // platforms must take the no-argument path.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ?
                openOldCamera() :
                openBackCamera();
    }

    private static CameraHandle openOldCamera() {
        CameraHandle c = new CameraHandle();
        c.camera = Camera.open();
        if (c.camera == null) {
            return null;
        }
        c.orientation = 0;
        return c;
    }


    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static CameraHandle openBackCamera() {

        // Search for the back facing camera
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) {
            Logging.debug("No cameras!");
            return null;
        }
        int index = 0;
        // The loop stops at the first back-facing index; if none matches, index ends equal to
        // numberOfCameras, and the check below uses that to choose the fallback.
        while (index < numberOfCameras) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                break;
            }
            index++;
        }

        Camera camera;
        if (index < numberOfCameras) {
            Logging.debug("Opening camera #" + index);
            camera = Camera.open(index);
        } else {
            Logging.debug("No camera facing back; returning camera #0");
            camera = Camera.open(0);
            // Reset so the handle records the index that was actually opened.
            index = 0;
        }

        CameraHandle c = new CameraHandle();
        c.camera = camera;
        if (c.camera == null) {
            return null;
        }
        c.orientation = index;
        return c;
    }

    public static final class CameraHandle {
        public Camera camera;
        // index of the opened camera
        public int orientation;
    }
}
