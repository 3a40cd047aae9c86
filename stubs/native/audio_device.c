/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): the voice engine's devices, driving
 * WebRtcAudioManager, WebRtcAudioRecord and WebRtcAudioTrack as the native core would.
 * Captured blocks are muted here when asked, measured for the local volume indication, counted
 * as sent audio and handed to audio_media.c; playout blocks are filled by audio_media.c's mix
 * (silence while paused) and handed back to it. Routing, interruption and focus events from
 * WebRtcAudioManager go to the listener.
 */
#include "aoq_stub.h"

#include <math.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#define TAG "AoqAudioDevice"

#define MANAGER_CLASS "org/webrtc/aoq/voiceengine/WebRtcAudioManager"
#define RECORD_CLASS "org/webrtc/aoq/voiceengine/WebRtcAudioRecord"
#define TRACK_CLASS "org/webrtc/aoq/voiceengine/WebRtcAudioTrack"
#define ENGINE_CLASS "com/alibaba/aoq/clientsdk/AoqClientEngine$"
#define STATE_CODE_CLASS ENGINE_CLASS "AoqAudioDeviceStateCode"

/* android.media values. */
enum { AUDIO_SOURCE_MIC = 1, AUDIO_SOURCE_VOICE_COMMUNICATION = 7 };
enum { STREAM_VOICE_CALL = 0, STREAM_MUSIC = 3 };
enum { MODE_NORMAL = 0, MODE_IN_COMMUNICATION = 3 };
enum { USAGE_VOICE_COMMUNICATION = 2 };

/* WebRtcAudioRecord.startRecording's answer when RECORD_AUDIO is missing. */
#define RECORD_ERROR_NO_PERMISSION (-1001)

/* AoqAudioDeviceStateCode values. */
enum {
    RECORD_STARTING = 1, RECORD_STARTED = 2, RECORD_STOPPING = 3, RECORD_STOPPED = 4, RECORD_FAIL = 5,
    PLAY_STARTING = 6, PLAY_STARTED = 7, PLAY_STOPPING = 8, PLAY_STOPPED = 9, PLAY_FAIL = 10
};

/* What a capture or playout runs on. */
enum { DEVICE_OFF = 0, DEVICE_INTERNAL = 1, DEVICE_EXTERNAL = 2 };

typedef struct {
    pthread_mutex_t lock;
    jobject manager;                 /* WebRtcAudioManager, global ref */

    /* What WebRtcAudioManager's nativeCache* calls reported. */
    int hardware_aec, hardware_agc, hardware_ns;
    int low_latency_output, low_latency_input, pro_audio;
    int record_sample_rate, record_channels, record_buffer_frames;
    int playout_sample_rate, playout_channels, playout_buffer_frames;
    int media_volume, voice_volume;

    /* Devices using the router; the first starts it, the last stops it. */
    int routing_users;

    /* Capture. */
    int capture;                     /* DEVICE_* */
    jobject record;                  /* WebRtcAudioRecord, global ref */
    int16_t *record_buffer;
    long record_capacity;
    int capture_sample_rate, capture_channels;

    /* Local volume indication; interval 0 is off. */
    int volume_interval_ms, volume_smooth, volume_report_speech;
    long long volume_frames;         /* frames measured in the running interval */
    double volume_energy;            /* sum of squared samples in the running interval */
    long long volume_samples;
    int volume_level;                /* smoothed level, 0..100 */

    /* Playout. */
    int playout;                     /* DEVICE_* */
    jobject track;                   /* WebRtcAudioTrack, global ref */
    int16_t *playout_buffer;
    long playout_capacity;
    int playout_used_sample_rate, playout_used_channels;
    int paused;
} audio_device;

static aoq_engine *engine_of(jlong handle, audio_device **ad) {
    aoq_engine *engine = aoq_engine_get(handle);
    *ad = engine ? (audio_device *) engine->audio_device : NULL;
    return *ad ? engine : NULL;
}

/* ---- Calls into Java ---- */

static jmethodID find_method(JNIEnv *env, const char *class_name, const char *name, const char *sig) {
    jclass cls = aoq_class(env, class_name);
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (aoq_check_exception(env, name)) return NULL;
    return mid;
}

