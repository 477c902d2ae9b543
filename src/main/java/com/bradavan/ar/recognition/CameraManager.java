package com.bradavan.ar.recognition;

import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Owns the back camera of the device: it is opened with its preview started on resume and
 * released on pause, so other apps can use it meanwhile. The preview goes to an offscreen texture,
 * since the camera background is drawn by the native engine.
 */
public abstract class CameraManager {

    private Camera _camera = null;
    /**
     * If no back camera is found, camera 0 is used.
     */
    private int _cameraId = 0;
    private SurfaceTexture _previewTexture = null;

    /** The fragment shows the camera image; the native engine draws it, so it is not kept. */
    public CameraManager(Fragment cameraFragment) {
    }

    public abstract boolean isRecognitionRunning();

    /**
     * Selects the back camera; may run more than once.
     */
    public void onCreate() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first back camera found is chosen.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                _cameraId = i;
                break;
            }
        }
    }

    public void onResume() {
        // A second resume without a pause keeps the open camera.
        if (_camera != null) return;
        try {
            // If opening fails, _camera stays null, and every other method then returns early or
            // reports false.
            _camera = Camera.open(_cameraId);
        } catch (RuntimeException e) {
            Log.e("CameraManager", "camera not available: " + e.getMessage());
            return;
        }
        // The preview size given to the engine is used when the camera supports it.
        Camera.Parameters params = _camera.getParameters();
        // setParameters runs only for an exact match of the engine's frame size; otherwise the
        // camera keeps its own default.
        for (Camera.Size s : params.getSupportedPreviewSizes()) {
            if (s.width == ARNativeWrapper.CameraFrameWidth() && s.height == ARNativeWrapper.CameraFrameHeight()) {
                params.setPreviewSize(s.width, s.height);
                _camera.setParameters(params);
                break;
            }
        }
        try {
            // startPreview needs a target. This texture gives one without showing the frames.
            _previewTexture = new SurfaceTexture(0);
            _camera.setPreviewTexture(_previewTexture);
            _camera.startPreview();
        } catch (IOException e) {
            // If the preview fails, the camera stays open until the next pause or destroy releases
            // it.
            Log.e("CameraManager", "camera preview not started: " + e.getMessage());
        }
    }

    public void onPause() {
        releaseCamera();
    }

    public void onDestroy() {
        releaseCamera();
    }

    private void releaseCamera() {
        if (_camera == null) return;
        // The preview is stopped before release, and the texture is released only after the camera
        // lets go of it.
        _camera.stopPreview();
        _camera.release();
        _camera = null;
        _previewTexture.release();
        _previewTexture = null;
    }

    /**
     * Tap to focus: focuses the camera on the touched point when it supports auto focus.
     * @return true if a focus was started
     */
    public boolean onTouch(View v, MotionEvent event) {
        // The zero-size check keeps the coordinate conversion below from dividing by zero.
        if (_camera == null || event.getAction() != MotionEvent.ACTION_DOWN || v.getWidth() == 0 || v.getHeight() == 0)
            return false;
        Camera.Parameters params = _camera.getParameters();
        if (!params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) return false;
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        if (params.getMaxNumFocusAreas() > 0) {
            // Focus areas are in -1000..1000 camera coordinates.
            int x = (int) (event.getX() / v.getWidth() * 2000) - 1000;
            int y = (int) (event.getY() / v.getHeight() * 2000) - 1000;
            // The area is a 200-unit square clamped to the range; a tap at x 950 gives right 1000.
            Rect r = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
            // A weight of 1000 is the highest the camera accepts.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(r, 1000)));
        }
        // Any running focus is cancelled before the new area and mode are applied.
        _camera.cancelAutoFocus();
        _camera.setParameters(params);
        // With a null callback no focus result is reported, so true only means a focus was
        // started.
        _camera.autoFocus(null);
        return true;
    }

    public boolean enableTorch() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean disableTorch() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private boolean setFlashMode(String mode) {
        if (_camera == null) return false;
        Camera.Parameters params = _camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // Torch support is required even for FLASH_MODE_OFF, so a camera without torch returns
        // false for both modes.
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH) || !modes.contains(mode)) return false;
        params.setFlashMode(mode);
        _camera.setParameters(params);
        return true;
    }

    /**
     * Sets the focus mode only if the camera supports it.
     */
    public void setFocusMode(String mode) {
        if (_camera == null) return;
        Camera.Parameters params = _camera.getParameters();
        if (params.getSupportedFocusModes().contains(mode)) {
            params.setFocusMode(mode);
            _camera.setParameters(params);
        }
    }

    public String getFocusMode() {
        return _camera == null ? null : _camera.getParameters().getFocusMode();
    }

    /**
     * @return the sensor orientation of the camera in degrees (0, 90, 180 or 270)
     */
    public int getCameraOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // This reads static camera info, so it works while the camera is released.
        Camera.getCameraInfo(_cameraId, info);
        return info.orientation;
    }
}
