/*
 * Receives camera preview frames and forwards each one to a Handler as a CameraConfig.Frame
 * message tagged with messageId. The preview resolution is read once, at construction, and is not
 * refreshed afterwards. Each frame carries the display rotation and the inverted camera rotation.
 */
package com.netease.codescanner.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import com.netease.codescanner.common.Logging;

final class PreviewFrameHandler implements Camera.PreviewCallback {

    private final CameraConfig cameraConfig;
    private final CameraSettings cameraHandle;
    private Handler handler;
    private int messageId;
    private Point resolution;

    PreviewFrameHandler(CameraConfig config, CameraSettings handle, Handler handler, int messageId) {
        this.cameraConfig = config;
        this.cameraHandle = handle;
        this.handler = handler;
        this.messageId = messageId;
        this.resolution = this.cameraHandle.getPreviewResolution();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame is dropped, with only a debug log, while preview is off or before a resolution
        // or handler exists.
        if (resolution == null || handler == null || !cameraConfig.isPreviewing()) {
            Logging.debug("Got preview callback, but no camera/handler/resolution available");
            return;
        }
        CameraConfig.Frame frame = new CameraConfig.Frame();
        frame.data = data;

        frame.width = resolution.x;
        frame.height = resolution.y;

        frame.displayRotation = cameraConfig.getDisplayRotation();
        // Inverts the rotation's sense: 90 gives 270, and 0 gives (360 - 0) % 360 = 0 rather than
        // 360.
        frame.rotation = (360 - cameraHandle.getCameraRotation()) % 360;

        Message message = handler.obtainMessage(messageId, frame);
        message
                .sendToTarget();
    }
}