static void call_void(JNIEnv *env, jobject obj, const char *class_name, const char *name, const char *sig, ...) {
    jmethodID mid = obj ? find_method(env, class_name, name, sig) : NULL;
    if (mid == NULL) return;
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, mid, args);
    va_end(args);
    aoq_check_exception(env, name);
}

/* Returns fallback when the method is missing or throws. */
static int call_int(JNIEnv *env, jobject obj, const char *class_name, const char *name, const char *sig, int fallback,
                    ...) {
    jmethodID mid = obj ? find_method(env, class_name, name, sig) : NULL;
    if (mid == NULL) return fallback;
    va_list args;
    va_start(args, fallback);
    jint ret = (*env)->CallIntMethodV(env, obj, mid, args);
    va_end(args);
    return aoq_check_exception(env, name) ? fallback : ret;
}

static int call_bool(JNIEnv *env, jobject obj, const char *class_name, const char *name, const char *sig, ...) {
    jmethodID mid = obj ? find_method(env, class_name, name, sig) : NULL;
    if (mid == NULL) return 0;
    va_list args;
    va_start(args, sig);
    jboolean ret = (*env)->CallBooleanMethodV(env, obj, mid, args);
    va_end(args);
    return aoq_check_exception(env, name) ? 0 : ret;
}

