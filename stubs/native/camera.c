/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): camera capture through VideoCaptureJNI.
 * Internal capture creates a VideoCaptureJNI whose native handle is the engine handle, inits and
 * starts it, and turns its onStarted/onStopped/onError into onVideoDeviceStateChanged. Its frames
 * go to video.c (the observer) and count as sent video. External capture only marks the video
 * track as fed by pushed frames.
 */
#include "aoq_stub.h"

#include <limits.h>
#include <stdlib.h>
#include <string.h>

#define TAG "AoqCamera"
#define CAPTURE_CLASS "com/dralelio/component/capture/VideoCaptureJNI"
#define ENGINE_CLASS "com/alibaba/aoq/clientsdk/AoqClientEngine$"
#define STATE_CLASS ENGINE_CLASS "AoqVideoDeviceState"
#define STATE_CODE_CLASS ENGINE_CLASS "AoqVideoDeviceStateCode"

/* AoqVideoDeviceStateCode values. */
enum { STATE_STARTED = 2, STATE_STOPPED = 4, STATE_FAIL = 5 };
/* AoqCameraDirection values. */
enum { DIRECTION_FRONT = 0, DIRECTION_BACK = 1 };
/* VideoCaptureDeviceErrorType event codes. */
enum { DEVICE_OPEN_FAILED = 1, DEVICE_OPEN_FAILED_PERMISSION = 2, DEVICE_OPEN_FAILED_INTERRUPT = 3 };
/* AoqErrorCode values of the camera. */
enum { CAMERA_OPEN_FAIL = 221, CAMERA_AUTH_FAILED = 222, CAMERA_OCCUPIED = 223 };
/* android.graphics.ImageFormat.NV21, and AoqVideoPixelFormat NV21. */
enum { ANDROID_NV21 = 17, FORMAT_NV21 = 3 };

typedef struct {
    jobject capture;          /* global ref to the running VideoCaptureJNI, or NULL */
    long long frames;
    int width, height, rotation, facing;   /* of the last frame, to log changes */
} camera_state;

void aoq_camera_create(JNIEnv *env, aoq_engine *engine) {
    engine->camera = calloc(1, sizeof(camera_state));
}

/* Capture callbacks running on this thread; each holds its capture's read lock while it runs. */
static __thread int callback_depth;

/*
 * Destroys the capture. When destroy timed out draining its callbacks, one may still be using the
 * engine's state, so the drain is awaited; not on a capture callback's own thread, which would
 * wait for itself.
 */
static void destroy_capture(JNIEnv *env, jclass cls, jobject capture) {
    jboolean drained = (*env)->CallBooleanMethod(env, capture, (*env)->GetMethodID(env, cls, "destroy", "()Z"));
    if (aoq_check_exception(env, "VideoCaptureJNI.destroy")) drained = JNI_FALSE;
    if (!drained && callback_depth == 0) {
        aoq_log(AOQ_LOG_WARN, TAG, "a capture callback is still running, waiting for it");
        (*env)->CallVoidMethod(env, capture, (*env)->GetMethodID(env, cls, "awaitCallbacksDrained", "()V"));
        aoq_check_exception(env, "VideoCaptureJNI.awaitCallbacksDrained");
    }
}

/* Stops and destroys the capture: stop reports stopped through onStopped, destroy drains callbacks. */
static void release_capture(JNIEnv *env, jobject capture) {
    jclass cls = aoq_class(env, CAPTURE_CLASS);
    if (cls == NULL) return;
    (*env)->CallVoidMethod(env, capture, (*env)->GetMethodID(env, cls, "stop", "()V"));
    aoq_check_exception(env, "VideoCaptureJNI.stop");
    destroy_capture(env, cls, capture);
}

/* Takes the capture out of the state, so only one caller stops it. */
static jobject take_capture(aoq_engine *engine) {
    camera_state *cam = engine->camera;
    pthread_mutex_lock(&engine->lock);
    jobject capture = cam->capture;
    cam->capture = NULL;
    pthread_mutex_unlock(&engine->lock);
    return capture;
}

void aoq_camera_destroy(JNIEnv *env, aoq_engine *engine) {
    camera_state *cam = engine->camera;
    if (cam == NULL) return;
    jobject capture = take_capture(engine);
    if (capture) {
        release_capture(env, capture);
        (*env)->DeleteGlobalRef(env, capture);
    }
    engine->camera = NULL;
    free(cam);
}

