/* Stands in for the native renderer (libbradavan_rendering), which is not rebuilt here. It draws
 * nothing and never calls back into Java; it keeps what the calls give it (setup values, projection,
 * viewport, the marker found, the scenes of AddSceneInfo with the media loaded into them, the texture
 * ids it hands out, the media status records and the last frame's pose) and answers from that.
 * Drags move the scene drawn on a target across the screen and pinches scale it, as a user would.
 * Matrices are column-major, the camera looking down -z. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_bradavan_ar_rendering_RenderingNativeWrapper_##name

typedef struct { char *key, media[2048]; } scene_t; /* media: "|id|id|" */
typedef struct { char *key; jint tex, status, width, height; } media_t; /* tex 0: none handed out */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char app_path[4096], marker_found[512];
static jint scene_info_interval, settings[7], next_tex;
static jlong max_ram, free_ram;
static jboolean gl_ready, frame_on_target; /* the last frame was drawn on a marker */
static float proj[16] = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1}, mv[16] = {1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1}, pmv[16];
static float extent_w, extent_h; /* size of the last target drawn: the scene spans it */
static float touch_scale = 1, touch_shift[2]; /* pinch factor and drag offset in pixels since the scene was added */
static scene_t *scenes;
static media_t *media;
static int n_scenes, n_media, newest_scene = -1; /* Create3DObject loads into the newest scene */

static media_t *media_get(const char *key) {
    for (int i = 0; i < n_media; i++) if (!strcmp(media[i].key, key)) return &media[i];
    media = realloc(media, (n_media + 1) * sizeof *media);
    media[n_media] = (media_t){strdup(key), 0, 5, 0, 0};
    return &media[n_media++];
}

static void update_pmv(void) {
    for (int c = 0; c < 4; c++)
        for (int r = 0; r < 4; r++) {
            float s = 0;
            for (int k = 0; k < 4; k++) s += proj[k * 4 + r] * mv[c * 4 + k];
            pmv[c * 4 + r] = s;
        }
}

static void get_floats(JNIEnv *env, jfloatArray a, float *out) { (*env)->GetFloatArrayRegion(env, a, 0, 16, out); }

FN(void, SetupRendering)(JNIEnv *env, jclass c, jint interval, jstring path, jlong ram) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    scene_info_interval = interval;
    snprintf(app_path, sizeof app_path, "%s", p);
    max_ram = ram;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(void, SetFreeRAM)(JNIEnv *env, jclass c, jlong ram) { free_ram = ram; }

FN(void, InitRendering)(JNIEnv *env, jclass c, jfloatArray p) {
    pthread_mutex_lock(&lock);
    get_floats(env, p, proj);
    gl_ready = JNI_TRUE;
    update_pmv();
    pthread_mutex_unlock(&lock);
}

/* The context's objects are gone: texture ids handed out so far are no longer valid. */
FN(void, ResetRendering)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    gl_ready = JNI_FALSE;
    for (int i = 0; i < n_media; i++) media[i].tex = 0;
    pthread_mutex_unlock(&lock);
}

FN(jint, GetOpenGlEsVersionNative)(JNIEnv *env, jclass c) { return gl_ready ? 2 : 0; }

FN(void, UpdateProjectionMatrix)(JNIEnv *env, jclass c, jfloatArray p) {
    pthread_mutex_lock(&lock);
    get_floats(env, p, proj);
    pthread_mutex_unlock(&lock);
}

FN(void, UpdateRendering2)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    update_pmv();
    pthread_mutex_unlock(&lock);
}

/* camera width, height, screen width, height, viewport width, height, angle */
FN(void, UpdateRendering)(JNIEnv *env, jclass c, jint cw, jint ch, jint sw, jint sh, jint vw, jint vh, jint angle) {
    pthread_mutex_lock(&lock);
    jint v[7] = {cw, ch, sw, sh, vw, vh, angle};
    memcpy(settings, v, sizeof v);
    pthread_mutex_unlock(&lock);
}

FN(void, MarkerFound)(JNIEnv *env, jclass c, jstring id) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    pthread_mutex_lock(&lock);
    snprintf(marker_found, sizeof marker_found, "%s", s);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, id, s);
}

/* Registers the scene under the renderer's key; nothing is drawn, so only the key is kept, and a key
 * seen again forgets the media loaded into it. */
FN(void, AddSceneInfo)(JNIEnv *env, jclass c, jstring key, jstring id, jstring script, jint linked_id, jstring table, jboolean rec_only) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < n_scenes && strcmp(scenes[i].key, k)) i++;
    if (i == n_scenes) {
        scenes = realloc(scenes, ++n_scenes * sizeof *scenes);
        scenes[i].key = strdup(k);
    }
    scenes[i].media[0] = 0;
    newest_scene = i;
    touch_scale = 1;
    touch_shift[0] = touch_shift[1] = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

/* Loads the media file of mediaId into the newest scene when the file is readable. */
FN(void, Create3DObject)(JNIEnv *env, jclass c, jstring media_id, jstring path, jstring separator) {
    const char *m = (*env)->GetStringUTFChars(env, media_id, NULL), *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    if (newest_scene >= 0 && access(p, R_OK) == 0) {
        char *list = scenes[newest_scene].media, item[520];
        snprintf(item, sizeof item, "|%s|", m);
        if (!strstr(list, item) && strlen(list) + strlen(item) < sizeof scenes->media)
            strcat(list, list[0] ? item + 1 : item);
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, media_id, m);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

FN(void, ClearRAM)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n_scenes; i++) scenes[i].media[0] = 0;
    pthread_mutex_unlock(&lock);
}

