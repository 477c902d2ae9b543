package com.bradavan.ar.geo;

/**
 * Java side of the native geo engine. It receives the sensor samples, computes the device
 * orientation from them, tells whether the device looks down and keeps the camera projection.
 */
public class GeoNativeWrapper {

    static {
        // The library loads on first use of this class, before any native method can run.
        System.loadLibrary("bradavan_geo");
    }

    public static native void StartGeolocation();

    /**
     * Sensor samples are only stored; ComputeOrientation turns them into an orientation.
     */
    public static native void SetAcceleromenter(float x, float y, float z);

    public static native void SetMagnetic(float x, float y, float z);

    public static native void SetGyro(float x, float y, float z);

    /**
     * @param timestamp sensor event time in nanoseconds
     */
    public static native void ComputeOrientation(long timestamp);

    public static native boolean IsLookingDown();

    /**
     * Copies the last computed rotation matrix (3x3, row-major; rows are east, north and up in
     * device coordinates) into matrix.
     */
    public static native void GetRotationMatrix(float[] matrix);

    public static native void UpdateProjectionCamera(int cameraWidth, int cameraHeight, int viewportWidth, int viewportHeight, int rotation);

    public static native void DeleteAugmentedMarker(String geoElementId);
}
