/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): the voice engine's devices, driving
 * WebRtcAudioManager, WebRtcAudioRecord and WebRtcAudioTrack as the native core would.
 */
#include "aoq_stub.h"

void aoq_audio_device_create(JNIEnv *env, aoq_engine *engine) {
}

void aoq_audio_device_destroy(JNIEnv *env, aoq_engine *engine) {
}
