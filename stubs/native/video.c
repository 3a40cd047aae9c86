/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): render views, video codec configs, external
 * video frames, the video frame observer and the send switch. Nothing is drawn or encoded.
 */
#include "aoq_stub.h"

void aoq_video_create(JNIEnv *env, aoq_engine *engine) {
}

void aoq_video_destroy(JNIEnv *env, aoq_engine *engine) {
}

void aoq_video_on_frame(JNIEnv *env, aoq_engine *engine, int track, int format, int width, int height, int rotation,
                        const uint8_t *data, int size, long long timestamp) {
}

void aoq_video_on_texture(JNIEnv *env, aoq_engine *engine, int track, int texture_id, int width, int height,
                          int rotation, const float *matrix, long long timestamp) {
}

static int observer_count;

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateVideoFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz) {
    return ++observer_count;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyVideoFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz,
                                                                                                         jlong handle) {
}
