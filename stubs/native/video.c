/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): render views, video codec configs, external
 * video frames, the video frame observer and the send switch. Nothing is drawn or encoded.
 */
#include "aoq_stub.h"

#include <limits.h>
#include <stdlib.h>
#include <string.h>

#define TAG "AoqVideo"
#define ENGINE_CLASS "com/alibaba/aoq/clientsdk/AoqClientEngine$"
#define ADAPTER_CLASS "com/alibaba/aoq/clientsdk/AoqRenderViewAdapter"

/* AoqClientEngine.AoqVideoPixelFormat values. */
enum { FMT_I420 = 1, FMT_NV12 = 2, FMT_NV21 = 3, FMT_BGRA = 4, FMT_RGBA = 5, FMT_TEXTURE_OES = 7, FMT_TEXTURE_2D = 8 };
/* AoqClientEngine.AoqEncoderType values that are video codecs. */
enum { ENCODER_H264 = 3, ENCODER_JPEG = 4 };
/* AoqClientEngine.AoqVideoSource values. */
enum { SOURCE_CAPTURED = 0, SOURCE_PRE_ENCODE = 1, SOURCE_REMOTE = 2, SOURCE_COUNT = 3 };
#define RENDER_MODE_MAX 3

typedef struct {
    int set;
    int codec, width, height, fps, bitrate, min_bitrate, keyframe_interval, mirror, orientation, external;
} codec_config;

typedef struct {
    int enabled, format, alignment, mode, mirror_applied;
} observe_config;

/* One adapter bound to one track; its address is the handle given to the adapter's setNative. */
typedef struct view_binding {
    struct view_binding *next;
    int local, track, render_mode;
    jobject adapter;   /* global ref */
    jobject surface;   /* global ref, or NULL while there is no surface */
    int width, height;
} view_binding;

typedef struct {
    pthread_mutex_t lock;   /* guards the codec configs, the observer and its sources */
    codec_config encoders[AOQ_TRACK_COUNT];
    codec_config decoders[AOQ_TRACK_COUNT];
    jobject observer;       /* global ref to the AoqVideoFrameListener, or NULL */
    observe_config observe[SOURCE_COUNT][AOQ_TRACK_COUNT];
    view_binding *views[2][AOQ_TRACK_COUNT];   /* [local][track], guarded by views_lock */
} video_state;

/*
 * Every live binding, so a surface event can check its handle. Java is never called while this
 * lock is held: the adapter calls in with its own lock held, and setNative takes that lock.
 */
static pthread_mutex_t views_lock = PTHREAD_MUTEX_INITIALIZER;
static view_binding *bindings;

static video_state *state_of(aoq_engine *engine) {
    return engine == NULL ? NULL : (video_state *) engine->video;
}

static int is_video_track(int track) {
    return track == AOQ_TRACK_VIDEO || track == AOQ_TRACK_SCREEN;
}

static const char *side_name(int local) {
    return local ? "local" : "remote";
}

/* ---- Views ---- */

static void set_native(JNIEnv *env, jobject adapter, jlong value) {
    jclass cls = aoq_class(env, ADAPTER_CLASS);
    if (cls == NULL) return;
    jmethodID mid = (*env)->GetMethodID(env, cls, "setNative", "(J)V");
    if (aoq_check_exception(env, "setNative")) return;
    (*env)->CallVoidMethod(env, adapter, mid, value);
    aoq_check_exception(env, "setNative");
}

/* Takes the binding out of its slot and the live list; the caller frees it with free_binding. */
static view_binding *take_binding(video_state *state, int local, int track) {
    pthread_mutex_lock(&views_lock);
    view_binding *binding = state->views[local][track];
    state->views[local][track] = NULL;
    if (binding != NULL) {
        for (view_binding **p = &bindings; *p; p = &(*p)->next) {
            if (*p == binding) {
                *p = binding->next;
                break;
            }
        }
    }
    pthread_mutex_unlock(&views_lock);
    return binding;
}

static void free_binding(JNIEnv *env, view_binding *binding) {
    if (binding == NULL) return;
    aoq_log(AOQ_LOG_INFO, TAG, "%s view unbound from track %d", side_name(binding->local), binding->track);
    set_native(env, binding->adapter, 0);
    (*env)->DeleteGlobalRef(env, binding->adapter);
    if (binding->surface) (*env)->DeleteGlobalRef(env, binding->surface);
    free(binding);
}