/* A new object of a voice engine class, as a global ref, or NULL. */
static jobject new_global(JNIEnv *env, const char *class_name, const char *sig, ...) {
    jmethodID ctor = find_method(env, class_name, "<init>", sig);
    if (ctor == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jobject local = (*env)->NewObjectV(env, aoq_class(env, class_name), ctor, args);
    va_end(args);
    if (aoq_check_exception(env, class_name) || local == NULL) return NULL;
    jobject global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

/* ---- Listener reports ---- */

static void call_listener(JNIEnv *env, aoq_engine *engine, const char *method, const char *sig, jobject arg) {
    jobject listener = aoq_engine_listener(env, engine);
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, sig);
    if (!aoq_check_exception(env, method)) {
        (*env)->CallVoidMethod(env, listener, mid, arg);
        aoq_check_exception(env, method);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, listener);
}

static jobject new_value(JNIEnv *env, const char *class_name) {
    jclass cls = aoq_class(env, class_name);
    if (cls == NULL) return NULL;
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    return aoq_check_exception(env, class_name) ? NULL : obj;
}

static void report_device_state(JNIEnv *env, aoq_engine *engine, int state, int reason) {
    aoq_log(state == RECORD_FAIL || state == PLAY_FAIL ? AOQ_LOG_ERROR : AOQ_LOG_INFO, TAG,
            "audio device state %d, reason %d", state, reason);
    jclass code_class = aoq_class(env, STATE_CODE_CLASS);
    jobject value = new_value(env, ENGINE_CLASS "AoqAudioDeviceState");
    if (code_class == NULL || value == NULL) return;
    jmethodID from_value = (*env)->GetStaticMethodID(env, code_class, "fromValue", "(I)L" STATE_CODE_CLASS ";");
    jobject code = (*env)->CallStaticObjectMethod(env, code_class, from_value, state);
    if (!aoq_check_exception(env, "AoqAudioDeviceStateCode.fromValue")) {
        jclass cls = (*env)->GetObjectClass(env, value);
        (*env)->SetObjectField(env, value, (*env)->GetFieldID(env, cls, "state", "L" STATE_CODE_CLASS ";"), code);
        (*env)->SetIntField(env, value, (*env)->GetFieldID(env, cls, "reason", "I"), reason);
        (*env)->DeleteLocalRef(env, cls);
        call_listener(env, engine, "onAudioDeviceStateChanged", "(L" ENGINE_CLASS "AoqAudioDeviceState;)V", value);
    }
    (*env)->DeleteLocalRef(env, code);
    (*env)->DeleteLocalRef(env, value);
}

static void report_volume(JNIEnv *env, aoq_engine *engine, int volume, int is_speech) {
    jobject value = new_value(env, ENGINE_CLASS "AoqAudioVolume");
    if (value == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, value);
    (*env)->SetBooleanField(env, value, (*env)->GetFieldID(env, cls, "isSpeech", "Z"), (jboolean) (is_speech != 0));
    (*env)->SetIntField(env, value, (*env)->GetFieldID(env, cls, "volume", "I"), volume);
    (*env)->DeleteLocalRef(env, cls);
    call_listener(env, engine, "onLocalAudioVolumeIndication", "(L" ENGINE_CLASS "AoqAudioVolume;)V", value);
    (*env)->DeleteLocalRef(env, value);
}

/* ---- Engine hooks ---- */

void aoq_audio_device_create(JNIEnv *env, aoq_engine *engine) {
    audio_device *ad = calloc(1, sizeof(audio_device));
    pthread_mutex_init(&ad->lock, NULL);
    engine->audio_device = ad;
    /* The handle that WebRtcAudioManager, WebRtcAudioRecord and WebRtcAudioTrack pass back is the engine's. */
    jlong handle = (jlong) (intptr_t) engine;
    ad->manager = new_global(env, MANAGER_CLASS, "(JIZZZI)V", handle, (jint) 0, (jboolean) JNI_FALSE,
                             (jboolean) JNI_FALSE, (jboolean) JNI_TRUE, (jint) USAGE_VOICE_COMMUNICATION);
    if (ad->manager == NULL) {
        aoq_log(AOQ_LOG_ERROR, TAG, "WebRtcAudioManager could not be created");
        return;
    }
    call_bool(env, ad->manager, MANAGER_CLASS, "init", "()Z");
    /* There is no software echo canceller here, so the platform's is used when it exists. */
    call_void(env, ad->manager, MANAGER_CLASS, "updateAudioParameters", "(ZZ)V", (jboolean) JNI_TRUE,
              (jboolean) JNI_TRUE);
    call_void(env, ad->manager, MANAGER_CLASS, "getAudioRecordParameters", "(ZII)V", (jboolean) JNI_TRUE, (jint) 1,
              (jint) 0);
    call_void(env, ad->manager, MANAGER_CLASS, "getAudioPlayoutParameters", "(ZI)V", (jboolean) JNI_TRUE, (jint) 1);
    pthread_mutex_lock(&ad->lock);
    aoq_log(AOQ_LOG_INFO, TAG,
            "audio manager ready: aec=%d agc=%d ns=%d lowLatencyOut=%d lowLatencyIn=%d pro=%d record %d Hz x%d (%d frames)"
            " playout %d Hz x%d (%d frames)",
            ad->hardware_aec, ad->hardware_agc, ad->hardware_ns, ad->low_latency_output, ad->low_latency_input,
            ad->pro_audio, ad->record_sample_rate, ad->record_channels, ad->record_buffer_frames,
            ad->playout_sample_rate, ad->playout_channels, ad->playout_buffer_frames);
    pthread_mutex_unlock(&ad->lock);
}

/* ---- Routing, shared by capture and playout ---- */

static void routing_acquire(JNIEnv *env, aoq_engine *engine, audio_device *ad, int voip) {
    pthread_mutex_lock(&ad->lock);
    int first = ad->routing_users++ == 0;
    pthread_mutex_unlock(&ad->lock);
    call_int(env, ad->manager, MANAGER_CLASS, "setAudioMode", "(I)I", -1,
             (jint) (voip ? MODE_IN_COMMUNICATION : MODE_NORMAL));
    if (!first) return;
    call_int(env, ad->manager, MANAGER_CLASS, "startAudioRouter", "()I", -1);
    call_int(env, ad->manager, MANAGER_CLASS, "RequestAudioFocus", "()I", -1);
    if (engine->bt_sco_mode) {
        call_void(env, ad->manager, MANAGER_CLASS, "enableBluetoothSCOMode", "(Z)V", (jboolean) JNI_TRUE);
    }
}

static void routing_release(JNIEnv *env, aoq_engine *engine, audio_device *ad) {
    pthread_mutex_lock(&ad->lock);
    int last = ad->routing_users > 0 && --ad->routing_users == 0;
    pthread_mutex_unlock(&ad->lock);
    if (!last) return;
    if (engine->bt_sco_mode) {
        call_void(env, ad->manager, MANAGER_CLASS, "enableBluetoothSCOMode", "(Z)V", (jboolean) JNI_FALSE);
    }
    call_int(env, ad->manager, MANAGER_CLASS, "AbandonAudioFocus", "()I", -1);
    call_int(env, ad->manager, MANAGER_CLASS, "stopAudioRouter", "()I", -1);
}

/* ---- Capture ---- */

static void drop_record(JNIEnv *env, audio_device *ad) {
    pthread_mutex_lock(&ad->lock);
    jobject record = ad->record;
    ad->record = NULL;
    ad->record_buffer = NULL;
    ad->record_capacity = 0;
    ad->capture = DEVICE_OFF;
    pthread_mutex_unlock(&ad->lock);
    if (record) (*env)->DeleteGlobalRef(env, record);
}

/* Creates and starts a WebRtcAudioRecord; returns an AoqErrorCode. */
static int start_recorder(JNIEnv *env, aoq_engine *engine, audio_device *ad, int voip, int channels) {
    call_void(env, ad->manager, MANAGER_CLASS, "getAudioRecordParameters", "(ZII)V", (jboolean) JNI_TRUE,
              (jint) channels, (jint) 0);
    jobject record = new_global(env, RECORD_CLASS, "(JI)V", (jlong) (intptr_t) engine, (jint) 0);
    if (record == NULL) return AOQ_RECORDING_START_FAIL;
    pthread_mutex_lock(&ad->lock);
    ad->record = record;
    ad->capture_sample_rate = ad->record_sample_rate;
    ad->capture_channels = channels;
    int sample_rate = ad->capture_sample_rate;
    int aec = ad->hardware_aec, ns = ad->hardware_ns;
    ad->volume_frames = 0;
    ad->volume_energy = 0;
    ad->volume_samples = 0;
    ad->volume_level = 0;
    pthread_mutex_unlock(&ad->lock);

    if (voip) {
        call_bool(env, record, RECORD_CLASS, "enableBuiltInAEC", "(Z)Z", (jboolean) (aec != 0));
        call_bool(env, record, RECORD_CLASS, "enableBuiltInNS", "(Z)Z", (jboolean) (ns != 0));
    }
    int source = voip ? AUDIO_SOURCE_VOICE_COMMUNICATION : AUDIO_SOURCE_MIC;
    int frames = call_int(env, record, RECORD_CLASS, "initRecording", "(III)I", -1, (jint) source, (jint) sample_rate,
                          (jint) channels);
    int ret = AOQ_OK;
    if (frames <= 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "initRecording(%d, %d, %d) failed: %d", source, sample_rate, channels, frames);
        ret = AOQ_RECORDING_START_FAIL;
    } else {
        int started = call_int(env, record, RECORD_CLASS, "startRecording", "()I", -1);
        if (started == RECORD_ERROR_NO_PERMISSION) {
            ret = AOQ_RECORDING_AUTH_FAILED;
        } else if (started != 0) {
            aoq_log(AOQ_LOG_ERROR, TAG, "startRecording failed: %d", started);
            ret = AOQ_RECORDING_START_FAIL;
        }
    }
    if (ret != AOQ_OK) {
        drop_record(env, ad);
        return ret;
    }
    pthread_mutex_lock(&ad->lock);
    ad->capture = DEVICE_INTERNAL;
    pthread_mutex_unlock(&ad->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "recording: source %d, %d Hz x%d, %d frames a block", source, sample_rate, channels,
            frames);
    return AOQ_OK;
}

