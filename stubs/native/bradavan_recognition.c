/* Stand-in for the native recognition engine (libbradavan_recognition), which is not rebuilt here.
 * It keeps the engine state: running flag, mode, the marker files <appData>/markers/<id>.dat and the
 * markers loaded from them, the loaded dataset and the projection matrix. It sees no camera frames,
 * so it never tracks, its server buffer stays empty and it never calls the Java callbacks. Its licence
 * answers always refuse; CheckLicense logs each refusal (android.util.Log, tag bradavan_recognition).
 * Calibration data is in its own format: a 4-byte key, then 4 little-endian floats XOR-ed with that
 * key. */
#include <jni.h>
#include <dirent.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define FN(name) Java_com_bradavan_ar_recognition_ARNativeWrapper_##name
#define NEAR_PLANE 1.0f
#define FAR_PLANE 5000.0f

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char app_path[4096];
static char dataset[4400];
static char forced_marker[256];
static int running, mode, mode_flag, mode_limit;
static int proc_w = 320, proc_h = 240;
static float proj[16] = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1};
static unsigned char *server_buf;
static char **markers;
static int n_markers;
static jclass cb_class;
static jmethodID cb[6];

static void marker_add(const char *id) {
    for (int i = 0; i < n_markers; i++) if (!strcmp(markers[i], id)) return;
    markers = realloc(markers, (n_markers + 1) * sizeof *markers);
    markers[n_markers++] = strdup(id);
}

static void marker_remove(const char *id) {
    for (int i = 0; i < n_markers; i++)
        if (!strcmp(markers[i], id)) { free(markers[i]); markers[i] = markers[--n_markers]; return; }
}

static void marker_path(char *out, size_t len, const char *id) {
    snprintf(out, len, "%smarkers/%s.dat", app_path, id);
}

static void set_projection(float fx, float fy, float cx, float cy) {
    memset(proj, 0, sizeof proj);
    proj[0] = 2 * fx / proc_w;
    proj[5] = 2 * fy / proc_h;
    proj[8] = 1 - 2 * cx / proc_w;
    proj[9] = 2 * cy / proc_h - 1;
    proj[10] = -(FAR_PLANE + NEAR_PLANE) / (FAR_PLANE - NEAR_PLANE);
    proj[11] = -1;
    proj[14] = -2 * FAR_PLANE * NEAR_PLANE / (FAR_PLANE - NEAR_PLANE);
}

static void register_callback(JNIEnv *env, int i, const char *name, const char *sig) {
    if (!cb_class) cb_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/bradavan/ar/recognition/ARNativeWrapper"));
    cb[i] = (*env)->GetStaticMethodID(env, cb_class, name, sig);
}

JNIEXPORT jint JNICALL FN(InitRecognition)(JNIEnv *env, jclass c, jobject am, jstring path, jint cam_w, jint cam_h,
                                           jfloat inches, jint pw, jint ph, jint flag) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(app_path, sizeof app_path, "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    proc_w = pw;
    proc_h = ph;
    return 0; /* licence refused */
}

JNIEXPORT jboolean JNICALL FN(CheckLicense)(JNIEnv *env, jclass c, jobject am) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    (*env)->CallStaticIntMethod(env, log, (*env)->GetStaticMethodID(env, log, "w", "(Ljava/lang/String;Ljava/lang/String;)I"),
                                (*env)->NewStringUTF(env, "bradavan_recognition"), (*env)->NewStringUTF(env, "licence refused"));
    return JNI_FALSE;
}

JNIEXPORT void JNICALL FN(DecryptCalibParams)(JNIEnv *env, jclass c, jbyteArray enc, jfloatArray out) {
    unsigned char b[20];
    float f[4];
    (*env)->GetByteArrayRegion(env, enc, 0, 20, (jbyte *)b);
    for (int i = 0; i < 16; i++) b[4 + i] ^= b[i % 4];
    for (int i = 0; i < 4; i++) {
        unsigned int v = b[4 + 4 * i] | b[5 + 4 * i] << 8 | b[6 + 4 * i] << 16 | (unsigned int)b[7 + 4 * i] << 24;
        memcpy(&f[i], &v, 4);
    }
    (*env)->SetFloatArrayRegion(env, out, 0, 4, f);
}

