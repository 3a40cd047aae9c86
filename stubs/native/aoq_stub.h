/*
 * Stand-in for the native core libaoq_client_sdk, which is not part of this repository.
 * It implements the Java side's `native` methods plainly: no network, no codec, no rendering.
 * Its answers are computed from the calls it gets, and it keeps its state per engine handle.
 *
 * This header is shared by the stand-in's modules: engine.c (engine, log, connection, monitor),
 * audio_device.c (recorder, player, routing), audio_media.c (audio files, external streams,
 * audio observer, audio codec config), camera.c (camera capture), video.c (views, video codec
 * config, external frames, video observer, send switch) and screen.c (screen capture).
 */
#ifndef AOQ_STUB_H
#define AOQ_STUB_H

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

/* AoqClientEngine.AoqErrorCode values. */
enum {
    AOQ_OK = 0,
    AOQ_PARAM_INVALID = 1,
    AOQ_STATE_INVALID = 2,
    AOQ_UNSUPPORTED = 3,
    AOQ_AUDIO_EXTERNAL_BUFFER_FULL = 110,
    AOQ_RECORDING_AUTH_FAILED = 121,
    AOQ_RECORDING_START_FAIL = 124,
    AOQ_PLAYOUT_START_FAIL = 127,
    AOQ_VIDEO_EXTERNAL_CAPTURE_NOT_ENABLED = 211,
    AOQ_VIDEO_EXTERNAL_ENCODER_NOT_ENABLED = 212
};

/* AoqClientEngine.AoqTrackType values. */
enum { AOQ_TRACK_AUDIO = 0, AOQ_TRACK_VIDEO = 1, AOQ_TRACK_DATA = 2, AOQ_TRACK_SCREEN = 3, AOQ_TRACK_COUNT = 4 };

/* AlivcLog levels: 0 Dump .. 5 Error. */
enum { AOQ_LOG_DUMP = 0, AOQ_LOG_VERBOSE, AOQ_LOG_DEBUG, AOQ_LOG_INFO, AOQ_LOG_WARN, AOQ_LOG_ERROR };

typedef struct aoq_engine {
    pthread_mutex_t lock;
    jobject context;             /* global ref to the application context */
    jlong listener_handle;       /* handle from nativeCreateListener */
    char work_dir[512];
    int enable_dump_audio;
    int bt_sco_mode;
    int max_encoded_video_frame_bytes;
    int drop_oversized_video_frame;

    /* Connection, guarded by lock. */
    int connected;
    int connecting;
    int network_status;          /* -1 until set; AoqDeviceMonitorTypes reachability value */
    int network_type;
    int app_state;
    int orientation;
    pthread_t stats_thread;
    int stats_thread_live;       /* a connection thread was started and not yet joined */
    int stats_running;
    int publish_tracks[AOQ_TRACK_COUNT];   /* 1 for each track type that connect publishes */
    int subscribe_tracks[AOQ_TRACK_COUNT];

    /* What was really pushed, captured and sent, per track type; guarded by lock. */
    long long sent_bytes[AOQ_TRACK_COUNT];
    long long recv_bytes[AOQ_TRACK_COUNT];
    int send_enabled[AOQ_TRACK_COUNT];

    /* Flags that several modules read; guarded by lock. */
    int video_external_capture;  /* set by camera.c when capture is external */
    int screen_input_on;         /* set by screen.c */
    int audio_capture_muted;     /* set by audio_device.c */

    /* Module state, owned by each module. */
    void *audio_device;
    void *audio_media;
    void *camera;
    void *video;
    void *screen;
} aoq_engine;

/* JNI plumbing (engine.c). */
extern JavaVM *aoq_vm;
/* Returns an env for this thread, attaching it when needed; *attached tells whether to detach. */
JNIEnv *aoq_env(int *attached);
void aoq_release_env(int attached);
/* A global ref to the class, found through the SDK's class loader, so it works on any thread. */
jclass aoq_class(JNIEnv *env, const char *name);
/* Clears and logs a pending Java exception; returns 1 when there was one. */
int aoq_check_exception(JNIEnv *env, const char *where);

/* Log (engine.c): lines at or above the level go to stderr and to the log file. */
void aoq_log(int level, const char *tag, const char *fmt, ...) __attribute__((format(printf, 3, 4)));

/* Engines (engine.c). */
aoq_engine *aoq_engine_get(jlong handle);
/* The listener object of the engine, as a local ref, or NULL. */
jobject aoq_engine_listener(JNIEnv *env, aoq_engine *engine);
/* Counts bytes as sent on a track, unless sending is switched off for it. */
void aoq_count_sent(aoq_engine *engine, int track, long long bytes);

/* Listener callbacks (engine.c). Each builds the Java value and calls the listener. */
void aoq_notify_enum(JNIEnv *env, aoq_engine *engine, const char *method, const char *enum_class, int value);
void aoq_notify_int(JNIEnv *env, aoq_engine *engine, const char *method, int value);
void aoq_notify_bool(JNIEnv *env, aoq_engine *engine, const char *method, int value);

/* Module hooks, called by engine.c when an engine is created and destroyed. */
void aoq_audio_device_create(JNIEnv *env, aoq_engine *engine);
void aoq_audio_device_destroy(JNIEnv *env, aoq_engine *engine);
void aoq_audio_media_create(JNIEnv *env, aoq_engine *engine);
void aoq_audio_media_destroy(JNIEnv *env, aoq_engine *engine);
void aoq_camera_create(JNIEnv *env, aoq_engine *engine);
void aoq_camera_destroy(JNIEnv *env, aoq_engine *engine);
void aoq_video_create(JNIEnv *env, aoq_engine *engine);
void aoq_video_destroy(JNIEnv *env, aoq_engine *engine);
void aoq_screen_create(JNIEnv *env, aoq_engine *engine);
void aoq_screen_destroy(JNIEnv *env, aoq_engine *engine);

/* Audio paths between audio_device.c and audio_media.c (16-bit interleaved PCM). */
/* Fills the playout block with the mix of external streams and audio files (audio_media.c). */
void aoq_audio_media_mix_playout(aoq_engine *engine, int16_t *pcm, int frames, int channels, int sample_rate);
/* A captured block, after muting, for the audio frame observer (audio_media.c). */
void aoq_audio_media_on_captured(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels, int sample_rate);
/* A block written to the AudioTrack, for the audio frame observer (audio_media.c). */
void aoq_audio_media_on_playback(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels, int sample_rate);

/* Video paths into video.c. Pixel formats are AoqClientEngine.AoqVideoPixelFormat values. */
/* A frame in memory from the camera, an external push or the screen, for the observer. */
void aoq_video_on_frame(JNIEnv *env, aoq_engine *engine, int track, int format, int width, int height,
                        int rotation, const uint8_t *data, int size, long long timestamp);
/* A texture frame (camera surface mode or screen), for the observer. */
void aoq_video_on_texture(JNIEnv *env, aoq_engine *engine, int track, int texture_id, int width, int height,
                          int rotation, const float *matrix, long long timestamp);

/* issue 7 */
/* Hands a device orientation in degrees to the running camera, if any (camera.c). */
void aoq_camera_set_orientation(JNIEnv *env, aoq_engine *engine, int degrees);

#endif