static void surface_event(JNIEnv *env, jlong handle, const char *what, int surface_set, jobject surface, int width,
                          int height);

/*
 * A view that already had its surface when attached (a SurfaceView's holder, an available
 * TextureView) sends no callback for it: the adapter's current surface and size are taken as a
 * created and changed surface, read and reported under the adapter's lock so that they keep their
 * place among its callbacks.
 */
static void take_current_surface(JNIEnv *env, jobject adapter, jlong handle) {
    jclass cls = aoq_class(env, ADAPTER_CLASS);
    if (cls == NULL) return;
    jobject lock = (*env)->GetObjectField(env, adapter, (*env)->GetFieldID(env, cls, "nativeLock", "Ljava/lang/Object;"));
    if (aoq_check_exception(env, "AoqRenderViewAdapter.nativeLock") || lock == NULL) return;
    (*env)->MonitorEnter(env, lock);
    jobject surface = (*env)->GetObjectField(env, adapter, (*env)->GetFieldID(env, cls, "mSurface", "Landroid/view/Surface;"));
    jint width = (*env)->GetIntField(env, adapter, (*env)->GetFieldID(env, cls, "mWidth", "I"));
    jint height = (*env)->GetIntField(env, adapter, (*env)->GetFieldID(env, cls, "mHeight", "I"));
    if (!aoq_check_exception(env, "AoqRenderViewAdapter surface") && surface != NULL) {
        surface_event(env, handle, "created", 1, surface, -1, -1);
        surface_event(env, handle, "changed", 1, surface, width, height);
    }
    (*env)->MonitorExit(env, lock);
    if (surface) (*env)->DeleteLocalRef(env, surface);
    (*env)->DeleteLocalRef(env, lock);
}