static void stop_recorder(JNIEnv *env, audio_device *ad) {
    pthread_mutex_lock(&ad->lock);
    jobject record = ad->record ? (*env)->NewLocalRef(env, ad->record) : NULL;
    pthread_mutex_unlock(&ad->lock);
    /* Joins the record thread, which may be waiting for the lock in nativeDataIsRecorded. */
    call_int(env, record, RECORD_CLASS, "stopRecording", "()I", -1);
    (*env)->DeleteLocalRef(env, record);
    drop_record(env, ad);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStartAudioCapture(
        JNIEnv *env, jclass clazz, jlong handle, jboolean is_external, jboolean is_voip, jint channel) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL || ad->manager == NULL) return AOQ_STATE_INVALID;
    if (channel != 1 && channel != 2) return AOQ_PARAM_INVALID;
    pthread_mutex_lock(&ad->lock);
    int busy = ad->capture != DEVICE_OFF;
    if (!busy && is_external) {
        /* The app pushes the audio itself; no recorder is opened. */
        ad->capture = DEVICE_EXTERNAL;
        ad->capture_channels = channel;
    }
    pthread_mutex_unlock(&ad->lock);
    if (busy) return AOQ_STATE_INVALID;
    if (is_external) {
        aoq_log(AOQ_LOG_INFO, TAG, "external audio capture, %d channels", channel);
        return AOQ_OK;
    }
    report_device_state(env, engine, RECORD_STARTING, 0);
    routing_acquire(env, engine, ad, is_voip);
    int ret = start_recorder(env, engine, ad, is_voip, channel);
    if (ret != AOQ_OK) {
        routing_release(env, engine, ad);
        report_device_state(env, engine, RECORD_FAIL, ret);
        return ret;
    }
    report_device_state(env, engine, RECORD_STARTED, 0);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStopAudioCapture(JNIEnv *env,
                                                                                                jclass clazz,
                                                                                                jlong handle) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&ad->lock);
    int capture = ad->capture;
    if (capture == DEVICE_EXTERNAL) ad->capture = DEVICE_OFF;
    pthread_mutex_unlock(&ad->lock);
    if (capture == DEVICE_OFF) return AOQ_STATE_INVALID;
    if (capture == DEVICE_EXTERNAL) return AOQ_OK;
    report_device_state(env, engine, RECORD_STOPPING, 0);
    stop_recorder(env, ad);
    routing_release(env, engine, ad);
    report_device_state(env, engine, RECORD_STOPPED, 0);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeMuteAudioCapture(JNIEnv *env,
                                                                                                jclass clazz,
                                                                                                jlong handle,
                                                                                                jboolean mute) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&engine->lock);
    engine->audio_capture_muted = mute != 0;
    pthread_mutex_unlock(&engine->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "capture %s", mute ? "muted" : "unmuted");
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeEnableLocalAudioVolumeIndication(
        JNIEnv *env, jclass clazz, jlong handle, jboolean report_speech, jint interval, jint smooth) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return AOQ_STATE_INVALID;
    if (interval < 0 || smooth < 0) return AOQ_PARAM_INVALID;
    pthread_mutex_lock(&ad->lock);
    ad->volume_interval_ms = interval;
    ad->volume_smooth = smooth;
    ad->volume_report_speech = report_speech != 0;
    ad->volume_frames = 0;
    ad->volume_energy = 0;
    ad->volume_samples = 0;
    ad->volume_level = 0;
    pthread_mutex_unlock(&ad->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "local volume indication: interval %d ms, smooth %d, speech %d", interval, smooth,
            report_speech);
    return AOQ_OK;
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioRecord_nativeCacheDirectBufferAddress(
        JNIEnv *env, jobject thiz, jobject buffer, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->record_buffer = (int16_t *) (*env)->GetDirectBufferAddress(env, buffer);
    ad->record_capacity = (long) (*env)->GetDirectBufferCapacity(env, buffer);
    pthread_mutex_unlock(&ad->lock);
}

