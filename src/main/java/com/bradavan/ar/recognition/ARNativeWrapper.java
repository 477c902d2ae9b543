package com.bradavan.ar.recognition;

import android.content.res.AssetManager;

import com.bradavan.ar.recognition.items.Marker;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Static bridge to the native recognition engine. Java calls the engine through the native methods,
 * and the engine reports recognition events through the static callbacks below, which forward them
 * to the RecognitionManager set with SetRecognitionManager. All state is static: one engine per
 * process.
 */
public class ARNativeWrapper {

    // Camera preview size requested by CameraManager and passed to the engine at initialisation.
    private static final int CAMERA_FRAME_WIDTH = 640;
    private static final int CAMERA_FRAME_HEIGHT = 480;

    /**
     * ProjectionMatrix returns this same 16-float array, refilled on each call, so a caller
     * holding it sees later values.
     */
    protected static float[] _projectionMatrix = new float[16];

    static private RecognitionManager _recognitionManager;
    // One marker object per database id, so data merged into it is seen by later lookups.
    static private final HashMap<String, Marker> _markers = new HashMap<String, Marker>();
    /**
     * This holds the id of the last found marker. It is cleared only when that same marker is
     * lost.
     */
    static private String _currentMarkerId;

    static {
        // Loaded here because the recognition natives run before RenderingNativeWrapper is loaded.
        System.loadLibrary("bradavan_recognition");
    }

    public static void SetRecognitionManager(RecognitionManager rm) {
        _recognitionManager = rm;
    }

    public static int CameraFrameWidth() { return CAMERA_FRAME_WIDTH; }

    public static int CameraFrameHeight() { return CAMERA_FRAME_HEIGHT; }

    /**
     * Returns the marker held for this id, creating it (unit size) when the engine has not
     * reported it yet.
     */
    public static synchronized Marker GetMarkerByDatabaseId(String markerId) {
        Marker m = _markers.get(markerId);
        if (m == null) {
            // The index is the map size at creation, so markers are numbered 0, 1, 2 in the order
            // first seen. The unit size stays, because MarkerFoundCallback only sets the size for
            // ids it has not seen.
            m = new Marker(markerId, _markers.size(), null, null, 1.0f, 1.0f);
            _markers.put(markerId, m);
        }
        return m;
    }

    /**
     * The marker last reported as found and not lost since, or null.
     */
    public static synchronized Marker CurrentMarker() {
        return _currentMarkerId == null ? null : _markers.get(_currentMarkerId);
    }

    /**
     * A new identity array is returned on each call, so callers may change it.
     */
    public static float[] eye4x4() {
        return new float[] {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
    }

    public static void InitProjectionMatrix(float fx, float fy, float cx, float cy) {
        // The focals go to the engine first; the matrix is then read back into the shared buffer.
        SetProjectionMatrixFocals(fx, fy, cx, cy);
        GetProjectionMatrix(_projectionMatrix);
    }

    public static float[] ProjectionMatrix() {
        GetProjectionMatrix(_projectionMatrix);
        return _projectionMatrix;
    }

    //callbacks called by the native engine, registered by the Set*Callback methods

    static void MarkerFoundCallback(String markerId, float width, float height) {
        // This uses the same lock as the synchronized static methods. The manager is called after
        // the lock is released, so its handlers can look markers up without holding it.
        synchronized (ARNativeWrapper.class) {
            if (!_markers.containsKey(markerId))
                _markers.put(markerId, new Marker(markerId, _markers.size(), null, null, width, height));
            _markers.get(markerId).setTracking(true);
            // The last marker found becomes current, even while another is still tracked.
            _currentMarkerId = markerId;
        }
        // With no manager set, the event is dropped after the marker state is updated.
        if (_recognitionManager != null) _recognitionManager.localMarkerFound(markerId);
    }

    static void MarkerNotFoundCallback() {
        if (_recognitionManager != null) _recognitionManager.localMarkerNotFound();
    }

    static void MarkerLostCallback(String markerId) {
        synchronized (ARNativeWrapper.class) {
            if (_markers.containsKey(markerId)) {
                _markers.get(markerId).setTracking(false);
                // Losing a marker resets its pattern code to -1 until a logo is found again.
                _markers.get(markerId).setPatternCode(-1);
            }
            // markerId must not be null. Losing a marker that is not current leaves the current
            // one as it is.
            if (markerId.equals(_currentMarkerId)) _currentMarkerId = null;
        }
        if (_recognitionManager != null) _recognitionManager.markerTrackingLost(markerId);
    }

    static void MarkerEngineToUpdateCallback(String filename) {
        if (_recognitionManager != null) _recognitionManager.markerEngineToUpdate(filename);
    }

    /** The logo index becomes the pattern code of the target's marker. */
    static void ARLogoFoundCallback(String databaseId, int arlogoIndex) {
        // An unknown id gets a unit-size marker here before the code is set.
        GetMarkerByDatabaseId(databaseId).setPatternCode(arlogoIndex);
        if (_recognitionManager != null) _recognitionManager.ARLogoFound(databaseId, arlogoIndex);
    }

    static void DownloadMarkerCallback(String markerId) {
        if (_recognitionManager != null) _recognitionManager.getMarkerFromCloud(markerId);
    }

    //native engine

    /** Initialises the engine and checks the licence; a positive result means a valid licence. */
    public static native int InitRecognition(AssetManager assetManager, String appDataPath, int cameraFrameWidth, int cameraFrameHeight, float screenInches, int processWidth, int processHeight, int flag);
    public static native boolean CheckLicense(AssetManager assetManager);
    public static native void DecryptCalibParams(byte[] encrypted, float[] camParams);

    public static native void StartRecognition();
    public static native void StopRecognition();
    public static native boolean RecognitionRunning();
    public static native void SetRecognitionMode(int mode, boolean flag, int limit);
    public static native void ForceMarkerSearchName(String markerId);

    /**
     * The engine calls the static callbacks above only for the kinds registered through these
     * methods.
     */
    public static native void SetMarkerNotFoundCallback();
    public static native void SetMarkerFoundCallback();
    public static native void SetMarkerLostCallback();
    public static native void SetMarkerEngineToUpdateCallback();
    public static native void SetMarkerARLogoFoundCallback();
    public static native void SetDownloadMarkerCallback();

    public static native void SyncMarkersWithFolder();
    public static native boolean LoadGlobalDataset(String fileName);
    public static native void SaveLocalMarker(String markerId, String markerDescriptor);
    public static native void DeleteLocalMarker(String markerId);

    public static native ByteBuffer GetServerBuffer();
    public static native int UpdateServerBuffer();
    public static native int ProcessWidth();
    public static native int ProcessHeight();

    public static native void SetProjectionMatrixFOVs(float fovX, float fovY);
    public static native void SetProjectionMatrixFocals(float fx, float fy, float cx, float cy);
    public static native void GetProjectionMatrix(float[] matrix);
    public static native boolean IsTracking();
    public static native void UpdateModelViewMatrix();
    public static native float[] ModelViewMatrix();
    public static native void ForceInitCameraGL(int width, int height);
    public static native void RenderCameraGL(int viewportWidth, int viewportHeight, int angle);
}