static void notify_state(JNIEnv *env, aoq_engine *engine, int code, int reason) {
    jobject listener = aoq_engine_listener(env, engine);
    if (listener == NULL) return;
    jclass state_class = aoq_class(env, STATE_CLASS);
    jclass code_class = aoq_class(env, STATE_CODE_CLASS);
    if (state_class && code_class) {
        jobject state = (*env)->NewObject(env, state_class, (*env)->GetMethodID(env, state_class, "<init>", "()V"));
        jobject value = (*env)->CallStaticObjectMethod(
                env, code_class, (*env)->GetStaticMethodID(env, code_class, "fromValue", "(I)L" STATE_CODE_CLASS ";"), code);
        if (!aoq_check_exception(env, "AoqVideoDeviceState")) {
            (*env)->SetObjectField(env, state, (*env)->GetFieldID(env, state_class, "state", "L" STATE_CODE_CLASS ";"), value);
            (*env)->SetIntField(env, state, (*env)->GetFieldID(env, state_class, "reason", "I"), reason);
            jclass cls = (*env)->GetObjectClass(env, listener);
            jmethodID mid = (*env)->GetMethodID(env, cls, "onVideoDeviceStateChanged", "(L" STATE_CLASS ";)V");
            if (!aoq_check_exception(env, "onVideoDeviceStateChanged")) {
                (*env)->CallVoidMethod(env, listener, mid, state);
                aoq_check_exception(env, "onVideoDeviceStateChanged");
            }
            (*env)->DeleteLocalRef(env, cls);
        }
        (*env)->DeleteLocalRef(env, value);
        (*env)->DeleteLocalRef(env, state);
    }
    (*env)->DeleteLocalRef(env, listener);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStartVideoCapture(
        JNIEnv *env, jclass clazz, jlong handle, jint width, jint height, jint fps, jboolean is_external, jint direction) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL || engine->camera == NULL) return AOQ_STATE_INVALID;
    camera_state *cam = engine->camera;
    if (is_external) {
        pthread_mutex_lock(&engine->lock);
        engine->video_external_capture = 1;
        pthread_mutex_unlock(&engine->lock);
        aoq_log(AOQ_LOG_INFO, TAG, "startVideoCapture: external, %dx%d@%d", width, height, fps);
        return AOQ_OK;
    }
    pthread_mutex_lock(&engine->lock);
    int running = cam->capture != NULL;
    int orientation = engine->orientation;
    pthread_mutex_unlock(&engine->lock);
    if (running) return AOQ_STATE_INVALID;

    jclass cls = aoq_class(env, CAPTURE_CLASS);
    if (cls == NULL) return AOQ_STATE_INVALID;
    jobject local = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), handle);
    if (aoq_check_exception(env, "VideoCaptureJNI") || local == NULL) return AOQ_STATE_INVALID;
    jobject capture = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    pthread_mutex_lock(&engine->lock);
    cam->capture = capture;
    cam->frames = 0;
    cam->width = cam->height = cam->rotation = cam->facing = -1;
    pthread_mutex_unlock(&engine->lock);

    int source = direction == DIRECTION_BACK ? 0 : 1;
    aoq_log(AOQ_LOG_INFO, TAG, "startVideoCapture: camera %d, %dx%d@%d, rotation %d", source, width, height, fps,
            orientation);
    (*env)->CallVoidMethod(env, capture,
                           (*env)->GetMethodID(env, cls, "init",
                                               "(IIIIIIZZFLandroid/content/Context;Lorg/webrtc/aoq/SurfaceTextureHelper;I)V"),
                           source, width, height, fps, orientation, 0, JNI_FALSE, JNI_FALSE, 1.0f, engine->context, NULL, 0);
    int ret = aoq_check_exception(env, "VideoCaptureJNI.init") ? -1 : 0;
    if (ret == 0) {
        ret = (*env)->CallIntMethod(env, capture, (*env)->GetMethodID(env, cls, "start", "(I)I"), -1);
        if (aoq_check_exception(env, "VideoCaptureJNI.start")) ret = -1;
    }
    if (ret != 0) {
        /* The capture has already told why through onError; it is dropped without a stop. */
        aoq_log(AOQ_LOG_ERROR, TAG, "startVideoCapture: camera %d failed to start (%d)", source, ret);
        capture = take_capture(engine);
        if (capture) {
            destroy_capture(env, cls, capture);
            (*env)->DeleteGlobalRef(env, capture);
        }
        return CAMERA_OPEN_FAIL;
    }
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStopVideoCapture(JNIEnv *env, jclass clazz,
                                                                                              jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL || engine->camera == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&engine->lock);
    int external = engine->video_external_capture;
    engine->video_external_capture = 0;
    pthread_mutex_unlock(&engine->lock);
    jobject capture = take_capture(engine);
    if (capture == NULL) {
        if (external) aoq_log(AOQ_LOG_INFO, TAG, "stopVideoCapture: external");
        return external ? AOQ_OK : AOQ_STATE_INVALID;
    }
    camera_state *cam = engine->camera;
    aoq_log(AOQ_LOG_INFO, TAG, "stopVideoCapture: %lld frames captured", cam->frames);
    release_capture(env, capture);
    (*env)->DeleteGlobalRef(env, capture);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSwitchCamera(JNIEnv *env, jclass clazz,
                                                                                          jlong handle, jint direction) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL || engine->camera == NULL) return AOQ_STATE_INVALID;
    camera_state *cam = engine->camera;
    jclass cls = aoq_class(env, CAPTURE_CLASS);
    pthread_mutex_lock(&engine->lock);
    jobject capture = cam->capture ? (*env)->NewLocalRef(env, cam->capture) : NULL;
    pthread_mutex_unlock(&engine->lock);
    if (capture == NULL || cls == NULL) return AOQ_STATE_INVALID;
    int want = direction == DIRECTION_BACK ? 0 : 1;
    jmethodID get_source = (*env)->GetMethodID(env, cls, "getCameraSource", "()I");
    int source = (*env)->CallIntMethod(env, capture, get_source);
    aoq_check_exception(env, "VideoCaptureJNI.getCameraSource");
    /* VideoCaptureJNI.switchCamera toggles, so it is called only when the other camera is asked for. */
    if (source != want) {
        (*env)->CallVoidMethod(env, capture, (*env)->GetMethodID(env, cls, "switchCamera", "()V"));
        aoq_check_exception(env, "VideoCaptureJNI.switchCamera");
        source = (*env)->CallIntMethod(env, capture, get_source);
        aoq_check_exception(env, "VideoCaptureJNI.getCameraSource");
    }
    aoq_log(AOQ_LOG_INFO, TAG, "switchCamera: camera %d", source);
    (*env)->DeleteLocalRef(env, capture);
    return AOQ_OK;
}