JNIEXPORT void JNICALL FN(StartRecognition)(JNIEnv *env, jclass c) { running = 1; }
JNIEXPORT void JNICALL FN(StopRecognition)(JNIEnv *env, jclass c) { running = 0; }
JNIEXPORT jboolean JNICALL FN(RecognitionRunning)(JNIEnv *env, jclass c) { return running ? JNI_TRUE : JNI_FALSE; }

JNIEXPORT void JNICALL FN(SetRecognitionMode)(JNIEnv *env, jclass c, jint m, jboolean flag, jint limit) {
    mode = m;
    mode_flag = flag;
    mode_limit = limit;
}

JNIEXPORT void JNICALL FN(ForceMarkerSearchName)(JNIEnv *env, jclass c, jstring id) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(forced_marker, sizeof forced_marker, "%s", s);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT void JNICALL FN(SetMarkerNotFoundCallback)(JNIEnv *env, jclass c) { register_callback(env, 0, "MarkerNotFoundCallback", "()V"); }
JNIEXPORT void JNICALL FN(SetMarkerFoundCallback)(JNIEnv *env, jclass c) { register_callback(env, 1, "MarkerFoundCallback", "(Ljava/lang/String;FF)V"); }
JNIEXPORT void JNICALL FN(SetMarkerLostCallback)(JNIEnv *env, jclass c) { register_callback(env, 2, "MarkerLostCallback", "(Ljava/lang/String;)V"); }
JNIEXPORT void JNICALL FN(SetMarkerEngineToUpdateCallback)(JNIEnv *env, jclass c) { register_callback(env, 3, "MarkerEngineToUpdateCallback", "(Ljava/lang/String;)V"); }
JNIEXPORT void JNICALL FN(SetMarkerARLogoFoundCallback)(JNIEnv *env, jclass c) { register_callback(env, 4, "ARLogoFoundCallback", "(Ljava/lang/String;I)V"); }
JNIEXPORT void JNICALL FN(SetDownloadMarkerCallback)(JNIEnv *env, jclass c) { register_callback(env, 5, "DownloadMarkerCallback", "(Ljava/lang/String;)V"); }