/* Measures one captured block; returns 1 and the level to report when an interval is complete. */
static int measure_volume(audio_device *ad, const int16_t *pcm, int frames, int channels, int sample_rate,
                          int *level, int *is_speech) {
    if (ad->volume_interval_ms <= 0) return 0;
    for (int i = 0; i < frames * channels; i++) {
        ad->volume_energy += (double) pcm[i] * pcm[i];
    }
    ad->volume_samples += (long long) frames * channels;
    ad->volume_frames += frames;
    if (ad->volume_frames * 1000 < (long long) ad->volume_interval_ms * sample_rate) return 0;
    /* RMS as a share of full scale, 0..100, smoothed over the last intervals. */
    double rms = ad->volume_samples > 0 ? sqrt(ad->volume_energy / (double) ad->volume_samples) : 0;
    int measured = (int) (rms * 100.0 / 32767.0 + 0.5);
    if (measured > 100) measured = 100;
    ad->volume_level = (ad->volume_level * ad->volume_smooth + measured) / (ad->volume_smooth + 1);
    ad->volume_frames = 0;
    ad->volume_energy = 0;
    ad->volume_samples = 0;
    *level = ad->volume_level;
    *is_speech = ad->volume_report_speech && ad->volume_level > 0;
    return 1;
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioRecord_nativeDataIsRecorded(JNIEnv *env,
                                                                                              jobject thiz,
                                                                                              jint bytes,
                                                                                              jlong handle) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return;
    pthread_mutex_lock(&engine->lock);
    int muted = engine->audio_capture_muted;
    pthread_mutex_unlock(&engine->lock);

    pthread_mutex_lock(&ad->lock);
    int16_t *pcm = ad->record_buffer;
    int channels = ad->capture_channels;
    int sample_rate = ad->capture_sample_rate;
    if (pcm == NULL || channels <= 0 || bytes <= 0 || bytes > ad->record_capacity) {
        pthread_mutex_unlock(&ad->lock);
        return;
    }
    int frames = bytes / (int) (sizeof(int16_t) * channels);
    if (muted) memset(pcm, 0, (size_t) bytes);
    int level = 0, is_speech = 0;
    int report = measure_volume(ad, pcm, frames, channels, sample_rate, &level, &is_speech);
    pthread_mutex_unlock(&ad->lock);

    /* Only this thread writes the buffer, so it stays valid while it is handed on. */
    aoq_audio_media_on_captured(env, engine, pcm, frames, channels, sample_rate);
    aoq_count_sent(engine, AOQ_TRACK_AUDIO, bytes);
    if (report) report_volume(env, engine, level, is_speech);
}