/* "<true|false>|mediaId|...": true when the scene is registered and belongs to the marker found. */
FN(jstring, IsRenderingMarkerScene)(JNIEnv *env, jclass c, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    char answer[2100] = "false";
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n_scenes; i++)
        if (!strcmp(scenes[i].key, k)) {
            size_t n = strlen(marker_found);
            int found = n > 0 && !strncmp(k, marker_found, n) && (k[n] == 0 || k[n] == '_');
            size_t len = strlen(scenes[i].media);
            snprintf(answer, sizeof answer, "%s%.*s", found ? "true" : "false", (int) (len ? len - 1 : 0), scenes[i].media);
        }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return (*env)->NewStringUTF(env, answer);
}

/* The texture id of the video key, handing out a new one when it has none in this context. */
FN(jint, GetExternTextureID)(JNIEnv *env, jclass c, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    media_t *m = media_get(k);
    if (m->tex == 0) m->tex = ++next_tex;
    jint tex = m->tex;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return tex;
}

/* The video key that texture id (decimal) was handed out for, or "null". */
FN(jstring, GetVideoId)(JNIEnv *env, jclass c, jstring id) {
    const char *s = (*env)->GetStringUTFChars(env, id, NULL);
    jint tex = atoi(s);
    (*env)->ReleaseStringUTFChars(env, id, s);
    jstring answer = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < n_media && !answer; i++)
        if (tex > 0 && media[i].tex == tex) answer = (*env)->NewStringUTF(env, media[i].key);
    pthread_mutex_unlock(&lock);
    return answer ? answer : (*env)->NewStringUTF(env, "null");
}

/* Little-endian {status} for audio, {status, width, height} for video. */
FN(void, SetAudioVideoStatus)(JNIEnv *env, jclass c, jstring key, jbyteArray record) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    jint len = (*env)->GetArrayLength(env, record), v[3] = {5, 0, 0};
    unsigned char b[12] = {0};
    (*env)->GetByteArrayRegion(env, record, 0, len < 12 ? len : 12, (jbyte *) b);
    for (int i = 0; i < 3 && 4 * i + 4 <= len; i++) v[i] = b[4 * i] | b[4 * i + 1] << 8 | b[4 * i + 2] << 16 | (jint) b[4 * i + 3] << 24;
    pthread_mutex_lock(&lock);
    media_t *m = media_get(k);
    m->status = v[0];
    m->width = v[1];
    m->height = v[2];
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

FN(void, RenderFrame)(JNIEnv *env, jclass c, jboolean tracking, jstring marker, jfloat w, jfloat h, jfloatArray model_view) {
    const char *s = (*env)->GetStringUTFChars(env, marker, NULL);
    pthread_mutex_lock(&lock);
    frame_on_target = tracking && s[0];
    if (w > 0 && h > 0) { extent_w = w; extent_h = h; }
    get_floats(env, model_view, mv);
    update_pmv();
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, marker, s);
}

FN(jfloatArray, GetSceneExtent)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    float e[4] = {-extent_w * touch_scale / 2, extent_w * touch_scale / 2, -extent_h * touch_scale / 2, extent_h * touch_scale / 2};
    pthread_mutex_unlock(&lock);
    jfloatArray out = (*env)->NewFloatArray(env, 4);
    (*env)->SetFloatArrayRegion(env, out, 0, 4, e);
    return out;
}

/* A tap hits the scene when it falls inside the viewport box of the scene's corners in the last
 * frame drawn on a target; the answer is then the key of the first video with a player, else "null".
 * Drags ([dx, dy]) and pinches ([factor]) on that scene move and scale it, and select nothing. */
FN(jstring, ProcessTouchEvent)(JNIEnv *env, jclass c, jstring event, jfloatArray coords) {
    const char *ev = (*env)->GetStringUTFChars(env, event, NULL);
    int tap = !strcmp(ev, "singletap") || !strcmp(ev, "doubletap"), drag = !strcmp(ev, "drag"), pinch = !strcmp(ev, "scale");
    (*env)->ReleaseStringUTFChars(env, event, ev);
    float p[2] = {1, 0};
    (*env)->GetFloatArrayRegion(env, coords, 0, (*env)->GetArrayLength(env, coords) < 2 ? 1 : 2, p);
    jstring answer = NULL;
    pthread_mutex_lock(&lock);
    if (frame_on_target && drag) { touch_shift[0] += p[0]; touch_shift[1] += p[1]; }
    if (frame_on_target && pinch) touch_scale *= p[0];
    if (tap && frame_on_target && extent_w > 0) {
        float x0 = 1e30f, x1 = -1e30f, y0 = 1e30f, y1 = -1e30f;
        int visible = 1;
        for (int i = 0; i < 4 && visible; i++) {
            float v[2] = {(i & 1 ? 0.5f : -0.5f) * extent_w * touch_scale, (i & 2 ? 0.5f : -0.5f) * extent_h * touch_scale}, clip[4];
            for (int r = 0; r < 4; r++) clip[r] = pmv[r] * v[0] + pmv[4 + r] * v[1] + pmv[12 + r];
            visible = clip[3] > 0;
            float x = (clip[0] / clip[3] + 1) / 2 * settings[4] + touch_shift[0], y = (1 - clip[1] / clip[3]) / 2 * settings[5] + touch_shift[1];
            x0 = x < x0 ? x : x0; x1 = x > x1 ? x : x1;
            y0 = y < y0 ? y : y0; y1 = y > y1 ? y : y1;
        }
        if (visible && p[0] >= x0 && p[0] <= x1 && p[1] >= y0 && p[1] <= y1)
            for (int i = 0; i < n_media && !answer; i++)
                if (media[i].tex > 0 && media[i].status != 5) answer = (*env)->NewStringUTF(env, media[i].key);
    }
    pthread_mutex_unlock(&lock);
    return answer ? answer : (*env)->NewStringUTF(env, "null");
}