/* ---- VideoCaptureJNI's natives; the handle it holds is the engine handle ---- */

static aoq_engine *capture_engine(JNIEnv *env, jobject thiz) {
    jclass cls = aoq_class(env, CAPTURE_CLASS);
    if (cls == NULL) return NULL;
    jlong handle = (*env)->CallLongMethod(env, thiz, (*env)->GetMethodID(env, cls, "getVideoHandler", "()J"));
    if (aoq_check_exception(env, "VideoCaptureJNI.getVideoHandler")) return NULL;
    aoq_engine *engine = aoq_engine_get(handle);
    return engine && engine->camera ? engine : NULL;
}

JNIEXPORT jint JNICALL Java_com_dralelio_component_capture_VideoCaptureJNI_onStarted(JNIEnv *env, jobject thiz) {
    aoq_engine *engine = capture_engine(env, thiz);
    if (engine == NULL) return AOQ_STATE_INVALID;
    aoq_log(AOQ_LOG_INFO, TAG, "camera started");
    callback_depth++;
    notify_state(env, engine, STATE_STARTED, 0);
    callback_depth--;
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_dralelio_component_capture_VideoCaptureJNI_onStopped(JNIEnv *env, jobject thiz) {
    aoq_engine *engine = capture_engine(env, thiz);
    if (engine == NULL) return AOQ_STATE_INVALID;
    aoq_log(AOQ_LOG_INFO, TAG, "camera stopped");
    callback_depth++;
    notify_state(env, engine, STATE_STOPPED, 0);
    callback_depth--;
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_dralelio_component_capture_VideoCaptureJNI_onError(JNIEnv *env, jobject thiz, jint code,
                                                                                  jstring jmsg) {
    aoq_engine *engine = capture_engine(env, thiz);
    if (engine == NULL) return AOQ_STATE_INVALID;
    int reason = code == DEVICE_OPEN_FAILED_PERMISSION ? CAMERA_AUTH_FAILED
                 : code == DEVICE_OPEN_FAILED_INTERRUPT ? CAMERA_OCCUPIED
                                                        : CAMERA_OPEN_FAIL;
    const char *msg = jmsg ? (*env)->GetStringUTFChars(env, jmsg, NULL) : NULL;
    aoq_log(AOQ_LOG_ERROR, TAG, "camera error %d (reason %d): %s", code, reason, msg ? msg : "");
    if (msg) (*env)->ReleaseStringUTFChars(env, jmsg, msg);
    callback_depth++;
    notify_state(env, engine, STATE_FAIL, reason);
    callback_depth--;
    return AOQ_OK;
}

/* Counts the frame and logs the first one and every change of size, rotation or camera. */
static void note_frame(aoq_engine *engine, const char *kind, int facing, int width, int height, int rotation) {
    camera_state *cam = engine->camera;
    pthread_mutex_lock(&engine->lock);
    int changed = cam->width != width || cam->height != height || cam->rotation != rotation || cam->facing != facing;
    cam->frames++;
    cam->width = width;
    cam->height = height;
    cam->rotation = rotation;
    cam->facing = facing;
    pthread_mutex_unlock(&engine->lock);
    if (changed) {
        aoq_log(AOQ_LOG_INFO, TAG, "camera %d %s frame %dx%d rotation %d", facing, kind, width, height, rotation);
    }
}

JNIEXPORT jint JNICALL Java_com_dralelio_component_capture_VideoCaptureJNI_onData(
        JNIEnv *env, jobject thiz, jbyteArray frame, jlong timestamp, jint facing, jint rotation, jint width, jint height,
        jint format) {
    aoq_engine *engine = capture_engine(env, thiz);
    if (engine == NULL || frame == NULL) return AOQ_STATE_INVALID;
    if (format != ANDROID_NV21 || width <= 0 || height <= 0) return AOQ_PARAM_INVALID;
    jsize size = (*env)->GetArrayLength(env, frame);
    int64_t frame_size = (int64_t) width * height * 3 / 2;
    if (frame_size > INT_MAX || size < frame_size) return AOQ_PARAM_INVALID;
    note_frame(engine, "NV21", facing, width, height, rotation);
    jbyte *data = (*env)->GetByteArrayElements(env, frame, NULL);
    callback_depth++;
    aoq_video_on_frame(env, engine, AOQ_TRACK_VIDEO, FORMAT_NV21, width, height, rotation, (const uint8_t *) data,
                       (int) frame_size, timestamp);
    callback_depth--;
    (*env)->ReleaseByteArrayElements(env, frame, data, JNI_ABORT);
    /* The observer may have stopped the capture or destroyed the engine. */
    engine = capture_engine(env, thiz);
    if (engine) aoq_count_sent(engine, AOQ_TRACK_VIDEO, frame_size);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_dralelio_component_capture_VideoCaptureJNI_onTexture(
        JNIEnv *env, jobject thiz, jint texture_id, jlong timestamp, jint facing, jint rotation, jint width, jint height,
        jint type, jfloatArray matrix) {
    aoq_engine *engine = capture_engine(env, thiz);
    if (engine == NULL) return AOQ_STATE_INVALID;
    if (width <= 0 || height <= 0 || matrix == NULL || (*env)->GetArrayLength(env, matrix) < 16) return AOQ_PARAM_INVALID;
    note_frame(engine, "texture", facing, width, height, rotation);
    float values[16];
    (*env)->GetFloatArrayRegion(env, matrix, 0, 16, values);
    callback_depth++;
    aoq_video_on_texture(env, engine, AOQ_TRACK_VIDEO, texture_id, width, height, rotation, values, timestamp);
    callback_depth--;
    /* A texture frame would be sent as its I420 picture; the observer may have stopped the capture. */
    engine = capture_engine(env, thiz);
    if (engine) aoq_count_sent(engine, AOQ_TRACK_VIDEO, (long long) width * height * 3 / 2);
    return AOQ_OK;
}

/* A new device orientation for the running camera; its frames then carry the new rotation. */
void aoq_camera_set_orientation(JNIEnv *env, aoq_engine *engine, int degrees) {
    camera_state *cam = engine ? engine->camera : NULL;
    jclass cls = aoq_class(env, CAPTURE_CLASS);
    if (cam == NULL || cls == NULL) return;
    pthread_mutex_lock(&engine->lock);
    jobject capture = cam->capture ? (*env)->NewLocalRef(env, cam->capture) : NULL;
    pthread_mutex_unlock(&engine->lock);
    if (capture == NULL) return;
    (*env)->CallVoidMethod(env, capture, (*env)->GetMethodID(env, cls, "setOrientation", "(I)V"), degrees);
    aoq_check_exception(env, "VideoCaptureJNI.setOrientation");
    (*env)->DeleteLocalRef(env, capture);
}