static jint set_view(JNIEnv *env, jlong handle, jobject adapter, jint mode, jint track, int local) {
    video_state *state = state_of(aoq_engine_get(handle));
    if (state == NULL) return AOQ_STATE_INVALID;
    if (!is_video_track(track) || mode < 0 || mode > RENDER_MODE_MAX) {
        aoq_log(AOQ_LOG_ERROR, TAG, "set %s view: track %d or render mode %d invalid", side_name(local), track, mode);
        return AOQ_PARAM_INVALID;
    }
    if (!local && track == AOQ_TRACK_SCREEN) {
        aoq_log(AOQ_LOG_ERROR, TAG, "set remote view: the screen track is never subscribed");
        return AOQ_UNSUPPORTED;
    }
    free_binding(env, take_binding(state, local, track));
    if (adapter == NULL) {
        return AOQ_OK;
    }
    view_binding *binding = calloc(1, sizeof(view_binding));
    binding->local = local;
    binding->track = track;
    binding->render_mode = mode;
    binding->adapter = (*env)->NewGlobalRef(env, adapter);
    pthread_mutex_lock(&views_lock);
    binding->next = bindings;
    bindings = binding;
    state->views[local][track] = binding;
    pthread_mutex_unlock(&views_lock);
    set_native(env, adapter, (jlong) (intptr_t) binding);
    aoq_log(AOQ_LOG_INFO, TAG, "%s view bound to track %d, render mode %d", side_name(local), track, mode);
    take_current_surface(env, adapter, (jlong) (intptr_t) binding);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetLocalView(JNIEnv *env, jclass clazz,
                                                                                            jlong handle, jobject adapter,
                                                                                            jint mode, jint track) {
    return set_view(env, handle, adapter, mode, track, 1);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetRemoteView(JNIEnv *env, jclass clazz,
                                                                                             jlong handle, jobject adapter,
                                                                                             jint mode, jint track) {
    return set_view(env, handle, adapter, mode, track, 0);
}

/* Records a surface event for a live handle; size -1 keeps the size, surface_set 0 keeps the surface. */
static void surface_event(JNIEnv *env, jlong handle, const char *what, int surface_set, jobject surface, int width,
                          int height) {
    if (handle == 0) {
        aoq_log(AOQ_LOG_WARN, TAG, "surface %s before the view was bound, ignored", what);
        return;
    }
    pthread_mutex_lock(&views_lock);
    view_binding *binding = bindings;
    while (binding && binding != (view_binding *) (intptr_t) handle) binding = binding->next;
    if (binding == NULL) {
        pthread_mutex_unlock(&views_lock);
        aoq_log(AOQ_LOG_WARN, TAG, "surface %s for an unbound view, ignored", what);
        return;
    }
    if (surface_set) {
        if (binding->surface) (*env)->DeleteGlobalRef(env, binding->surface);
        binding->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    }
    if (width >= 0) {
        binding->width = width;
        binding->height = height;
    }
    int local = binding->local, track = binding->track, has_surface = binding->surface != NULL;
    width = binding->width;
    height = binding->height;
    pthread_mutex_unlock(&views_lock);
    aoq_log(AOQ_LOG_INFO, TAG, "%s view of track %d: surface %s, %s, %dx%d", side_name(local), track, what,
            has_surface ? "has surface" : "no surface", width, height);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqRenderViewAdapter_nativeNotifySurfaceCreated(JNIEnv *env,
                                                                                                     jclass clazz,
                                                                                                     jlong handle,
                                                                                                     jobject surface) {
    surface_event(env, handle, "created", 1, surface, -1, -1);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqRenderViewAdapter_nativeNotifySurfaceChanged(
        JNIEnv *env, jclass clazz, jlong handle, jobject surface, jint width, jint height) {
    surface_event(env, handle, "changed", 1, surface, width, height);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqRenderViewAdapter_nativeNotifySurfaceDestroyed(JNIEnv *env,
                                                                                                       jclass clazz,
                                                                                                       jlong handle,
                                                                                                       jobject surface) {
    surface_event(env, handle, "destroyed", 1, NULL, 0, 0);
}

/* ---- Codec configs ---- */

static jint keep_codec_config(jlong handle, int encoder, const codec_config *config, int track) {
    aoq_engine *engine = aoq_engine_get(handle);
    video_state *state = state_of(engine);
    if (state == NULL) return AOQ_STATE_INVALID;
    const char *what = encoder ? "encoder" : "decoder";
    if (!is_video_track(track)) {
        aoq_log(AOQ_LOG_ERROR, TAG, "video %s config: track %d is not a video track", what, track);
        return AOQ_PARAM_INVALID;
    }
    if (!encoder && track == AOQ_TRACK_SCREEN) {
        aoq_log(AOQ_LOG_ERROR, TAG, "video decoder config: the screen track is never subscribed");
        return AOQ_UNSUPPORTED;
    }
    if (config->codec != ENCODER_H264 && config->codec != ENCODER_JPEG) {
        aoq_log(AOQ_LOG_ERROR, TAG, "video %s config: codec %d is not a video codec", what, config->codec);
        return AOQ_UNSUPPORTED;
    }
    if (config->width <= 0 || config->height <= 0 || config->fps <= 0 || config->bitrate < 0 ||
        (encoder && (config->bitrate == 0 || config->min_bitrate < 0 || config->min_bitrate > config->bitrate ||
                     config->keyframe_interval < 0))) {
        aoq_log(AOQ_LOG_ERROR, TAG, "video %s config: %dx%d fps=%d bitrate=%d min=%d keyframeInterval=%d invalid", what,
                config->width, config->height, config->fps, config->bitrate, config->min_bitrate,
                config->keyframe_interval);
        return AOQ_PARAM_INVALID;
    }
    pthread_mutex_lock(&state->lock);
    (encoder ? state->encoders : state->decoders)[track] = *config;
    pthread_mutex_unlock(&state->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "video %s config of track %d: codec=%d %dx%d fps=%d bitrate=%d external=%d", what, track,
            config->codec, config->width, config->height, config->fps, config->bitrate, config->external);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetVideoEncoderConfig(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint codec, jint width, jint height, jint fps, jint bitrate,
        jint min_bitrate, jint keyframe_interval, jint mirror, jint orientation, jboolean external) {
    codec_config config = {1, codec, width, height, fps, bitrate, min_bitrate, keyframe_interval, mirror, orientation,
                           external != 0};
    return keep_codec_config(handle, 1, &config, track);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetVideoDecoderConfig(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint codec, jint width, jint height, jint fps, jint bitrate) {
    codec_config config = {1, codec, width, height, fps, bitrate, 0, 0, 0, 0, 0};
    return keep_codec_config(handle, 0, &config, track);
}

/* ---- Video frame observer ---- */

static int observer_count;

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateVideoFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz) {
    return ++observer_count;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyVideoFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz,
                                                                                                         jlong handle) {
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetVideoFrameObserver(
        JNIEnv *env, jclass clazz, jlong handle, jlong observer_handle, jobject listener) {
    video_state *state = state_of(aoq_engine_get(handle));
    if (state == NULL) return AOQ_STATE_INVALID;
    jobject fresh = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    pthread_mutex_lock(&state->lock);
    jobject old = state->observer;
    state->observer = fresh;
    pthread_mutex_unlock(&state->lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
    aoq_log(AOQ_LOG_INFO, TAG, "video frame observer %s", fresh ? "set" : "cleared");
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeEnableVideoFrameObserver(
        JNIEnv *env, jclass clazz, jlong handle, jboolean enabled, jint source, jint track, jint format, jint alignment,
        jint mode, jboolean mirror_applied) {
    video_state *state = state_of(aoq_engine_get(handle));
    if (state == NULL) return AOQ_STATE_INVALID;
    if (source < 0 || source >= SOURCE_COUNT || !is_video_track(track)) {
        aoq_log(AOQ_LOG_ERROR, TAG, "enable video frame observer: source %d or track %d invalid", source, track);
        return AOQ_PARAM_INVALID;
    }
    if (source == SOURCE_REMOTE && track == AOQ_TRACK_SCREEN) {
        aoq_log(AOQ_LOG_ERROR, TAG, "enable video frame observer: the screen track is never subscribed");
        return AOQ_UNSUPPORTED;
    }
    observe_config config = {enabled != 0, format, alignment, mode, mirror_applied != 0};
    pthread_mutex_lock(&state->lock);
    state->observe[source][track] = config;
    pthread_mutex_unlock(&state->lock);
    /* Frames are handed over in the layout they arrive in; format, alignment and mode are only kept. */
    aoq_log(AOQ_LOG_INFO, TAG, "video frame observer source %d track %d %s (format=%d alignment=%d mode=%d mirror=%d)",
            source, track, enabled ? "enabled" : "disabled", format, alignment, mode, mirror_applied != 0);
    return AOQ_OK;
}

/*
 * Byte layout of a frame in memory: plane sizes, rows and bytes per row; returns the total, or 0
 * when the format is unknown or the frame does not fit in an int.
 */
static int frame_layout(int format, int width, int height, int row_bytes[3], int rows[3]) {
    int64_t cw = ((int64_t) width + 1) / 2, ch = ((int64_t) height + 1) / 2;
    int64_t bytes[3] = {0, 0, 0}, count[3] = {0, 0, 0};
    memset(row_bytes, 0, 3 * sizeof(int));
    memset(rows, 0, 3 * sizeof(int));
    if (width <= 0 || height <= 0) return 0;
    switch (format) {
        case FMT_I420:
            bytes[0] = width, count[0] = height;
            bytes[1] = bytes[2] = cw, count[1] = count[2] = ch;
            break;
        case FMT_NV12:
        case FMT_NV21:
            bytes[0] = width, count[0] = height;
            bytes[1] = 2 * cw, count[1] = ch;
            break;
        case FMT_BGRA:
        case FMT_RGBA:
            bytes[0] = 4 * (int64_t) width, count[0] = height;
            break;
        default:
            return 0;
    }
    int64_t total = bytes[0] * count[0] + bytes[1] * count[1] + bytes[2] * count[2];
    if (total > INT_MAX) return 0;
    for (int p = 0; p < 3; p++) {
        row_bytes[p] = (int) bytes[p];
        rows[p] = (int) count[p];
    }
    return (int) total;
}

static jobject enum_value(JNIEnv *env, const char *name, int value) {
    char cls_name[160], sig[200];
    snprintf(cls_name, sizeof(cls_name), ENGINE_CLASS "%s", name);
    snprintf(sig, sizeof(sig), "(I)L" ENGINE_CLASS "%s;", name);
    jclass cls = aoq_class(env, cls_name);
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "fromValue", sig);
    if (aoq_check_exception(env, name)) return NULL;
    jobject e = (*env)->CallStaticObjectMethod(env, cls, mid, value);
    aoq_check_exception(env, name);
    return e;
}

static jobject direct_buffer(JNIEnv *env, const uint8_t *bytes, int size) {
    jclass cls = aoq_class(env, "java/nio/ByteBuffer");
    if (cls == NULL) return NULL;
    jmethodID allocate = (*env)->GetStaticMethodID(env, cls, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
    jobject buffer = (*env)->CallStaticObjectMethod(env, cls, allocate, size);
    if (aoq_check_exception(env, "allocateDirect") || buffer == NULL) return NULL;
    memcpy((*env)->GetDirectBufferAddress(env, buffer), bytes, (size_t) size);
    return buffer;
}

static void set_field(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, sig), value);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, value);
}

static void set_int_field(JNIEnv *env, jobject obj, const char *field, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
    (*env)->DeleteLocalRef(env, cls);
}

/* An AoqVideoFrameData of the frame: data holds all its bytes, the planes a copy each. */
static jobject frame_data(JNIEnv *env, int format, int width, int height, const uint8_t *data, int size,
                          int texture_id, const float *matrix, long long timestamp) {
    jclass cls = aoq_class(env, ENGINE_CLASS "AoqVideoFrameData");
    if (cls == NULL) return NULL;
    jobject frame = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (aoq_check_exception(env, "AoqVideoFrameData") || frame == NULL) return NULL;
    set_field(env, frame, "format", "L" ENGINE_CLASS "AoqVideoPixelFormat;", enum_value(env, "AoqVideoPixelFormat", format));
    set_int_field(env, frame, "width", width);
    set_int_field(env, frame, "height", height);
    jclass frame_class = (*env)->GetObjectClass(env, frame);
    (*env)->SetLongField(env, frame, (*env)->GetFieldID(env, frame_class, "timeStamp", "J"), timestamp);
    (*env)->DeleteLocalRef(env, frame_class);
    if (data != NULL) {
        int row_bytes[3], rows[3];
        int total = frame_layout(format, width, height, row_bytes, rows);
        set_field(env, frame, "data", "Ljava/nio/ByteBuffer;", direct_buffer(env, data, size));
        static const char *planes[3] = {"dataY", "dataU", "dataV"};
        static const char *strides[3] = {"strideY", "strideU", "strideV"};
        int offset = 0;
        for (int p = 0; p < 3 && total > 0 && size >= total && rows[p] > 0; p++) {
            set_field(env, frame, planes[p], "Ljava/nio/ByteBuffer;", direct_buffer(env, data + offset, row_bytes[p] * rows[p]));
            set_int_field(env, frame, strides[p], row_bytes[p]);
            offset += row_bytes[p] * rows[p];
        }
    } else {
        set_int_field(env, frame, "textureId", texture_id);
        if (matrix != NULL) {
            jfloatArray m = (*env)->NewFloatArray(env, 16);
            (*env)->SetFloatArrayRegion(env, m, 0, 16, matrix);
            set_field(env, frame, "transformMatrix", "[F", m);
        }
    }
    return frame;
}

/* Hands a local frame to the observer: as captured, and as pre-encode while the track is sent. */
static void deliver_local(JNIEnv *env, aoq_engine *engine, int track, int format, int width, int height,
                          const uint8_t *data, int size, int texture_id, const float *matrix, long long timestamp) {
    video_state *state = state_of(engine);
    if (state == NULL || !is_video_track(track)) return;
    pthread_mutex_lock(&engine->lock);
    int sending = engine->send_enabled[track];
    pthread_mutex_unlock(&engine->lock);
    pthread_mutex_lock(&state->lock);
    jobject listener = state->observer ? (*env)->NewLocalRef(env, state->observer) : NULL;
    int captured = state->observe[SOURCE_CAPTURED][track].enabled;
    int pre_encode = state->observe[SOURCE_PRE_ENCODE][track].enabled && sending;
    pthread_mutex_unlock(&state->lock);
    if (listener == NULL || (!captured && !pre_encode)) {
        (*env)->DeleteLocalRef(env, listener);
        return;
    }
    jobject track_type = enum_value(env, "AoqTrackType", track);
    jclass cls = (*env)->GetObjectClass(env, listener);
    static const char *methods[2] = {"onCapturedVideoFrame", "onPreEncodeVideoFrame"};
    int wanted[2] = {captured, pre_encode};
    for (int i = 0; i < 2; i++) {
        if (!wanted[i]) continue;
        /* Each callback gets its own frame, so what one listener does to it cannot reach the other. */
        jobject frame = frame_data(env, format, width, height, data, size, texture_id, matrix, timestamp);
        jmethodID mid = (*env)->GetMethodID(env, cls, methods[i],
                                            "(L" ENGINE_CLASS "AoqTrackType;L" ENGINE_CLASS "AoqVideoFrameData;)Z");
        if (frame != NULL && !aoq_check_exception(env, methods[i])) {
            (*env)->CallBooleanMethod(env, listener, mid, track_type, frame);
            aoq_check_exception(env, methods[i]);
        }
        (*env)->DeleteLocalRef(env, frame);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, track_type);
    (*env)->DeleteLocalRef(env, listener);
}

void aoq_video_on_frame(JNIEnv *env, aoq_engine *engine, int track, int format, int width, int height, int rotation,
                        const uint8_t *data, int size, long long timestamp) {
    if (data == NULL || size <= 0) return;
    deliver_local(env, engine, track, format, width, height, data, size, 0, NULL, timestamp);
}

void aoq_video_on_texture(JNIEnv *env, aoq_engine *engine, int track, int texture_id, int width, int height,
                          int rotation, const float *matrix, long long timestamp) {
    deliver_local(env, engine, track, FMT_TEXTURE_OES, width, height, NULL, 0, texture_id, matrix, timestamp);
}

/* ---- External frames ---- */

/* Copies the frame's planes into one tight buffer; returns 0 when a plane is missing or too short. */
static int pack_planes(JNIEnv *env, int format, jbyteArray planes[3], const int given_strides[3], const int row_bytes[3],
                       const int rows[3], uint8_t *out) {
    if (format == FMT_NV12 || format == FMT_NV21) {
        if (planes[1] == NULL) planes[1] = planes[2];   /* the interleaved chroma may come in either */
    }
    for (int p = 0; p < 3 && rows[p] > 0; p++) {
        int64_t stride = given_strides[p] > 0 ? given_strides[p] : row_bytes[p];
        if (planes[p] == NULL || stride < row_bytes[p] ||
            (*env)->GetArrayLength(env, planes[p]) < stride * (rows[p] - 1) + row_bytes[p]) {
            return 0;
        }
        for (int r = 0; r < rows[p]; r++) {
            (*env)->GetByteArrayRegion(env, planes[p], (jsize) (stride * r), row_bytes[p], (jbyte *) out);
            if (aoq_check_exception(env, "push video frame")) return 0;
            out += row_bytes[p];
        }
    }
    return 1;
}

static int external_input_on(aoq_engine *engine, int track) {
    pthread_mutex_lock(&engine->lock);
    int on = track == AOQ_TRACK_VIDEO ? engine->video_external_capture : engine->screen_input_on;
    pthread_mutex_unlock(&engine->lock);
    return on;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativePushExternalVideoFrame(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint format, jint width, jint height, jbyteArray data,
        jbyteArray data_y, jbyteArray data_u, jbyteArray data_v, jint stride_y, jint stride_u, jint stride_v,
        jint texture_id, jfloatArray matrix, jobject egl_context, jboolean egl_changed, jlong timestamp) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    if (!is_video_track(track)) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push video frame: track %d is not a video track", track);
        return AOQ_PARAM_INVALID;
    }
    if (!external_input_on(engine, track)) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push video frame: track %d is not fed externally", track);
        return AOQ_VIDEO_EXTERNAL_CAPTURE_NOT_ENABLED;
    }
    if (format == FMT_TEXTURE_OES || format == FMT_TEXTURE_2D) {
        float m[16];
        if (width <= 0 || height <= 0 || texture_id <= 0 || (matrix && (*env)->GetArrayLength(env, matrix) < 16)) {
            aoq_log(AOQ_LOG_ERROR, TAG, "push video frame: texture %d %dx%d invalid", texture_id, width, height);
            return AOQ_PARAM_INVALID;
        }
        if (matrix) (*env)->GetFloatArrayRegion(env, matrix, 0, 16, m);
        if (egl_changed) aoq_log(AOQ_LOG_INFO, TAG, "push video frame: track %d has a new EGL context", track);
        /* Nothing is encoded: a texture counts as the I420 frame an encoder would read from it. */
        aoq_count_sent(engine, track, (long long) width * height * 3 / 2);
        deliver_local(env, engine, track, format, width, height, NULL, 0, texture_id, matrix ? m : NULL, timestamp);
        return AOQ_OK;
    }
    int row_bytes[3], rows[3];
    int total = frame_layout(format, width, height, row_bytes, rows);
    if (total <= 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push video frame: format %d %dx%d invalid", format, width, height);
        return AOQ_PARAM_INVALID;
    }
    uint8_t *bytes = malloc((size_t) total);
    int ok;
    if (data != NULL) {
        ok = (*env)->GetArrayLength(env, data) >= total;
        if (ok) (*env)->GetByteArrayRegion(env, data, 0, total, (jbyte *) bytes);
    } else {
        jbyteArray planes[3] = {data_y, data_u, data_v};
        int strides[3] = {stride_y, stride_u, stride_v};
        ok = pack_planes(env, format, planes, strides, row_bytes, rows, bytes);
    }
    if (!ok) {
        free(bytes);
        aoq_log(AOQ_LOG_ERROR, TAG, "push video frame: buffers too small for format %d %dx%d", format, width, height);
        return AOQ_PARAM_INVALID;
    }
    aoq_count_sent(engine, track, total);
    aoq_video_on_frame(env, engine, track, format, width, height, 0, bytes, total, timestamp);
    free(bytes);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativePushExternalVideoEncodedFrame(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint codec, jint width, jint height, jbyteArray data,
        jlong timestamp) {
    aoq_engine *engine = aoq_engine_get(handle);
    video_state *state = state_of(engine);
    if (state == NULL) return AOQ_STATE_INVALID;
    if (!is_video_track(track)) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push encoded video frame: track %d is not a video track", track);
        return AOQ_PARAM_INVALID;
    }
    pthread_mutex_lock(&state->lock);
    int external = state->encoders[track].external;
    pthread_mutex_unlock(&state->lock);
    if (!external) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push encoded video frame: the encoder of track %d is not external", track);
        return AOQ_VIDEO_EXTERNAL_ENCODER_NOT_ENABLED;
    }
    int size = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    if (size == 0 || width <= 0 || height <= 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "push encoded video frame: %d bytes %dx%d invalid", size, width, height);
        return AOQ_PARAM_INVALID;
    }
    if (engine->max_encoded_video_frame_bytes > 0 && size > engine->max_encoded_video_frame_bytes) {
        if (engine->drop_oversized_video_frame) {
            aoq_log(AOQ_LOG_WARN, TAG, "push encoded video frame: %d bytes over the limit of %d, dropped", size,
                    engine->max_encoded_video_frame_bytes);
            return AOQ_PARAM_INVALID;
        }
        aoq_log(AOQ_LOG_WARN, TAG, "push encoded video frame: %d bytes over the limit of %d, sent anyway", size,
                engine->max_encoded_video_frame_bytes);
    }
    aoq_count_sent(engine, track, size);
    return AOQ_OK;
}

/* ---- Send switch ---- */

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeEnableSendMediaStream(JNIEnv *env,
                                                                                                     jclass clazz,
                                                                                                     jlong handle,
                                                                                                     jint track,
                                                                                                     jboolean enable) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    if (track < 0 || track >= AOQ_TRACK_COUNT) {
        aoq_log(AOQ_LOG_ERROR, TAG, "enable send: track %d invalid", track);
        return AOQ_PARAM_INVALID;
    }
    pthread_mutex_lock(&engine->lock);
    engine->send_enabled[track] = enable != 0;
    pthread_mutex_unlock(&engine->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "sending on track %d %s", track, enable ? "on" : "off");
    return AOQ_OK;
}

/* ---- Engine hooks ---- */

void aoq_video_create(JNIEnv *env, aoq_engine *engine) {
    video_state *state = calloc(1, sizeof(video_state));
    pthread_mutex_init(&state->lock, NULL);
    engine->video = state;
}

void aoq_video_destroy(JNIEnv *env, aoq_engine *engine) {
    video_state *state = state_of(engine);
    engine->video = NULL;
    if (state == NULL) return;
    for (int local = 0; local < 2; local++) {
        for (int track = 0; track < AOQ_TRACK_COUNT; track++) {
            free_binding(env, take_binding(state, local, track));
        }
    }
    if (state->observer) (*env)->DeleteGlobalRef(env, state->observer);
    pthread_mutex_destroy(&state->lock);
    free(state);
}