/* ---- Playout ---- */

static void drop_track(JNIEnv *env, audio_device *ad) {
    pthread_mutex_lock(&ad->lock);
    jobject track = ad->track;
    ad->track = NULL;
    ad->playout_buffer = NULL;
    ad->playout_capacity = 0;
    ad->playout = DEVICE_OFF;
    ad->paused = 0;
    pthread_mutex_unlock(&ad->lock);
    if (track) (*env)->DeleteGlobalRef(env, track);
}

/* Creates and starts a WebRtcAudioTrack; returns an AoqErrorCode. */
static int start_player(JNIEnv *env, aoq_engine *engine, audio_device *ad, int voip, int channels) {
    call_void(env, ad->manager, MANAGER_CLASS, "getAudioPlayoutParameters", "(ZI)V", (jboolean) JNI_TRUE,
              (jint) channels);
    /* Non-blocking writes: the track thread paces itself to one block every 10 ms. */
    jobject track = new_global(env, TRACK_CLASS, "(JIZ)V", (jlong) (intptr_t) engine, (jint) 0, (jboolean) JNI_TRUE);
    if (track == NULL) return AOQ_PLAYOUT_START_FAIL;
    pthread_mutex_lock(&ad->lock);
    ad->track = track;
    ad->playout_used_sample_rate = ad->playout_sample_rate;
    ad->playout_used_channels = channels;
    ad->paused = 0;
    int sample_rate = ad->playout_used_sample_rate;
    pthread_mutex_unlock(&ad->lock);

    int stream = voip ? STREAM_VOICE_CALL : STREAM_MUSIC;
    int ret = call_int(env, track, TRACK_CLASS, "initPlayout", "(III)I", -1, (jint) stream, (jint) sample_rate,
                       (jint) channels);
    if (ret == 0) {
        ret = call_int(env, track, TRACK_CLASS, "startPlayout", "()I", -1);
    }
    if (ret != 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "playout (stream %d, %d Hz x%d) failed: %d", stream, sample_rate, channels, ret);
        drop_track(env, ad);
        return AOQ_PLAYOUT_START_FAIL;
    }
    pthread_mutex_lock(&ad->lock);
    ad->playout = DEVICE_INTERNAL;
    pthread_mutex_unlock(&ad->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "playout: stream %d, %d Hz x%d", stream, sample_rate, channels);
    return AOQ_OK;
}

