/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): screen capture input, answered through
 * AoqScreenShareManager.onScreenCaptureInputResult.
 *
 * The manager set by nativeSetScreenCaptureEventSink is kept per engine. nativeSetScreenCaptureInput
 * switches engine->screen_input_on, which video.c checks for every frame pushed on the screen track
 * (the screen's texture frames come through nativePushExternalVideoFrame like external ones), and
 * answers the manager at once. Diagnostics from the Java side go to the log.
 */
#include <stdlib.h>

#include "aoq_stub.h"

#define TAG "ScreenStub"

typedef struct {
    jobject manager;     /* global ref to the AoqScreenShareManager, or NULL; guarded by engine->lock */
} screen_state;

void aoq_screen_create(JNIEnv *env, aoq_engine *engine) {
    engine->screen = calloc(1, sizeof(screen_state));
}

void aoq_screen_destroy(JNIEnv *env, aoq_engine *engine) {
    screen_state *st = engine->screen;
    pthread_mutex_lock(&engine->lock);
    engine->screen_input_on = 0;
    engine->screen = NULL;
    pthread_mutex_unlock(&engine->lock);
    if (st == NULL) return;
    if (st->manager) (*env)->DeleteGlobalRef(env, st->manager);
    free(st);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetScreenCaptureEventSink(
        JNIEnv *env, jclass clazz, jlong handle, jobject manager) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL || engine->screen == NULL) return;
    screen_state *st = engine->screen;
    jobject ref = manager ? (*env)->NewGlobalRef(env, manager) : NULL;
    pthread_mutex_lock(&engine->lock);
    jobject old = st->manager;
    st->manager = ref;
    pthread_mutex_unlock(&engine->lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    aoq_log(AOQ_LOG_INFO, TAG, "setScreenCaptureEventSink: %s", ref ? "set" : "cleared");
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetScreenCaptureInput(
        JNIEnv *env, jclass clazz, jlong handle, jboolean enable) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL || engine->screen == NULL) return AOQ_STATE_INVALID;
    screen_state *st = engine->screen;
    jobject manager = NULL;
    pthread_mutex_lock(&engine->lock);
    engine->screen_input_on = enable ? 1 : 0;
    if (st->manager) manager = (*env)->NewLocalRef(env, st->manager);
    pthread_mutex_unlock(&engine->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "screen input %s", enable ? "on" : "off");

    /* The manager posts the answer to its control thread, so answering from this call is safe. */
    if (manager) {
        jclass cls = aoq_class(env, "com/alibaba/aoq/clientsdk/screenshare/AoqScreenShareManager");
        jmethodID mid = cls ? (*env)->GetMethodID(env, cls, "onScreenCaptureInputResult", "(ZI)V") : NULL;
        if (!aoq_check_exception(env, "onScreenCaptureInputResult") && mid) {
            (*env)->CallVoidMethod(env, manager, mid, enable, (jint) AOQ_OK);
            aoq_check_exception(env, "onScreenCaptureInputResult");
        }
        (*env)->DeleteLocalRef(env, manager);
    }
    return AOQ_OK;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeReportScreenCaptureDiagnostic(
        JNIEnv *env, jclass clazz, jlong handle, jlong capture_id, jstring jmode, jstring jstage, jint code,
        jstring jdetail, jlong elapsed_ms) {
    if (aoq_engine_get(handle) == NULL) return;
    const char *mode = jmode ? (*env)->GetStringUTFChars(env, jmode, NULL) : NULL;
    const char *stage = jstage ? (*env)->GetStringUTFChars(env, jstage, NULL) : NULL;
    const char *detail = jdetail ? (*env)->GetStringUTFChars(env, jdetail, NULL) : NULL;
    aoq_log(code == 0 ? AOQ_LOG_INFO : AOQ_LOG_WARN, TAG,
            "screen diagnostic capture=%lld mode=%s stage=%s code=%d elapsedMs=%lld %s",
            (long long) capture_id, mode ? mode : "", stage ? stage : "", (int) code, (long long) elapsed_ms,
            detail ? detail : "");
    if (mode) (*env)->ReleaseStringUTFChars(env, jmode, mode);
    if (stage) (*env)->ReleaseStringUTFChars(env, jstage, stage);
    if (detail) (*env)->ReleaseStringUTFChars(env, jdetail, detail);
}
