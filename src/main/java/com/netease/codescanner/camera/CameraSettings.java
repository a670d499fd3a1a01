package com.netease.codescanner.camera;

import android.graphics.Point;
import android.hardware.Camera;

/**
 * An opened camera together with the preview size and the rotation chosen for it.
 */
final class CameraSettings {
    private final CameraManager.CameraHandle handle;
    private Point previewResolution;
    // Clockwise rotation, in degrees, that turns a preview frame upright on the screen.
    private int cameraRotation;

    CameraSettings(CameraManager.CameraHandle handle) {
        this.handle = handle;
    }

    Camera getCamera() {
        return handle.camera;
    }

    int getCameraIndex() {
        return handle.orientation;
    }

    Point getPreviewResolution() {
        return previewResolution;
    }

    void setPreviewResolution(Point previewResolution) {
        this.previewResolution = previewResolution;
    }

    int getCameraRotation() {
        return cameraRotation;
    }

    void setCameraRotation(int cameraRotation) {
        this.cameraRotation = cameraRotation;
    }
}
