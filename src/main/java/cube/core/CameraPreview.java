package cube.core;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;

import cube.utils.log.LogUtil;

import java.io.IOException;

/**
 * A camera's preview on a SurfaceView. The camera is a device that Android's Camera drives: the
 * preview runs between start() and stop(), and switchCamera() moves it to the next camera.
 */
class CameraPreview extends SurfaceView {

    private Camera camera;

    private int cameraId = 0;

    CameraPreview(Context context) {
        super(context);
    }

    /** Starts the preview unless it runs; false when the camera can't be had. */
    synchronized boolean start() {
        if (this.camera != null) {
            return true;
        }
        try {
            this.camera = Camera.open(this.cameraId);
            this.camera.setPreviewDisplay(getHolder());
            this.camera.startPreview();
            return true;
        } catch (IOException | RuntimeException e) {
            LogUtil.e("CameraPreview", "no camera preview: " + e.getMessage());
            stop();
            return false;
        }
    }

    /** Stops the preview and lets the camera go. */
    synchronized void stop() {
        if (this.camera != null) {
            this.camera.release();
            this.camera = null;
        }
    }

    /** Moves to the next camera, going on with the preview if it ran. */
    synchronized void switchCamera() {
        boolean running = this.camera != null;
        stop();
        this.cameraId = (this.cameraId + 1) % Math.max(1, Camera.getNumberOfCameras());
        if (running) {
            start();
        }
    }
}