static void stop_player(JNIEnv *env, audio_device *ad) {
    pthread_mutex_lock(&ad->lock);
    jobject track = ad->track ? (*env)->NewLocalRef(env, ad->track) : NULL;
    pthread_mutex_unlock(&ad->lock);
    /* Joins the track thread, which may be waiting for the lock in nativeGetPlayoutData. */
    call_int(env, track, TRACK_CLASS, "stopPlayout", "()I", -1);
    (*env)->DeleteLocalRef(env, track);
    drop_track(env, ad);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStartAudioPlayer(
        JNIEnv *env, jclass clazz, jlong handle, jboolean is_default_speaker, jboolean is_external, jint channel,
        jboolean is_voip) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL || ad->manager == NULL) return AOQ_STATE_INVALID;
    if (channel != 1 && channel != 2) return AOQ_PARAM_INVALID;
    pthread_mutex_lock(&ad->lock);
    int busy = ad->playout != DEVICE_OFF;
    if (!busy && is_external) {
        /* The app plays the audio itself; no track is opened. */
        ad->playout = DEVICE_EXTERNAL;
        ad->paused = 0;
    }
    pthread_mutex_unlock(&ad->lock);
    if (busy) return AOQ_STATE_INVALID;
    if (is_external) {
        aoq_log(AOQ_LOG_INFO, TAG, "external audio playout, %d channels", channel);
        return AOQ_OK;
    }
    report_device_state(env, engine, PLAY_STARTING, 0);
    /* The default is set before the router starts, so its first route is the one asked for. */
    call_void(env, ad->manager, MANAGER_CLASS, "setDefaultAudioRouteToSpeakerphone", "(Z)V",
              (jboolean) (is_default_speaker != 0));
    routing_acquire(env, engine, ad, is_voip);
    int ret = start_player(env, engine, ad, is_voip, channel);
    if (ret != AOQ_OK) {
        routing_release(env, engine, ad);
        report_device_state(env, engine, PLAY_FAIL, ret);
        return ret;
    }
    report_device_state(env, engine, PLAY_STARTED, 0);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStopAudioPlayer(JNIEnv *env,
                                                                                               jclass clazz,
                                                                                               jlong handle) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&ad->lock);
    int playout = ad->playout;
    if (playout == DEVICE_EXTERNAL) ad->playout = DEVICE_OFF;
    pthread_mutex_unlock(&ad->lock);
    if (playout == DEVICE_OFF) return AOQ_STATE_INVALID;
    if (playout == DEVICE_EXTERNAL) return AOQ_OK;
    report_device_state(env, engine, PLAY_STOPPING, 0);
    stop_player(env, ad);
    routing_release(env, engine, ad);
    report_device_state(env, engine, PLAY_STOPPED, 0);
    return AOQ_OK;
}

