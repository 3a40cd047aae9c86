/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): audio files (through MediaCodecAudioDemuxer and
 * MediaCodecAudioDecoder), external audio streams, the audio frame observer and the audio codec
 * configs.
 */
#include "aoq_stub.h"

#include <string.h>

void aoq_audio_media_create(JNIEnv *env, aoq_engine *engine) {
}

void aoq_audio_media_destroy(JNIEnv *env, aoq_engine *engine) {
}

void aoq_audio_media_mix_playout(aoq_engine *engine, int16_t *pcm, int frames, int channels, int sample_rate) {
    memset(pcm, 0, (size_t) frames * channels * sizeof(int16_t));
}

void aoq_audio_media_on_captured(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels,
                                 int sample_rate) {
}

void aoq_audio_media_on_playback(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels,
                                 int sample_rate) {
}

static int observer_count;

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateAudioFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz) {
    return ++observer_count;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyAudioFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz,
                                                                                                         jlong handle) {
}
