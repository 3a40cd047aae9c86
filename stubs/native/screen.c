/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): screen capture input, answered through
 * AoqScreenShareManager.onScreenCaptureInputResult.
 */
#include "aoq_stub.h"

void aoq_screen_create(JNIEnv *env, aoq_engine *engine) {
}

void aoq_screen_destroy(JNIEnv *env, aoq_engine *engine) {
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetScreenCaptureEventSink(
        JNIEnv *env, jclass clazz, jlong handle, jobject manager) {
}