/* Reloads the marker list from the .dat files in <appData>/markers. */
JNIEXPORT void JNICALL FN(SyncMarkersWithFolder)(JNIEnv *env, jclass c) {
    char dir_path[4200];
    snprintf(dir_path, sizeof dir_path, "%smarkers", app_path);
    pthread_mutex_lock(&lock);
    while (n_markers) free(markers[--n_markers]);
    DIR *d = app_path[0] ? opendir(dir_path) : NULL;
    for (struct dirent *e; d && (e = readdir(d));) {
        size_t len = strlen(e->d_name);
        if (len > 4 && !strcmp(e->d_name + len - 4, ".dat")) {
            e->d_name[len - 4] = 0;
            marker_add(e->d_name);
        }
    }
    if (d) closedir(d);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL FN(LoadGlobalDataset)(JNIEnv *env, jclass c, jstring name) {
    char path[4400];
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(path, sizeof path, "%smarkers_dataset/%s", app_path, s);
    (*env)->ReleaseStringUTFChars(env, name, s);
    FILE *f = app_path[0] ? fopen(path, "rb") : NULL;
    if (!f) return JNI_FALSE;
    fclose(f);
    snprintf(dataset, sizeof dataset, "%s", path);
    return JNI_TRUE;
}

/* Writes the Base64-decoded descriptor to <appData>/markers/<id>.dat and loads the marker. */
JNIEXPORT void JNICALL FN(SaveLocalMarker)(JNIEnv *env, jclass c, jstring id, jstring descriptor) {
    static const char alphabet[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char path[4400];
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    const char *b64 = (*env)->GetStringUTFChars(env, descriptor, NULL);
    unsigned char *data = malloc(strlen(b64) * 3 / 4 + 3);
    size_t n = 0;
    unsigned int acc = 0, bits = 0;
    for (const char *p = b64; *p && *p != '='; p++) {
        const char *k = strchr(alphabet, *p);
        if (!k) continue;
        acc = acc << 6 | (unsigned int)(k - alphabet);
        if ((bits += 6) >= 8) data[n++] = acc >> (bits -= 8) & 0xff;
    }
    pthread_mutex_lock(&lock);
    if (app_path[0]) {
        snprintf(path, sizeof path, "%smarkers", app_path);
        mkdir(path, 0777);
        marker_path(path, sizeof path, i);
        FILE *f = fopen(path, "wb");
        if (f) {
            fwrite(data, 1, n, f);
            fclose(f);
            marker_add(i);
        }
    }
    pthread_mutex_unlock(&lock);
    free(data);
    (*env)->ReleaseStringUTFChars(env, descriptor, b64);
    (*env)->ReleaseStringUTFChars(env, id, i);
}

JNIEXPORT void JNICALL FN(DeleteLocalMarker)(JNIEnv *env, jclass c, jstring id) {
    char path[4400];
    const char *i = (*env)->GetStringUTFChars(env, id, NULL);
    pthread_mutex_lock(&lock);
    if (app_path[0]) {
        marker_path(path, sizeof path, i);
        unlink(path);
    }
    marker_remove(i);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, i);
}

JNIEXPORT jobject JNICALL FN(GetServerBuffer)(JNIEnv *env, jclass c) {
    if (!server_buf) server_buf = calloc((size_t)proc_w * proc_h * 2, 1);
    return (*env)->NewDirectByteBuffer(env, server_buf, (jlong)proc_w * proc_h * 2);
}

/* No frame, so no descriptor to send. */
JNIEXPORT jint JNICALL FN(UpdateServerBuffer)(JNIEnv *env, jclass c) { return 0; }

JNIEXPORT jint JNICALL FN(ProcessWidth)(JNIEnv *env, jclass c) { return proc_w; }
JNIEXPORT jint JNICALL FN(ProcessHeight)(JNIEnv *env, jclass c) { return proc_h; }

/* Field of view in degrees, centred optical axis. */
JNIEXPORT void JNICALL FN(SetProjectionMatrixFOVs)(JNIEnv *env, jclass c, jfloat fov_x, jfloat fov_y) {
    set_projection(proc_w / 2.0f / tanf(fov_x * (float)M_PI / 360), proc_h / 2.0f / tanf(fov_y * (float)M_PI / 360),
                   proc_w / 2.0f, proc_h / 2.0f);
}

JNIEXPORT void JNICALL FN(SetProjectionMatrixFocals)(JNIEnv *env, jclass c, jfloat fx, jfloat fy, jfloat cx, jfloat cy) {
    set_projection(fx, fy, cx, cy);
}

JNIEXPORT void JNICALL FN(GetProjectionMatrix)(JNIEnv *env, jclass c, jfloatArray out) {
    (*env)->SetFloatArrayRegion(env, out, 0, 16, proj);
}

JNIEXPORT jboolean JNICALL FN(IsTracking)(JNIEnv *env, jclass c) { return JNI_FALSE; }

/* Not tracking: there is no pose to update or return. */
JNIEXPORT void JNICALL FN(UpdateModelViewMatrix)(JNIEnv *env, jclass c) {}
JNIEXPORT jfloatArray JNICALL FN(ModelViewMatrix)(JNIEnv *env, jclass c) { return NULL; }

/* No GL and no camera frames here: nothing to create, draw or track. */
JNIEXPORT void JNICALL FN(ForceInitCameraGL)(JNIEnv *env, jclass c, jint w, jint h) {}
JNIEXPORT void JNICALL FN(RenderCameraGL)(JNIEnv *env, jclass c, jint vw, jint vh, jint angle) {}
