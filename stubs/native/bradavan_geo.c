/*
 * Stand-in for the native geo engine behind com.bradavan.ar.geo.GeoNativeWrapper (libbradavan_geo);
 * written for builds and tests on this machine, not rebuilt from the real engine. It computes the
 * device orientation from the last accelerometer and magnetometer samples (rotation matrix the
 * Android way), tells whether the device looks down (gravity mostly along the screen's axis) and
 * keeps the gyro sample and the projection camera values it is given.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_bradavan_ar_geo_GeoNativeWrapper_##name

static float acc[3], mag[3], gyro[3], rot[9] = {1, 0, 0, 0, 1, 0, 0, 0, 1};
static jboolean looking_down;
static jint camera[5]; /* camera width, height, viewport width, height, rotation */

FN(void, StartGeolocation)(JNIEnv *env, jclass cls) {
    memset(acc, 0, sizeof acc);
    memset(mag, 0, sizeof mag);
    memset(gyro, 0, sizeof gyro);
    memset(rot, 0, sizeof rot);
    rot[0] = rot[4] = rot[8] = 1;
    looking_down = JNI_FALSE;
}

FN(void, SetAcceleromenter)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    acc[0] = x; acc[1] = y; acc[2] = z;
}

FN(void, SetMagnetic)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    mag[0] = x; mag[1] = y; mag[2] = z;
}

FN(void, SetGyro)(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z) {
    gyro[0] = x; gyro[1] = y; gyro[2] = z;
}

/* Rows of the matrix are east (magnetic field x gravity), north (gravity x east) and up (gravity),
 * in device coordinates. In free fall or with the field along gravity the last matrix is kept. */
FN(void, ComputeOrientation)(JNIEnv *env, jclass cls, jlong timestamp) {
    const float *a = acc, *e = mag;
    looking_down = fabsf(a[2]) > fabsf(a[0]) && fabsf(a[2]) > fabsf(a[1]);
    float na = sqrtf(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    float hx = e[1] * a[2] - e[2] * a[1], hy = e[2] * a[0] - e[0] * a[2], hz = e[0] * a[1] - e[1] * a[0];
    float nh = sqrtf(hx * hx + hy * hy + hz * hz);
    if (na * na < 9.81f * 9.81f / 10 || nh < 0.1f)
        return;
    float ax = a[0] / na, ay = a[1] / na, az = a[2] / na;
    hx /= nh; hy /= nh; hz /= nh;
    float r[9] = {hx, hy, hz,
                  ay * hz - az * hy, az * hx - ax * hz, ax * hy - ay * hx,
                  ax, ay, az};
    memcpy(rot, r, sizeof rot);
}

FN(jboolean, IsLookingDown)(JNIEnv *env, jclass cls) {
    return looking_down;
}

FN(void, GetRotationMatrix)(JNIEnv *env, jclass cls, jfloatArray matrix) {
    (*env)->SetFloatArrayRegion(env, matrix, 0, 9, rot);
}

FN(void, UpdateProjectionCamera)(JNIEnv *env, jclass cls, jint cameraWidth, jint cameraHeight,
                                 jint viewportWidth, jint viewportHeight, jint rotation) {
    camera[0] = cameraWidth; camera[1] = cameraHeight;
    camera[2] = viewportWidth; camera[3] = viewportHeight; camera[4] = rotation;
}

/* Markers are projected on the Java side from the rotation matrix; no marker state lives here. */
FN(void, DeleteAugmentedMarker)(JNIEnv *env, jclass cls, jstring geoElementId) {
}