/* Pause and resume: 0 while a player runs, else state invalid. */
static jint set_paused(jlong handle, int paused, int fade_ms) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&ad->lock);
    int playing = ad->playout != DEVICE_OFF;
    if (playing) ad->paused = paused;
    pthread_mutex_unlock(&ad->lock);
    if (!playing) return AOQ_STATE_INVALID;
    aoq_log(AOQ_LOG_INFO, TAG, "playout %s (fade %d ms)", paused ? "paused" : "resumed", fade_ms);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativePauseAudioPlayer(JNIEnv *env,
                                                                                                jclass clazz,
                                                                                                jlong handle,
                                                                                                jint fade_ms) {
    return set_paused(handle, 1, fade_ms);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeResumeAudioPlayer(JNIEnv *env,
                                                                                                 jclass clazz,
                                                                                                 jlong handle,
                                                                                                 jint fade_ms) {
    return set_paused(handle, 0, fade_ms);
}

/* No remote audio reaches this stand-in, so a running player has nothing of the track to cut. */
JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeInterruptAudioPlayer(
        JNIEnv *env, jclass clazz, jlong handle, jint track_type, jint fade_ms) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&ad->lock);
    int playing = ad->playout != DEVICE_OFF;
    pthread_mutex_unlock(&ad->lock);
    if (!playing) return AOQ_STATE_INVALID;
    aoq_log(AOQ_LOG_INFO, TAG, "playout of track %d interrupted (fade %d ms)", track_type, fade_ms);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeEnableSpeakerphone(JNIEnv *env,
                                                                                                  jclass clazz,
                                                                                                  jlong handle,
                                                                                                  jboolean enable) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL || ad->manager == NULL) return AOQ_STATE_INVALID;
    call_void(env, ad->manager, MANAGER_CLASS, "enableSpeakerphone", "(Z)V", (jboolean) (enable != 0));
    return AOQ_OK;
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioTrack_nativeCacheDirectBufferAddress(
        JNIEnv *env, jobject thiz, jobject buffer, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->playout_buffer = (int16_t *) (*env)->GetDirectBufferAddress(env, buffer);
    ad->playout_capacity = (long) (*env)->GetDirectBufferCapacity(env, buffer);
    pthread_mutex_unlock(&ad->lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioTrack_nativeGetPlayoutData(JNIEnv *env,
                                                                                             jobject thiz,
                                                                                             jint bytes,
                                                                                             jlong handle) {
    audio_device *ad;
    aoq_engine *engine = engine_of(handle, &ad);
    if (engine == NULL) return;
    pthread_mutex_lock(&ad->lock);
    int16_t *pcm = ad->playout_buffer;
    int channels = ad->playout_used_channels;
    int sample_rate = ad->playout_used_sample_rate;
    int paused = ad->paused;
    int valid = pcm != NULL && channels > 0 && bytes > 0 && bytes <= ad->playout_capacity;
    pthread_mutex_unlock(&ad->lock);
    if (!valid) return;
    /* Only this thread fills the buffer, and the track thread writes it out after this call. */
    int frames = bytes / (int) (sizeof(int16_t) * channels);
    if (paused) {
        memset(pcm, 0, (size_t) bytes);
    } else {
        aoq_audio_media_mix_playout(engine, pcm, frames, channels, sample_rate);
    }
    aoq_audio_media_on_playback(env, engine, pcm, frames, channels, sample_rate);
}

/* ---- WebRtcAudioManager ---- */

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeCacheAudioFeatures(
        JNIEnv *env, jobject thiz, jboolean aec, jboolean agc, jboolean ns, jboolean low_latency_output,
        jboolean low_latency_input, jboolean pro_audio, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->hardware_aec = aec;
    ad->hardware_agc = agc;
    ad->hardware_ns = ns;
    ad->low_latency_output = low_latency_output;
    ad->low_latency_input = low_latency_input;
    ad->pro_audio = pro_audio;
    pthread_mutex_unlock(&ad->lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeCacheAudioRecordParameters(
        JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jint buffer_size, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->record_sample_rate = sample_rate;
    ad->record_channels = channels;
    ad->record_buffer_frames = buffer_size;
    pthread_mutex_unlock(&ad->lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeCacheAudioPlayoutParameters(
        JNIEnv *env, jobject thiz, jint sample_rate, jint channels, jint buffer_size, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->playout_sample_rate = sample_rate;
    ad->playout_channels = channels;
    ad->playout_buffer_frames = buffer_size;
    pthread_mutex_unlock(&ad->lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeOnAudioRouteChanged(
        JNIEnv *env, jobject thiz, jint route, jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return;
    aoq_log(AOQ_LOG_INFO, TAG, "audio route %d", route);
    aoq_notify_int(env, engine, "onAudioDeviceRouteChanged", route);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeOnAudioInterrupted(
        JNIEnv *env, jobject thiz, jboolean interrupted, jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return;
    aoq_log(AOQ_LOG_INFO, TAG, "audio %s", interrupted ? "interrupted" : "no longer interrupted");
    aoq_notify_bool(env, engine, "onAudioDeviceInterrupted", interrupted);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeOnAudioFocusChanged(
        JNIEnv *env, jobject thiz, jint focus_change, jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return;
    aoq_log(AOQ_LOG_INFO, TAG, "audio focus change %d", focus_change);
    aoq_notify_int(env, engine, "onAudioDeviceFocusChanged", focus_change);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_voiceengine_WebRtcAudioManager_nativeOnAudioVolumeChanged(
        JNIEnv *env, jobject thiz, jint media_volume, jint voice_volume, jlong handle) {
    audio_device *ad;
    if (engine_of(handle, &ad) == NULL) return;
    pthread_mutex_lock(&ad->lock);
    ad->media_volume = media_volume;
    ad->voice_volume = voice_volume;
    pthread_mutex_unlock(&ad->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "stream volumes: media %d, voice %d", media_volume, voice_volume);
}

void aoq_audio_device_destroy(JNIEnv *env, aoq_engine *engine) {
    audio_device *ad = engine->audio_device;
    if (ad == NULL) return;
    pthread_mutex_lock(&ad->lock);
    int capture = ad->capture, playout = ad->playout, routing = ad->routing_users;
    pthread_mutex_unlock(&ad->lock);
    if (capture == DEVICE_INTERNAL) stop_recorder(env, ad);
    if (playout == DEVICE_INTERNAL) stop_player(env, ad);
    if (ad->manager) {
        if (routing > 0) call_int(env, ad->manager, MANAGER_CLASS, "AbandonAudioFocus", "()I", -1);
        /* Restores the audio state and stops the router. */
        call_void(env, ad->manager, MANAGER_CLASS, "dispose", "()V");
        (*env)->DeleteGlobalRef(env, ad->manager);
    }
    engine->audio_device = NULL;
    pthread_mutex_destroy(&ad->lock);
    free(ad);
}
