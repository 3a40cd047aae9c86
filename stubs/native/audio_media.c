/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): audio files (through MediaCodecAudioDemuxer and
 * MediaCodecAudioDecoder), external audio streams, the audio frame observer and the audio codec
 * configs.
 *
 * An audio file is opened on the caller's thread (MediaCodecAudioDemuxer.initDemuxer, then
 * MediaCodecAudioDecoder.initDecoder); a thread per file then feeds the packets from readNextPacket
 * to decodeDataInputOutput and queues the decoded PCM, a little ahead of the player. The player
 * pulls the mix of that PCM and of the external streams' queued PCM at their playout volumes
 * (aoq_audio_media_mix_playout); a file's position is the time of the PCM the player has taken.
 * A start position, a seek and a new cycle open the file again at that position and drop the
 * decoded PCM that lies before it.
 */
#include "aoq_stub.h"

#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define TAG "AoqAudioMedia"
#define ENGINE_CLASS "com/alibaba/aoq/clientsdk/AoqClientEngine$"
#define DEMUXER_CLASS "org/webrtc/aoq/MediaCodecAudioDemuxer"
#define DECODER_CLASS "org/webrtc/aoq/MediaCodecAudioDecoder"
#define FRAME_DATA_SIG "L" ENGINE_CLASS "AoqAudioFrameData;"

/* AoqAudioFileStateCode and AoqAudioFileErrorCode values. */
enum { FILE_STARTED = 1, FILE_STOPPED = 2, FILE_PAUSED = 3, FILE_RESUMED = 4, FILE_ENDED = 5, FILE_FAILED = 8 };
enum { FILE_NO_ERROR = 0, FILE_OPEN_FAILED = 1, FILE_DECODE_FAILED = 2 };
/* AoqAudioStreamDirection values. */
enum { DIRECTION_PUBLISH = 0, DIRECTION_PLAYOUT = 1, DIRECTION_COUNT = 2 };
/* AoqAudioSource values. */
enum { SOURCE_CAPTURED = 0, SOURCE_PROCESS_CAPTURED = 1, SOURCE_PUBLISH = 2, SOURCE_PLAYBACK = 3, SOURCE_COUNT = 4 };
/* AoqEncoderType values of the audio codecs. */
enum { CODEC_AUDIO_PCM = 1, CODEC_AUDIO_OPUS = 2 };

#define MAX_VOLUME 100
/* The file thread decodes ahead until this much PCM is queued. */
#define DECODE_AHEAD_US 200000
/* Drains of the decoder without output, DRAIN_WAIT_US apart, before its end of stream is taken as reached. */
#define MAX_IDLE_DRAINS 200
#define DRAIN_WAIT_US 2000

/* 16-bit interleaved samples, taken from the front. */
typedef struct {
    int16_t *data;
    size_t start, len, cap;
} pcm_fifo;

static void fifo_push(pcm_fifo *f, const int16_t *samples, size_t n) {
    if (n == 0) return;
    if (f->start + f->len + n > f->cap) {
        memmove(f->data, f->data + f->start, f->len * sizeof(int16_t));
        f->start = 0;
        if (f->len + n > f->cap) {
            f->cap = (f->len + n) * 2;
            f->data = realloc(f->data, f->cap * sizeof(int16_t));
        }
    }
    memcpy(f->data + f->start + f->len, samples, n * sizeof(int16_t));
    f->len += n;
}

static void fifo_drop(pcm_fifo *f, size_t n) {
    if (n > f->len) n = f->len;
    f->start += n;
    f->len -= n;
    if (f->len == 0) f->start = 0;
}

static void fifo_free(pcm_fifo *f) {
    free(f->data);
    memset(f, 0, sizeof(*f));
}

/* One sample of output channel c from a source frame. */
static int sample_for(const int16_t *frame, int src_channels, int out_channels, int c) {
    if (src_channels == out_channels) return frame[c];
    if (out_channels == 1) {
        int sum = 0;
        for (int i = 0; i < src_channels; i++) sum += frame[i];
        return sum / src_channels;
    }
    return frame[c % src_channels];
}

/*
 * Adds the fifo's PCM, converted to the output rate and channels and scaled by volume, to up to
 * frames output frames. *phase keeps the fraction of a source frame between calls. Returns the
 * source frames taken.
 */
static size_t mix_fifo(pcm_fifo *f, int src_channels, int src_rate, long long *phase, int32_t *acc, int frames,
                       int out_channels, int out_rate, int volume) {
    size_t avail = f->len / src_channels;
    if (avail == 0 || src_rate <= 0 || out_rate <= 0) return 0;
    const int16_t *src = f->data + f->start;
    int i;
    for (i = 0; i < frames; i++) {
        size_t idx = (size_t) ((*phase + (long long) i * src_rate) / out_rate);
        if (idx >= avail) break;
        for (int c = 0; c < out_channels; c++) {
            acc[i * out_channels + c] += sample_for(src + idx * src_channels, src_channels, out_channels, c) * volume /
                                         MAX_VOLUME;
        }
    }
    size_t consumed;
    long long total = *phase + (long long) i * src_rate;
    if (i < frames || (size_t) (total / out_rate) > avail) {
        consumed = avail;
        *phase = 0;
    } else {
        consumed = (size_t) (total / out_rate);
        *phase = total % out_rate;
    }
    fifo_drop(f, consumed * src_channels);
    return consumed;
}

/* A block converted to another rate and channel count; *out_frames gets its length. */
static int16_t *convert_block(const int16_t *pcm, int frames, int channels, int rate, int out_channels, int out_rate,
                              int *out_frames) {
    int n = (int) ((long long) frames * out_rate / rate);
    int16_t *out = malloc((size_t) (n > 0 ? n : 1) * out_channels * sizeof(int16_t));
    for (int i = 0; i < n; i++) {
        long long idx = (long long) i * rate / out_rate;
        for (int c = 0; c < out_channels; c++) {
            out[i * out_channels + c] = (int16_t) sample_for(pcm + idx * channels, channels, out_channels, c);
        }
    }
    *out_frames = n;
    return out;
}

/* ---- State ---- */

enum { STATE_PLAYING, STATE_PAUSED, STATE_ENDED, STATE_FAILED };

typedef struct audio_file {
    struct audio_file *next;
    aoq_engine *engine;
    char id[256];
    char *name;
    int key;                      /* MediaCodecAudioDemuxer's media format key */
    int cycles;                   /* 0 or less: loops until stopped */
    int cycles_done;
    int volume[DIRECTION_COUNT];
    int state;

    /* Used on the thread that opens the file, then on the file's thread. */
    jobject demuxer;
    jobject decoder;
    uint8_t *demux_buffer;        /* MediaCodecAudioDemuxer's direct read buffer */
    uint8_t *decode_buffer;       /* MediaCodecAudioDecoder's direct output buffer */
    char mime[128];
    int file_rate;
    int file_channels;
    long long duration_us;
    int packet_ready;
    int packet_size;
    long long packet_time;
    int packet_flag;
    int input_end;                /* the demuxer has no more packets */
    int output_end;               /* the decoder has given all its PCM */
    int idle_drains;
    int timeline_set;
    double decoded_us;            /* time of the next decoded sample */
    double target_us;             /* decoded PCM before this time is dropped */

    /* Shared with the player and the API calls, under media_lock. */
    pcm_fifo pcm;
    int pcm_rate;
    int pcm_channels;
    long long phase;
    double position_us;
    int seek_pending;
    long long seek_ms;
    int running;
    int announced;                /* Started was reported: the thread may report from now on */
    int thread_started;
    int orphan;                   /* stopped from its own thread: it frees itself */
    pthread_t thread;
} audio_file;

typedef struct audio_stream {
    struct audio_stream *next;
    char id[256];
    int track;
    int channels;
    int rate;
    int volume[DIRECTION_COUNT];
    int max_buffer_ms;
    pcm_fifo pcm;
    long long phase;
} audio_stream;

typedef struct {
    int set;
    int codec;
    int sample_rate;
    int channels;
    int bitrate;
} codec_config;

typedef struct {
    audio_file *files;
    audio_stream *streams;
    int32_t *mix;
    size_t mix_cap;

    jlong observer_handle;
    jobject observer;             /* global ref to the AoqAudioFrameListener, or NULL */
    int observe[SOURCE_COUNT];
    int observe_rate[SOURCE_COUNT];
    int observe_channels[SOURCE_COUNT];
    int observe_mode[SOURCE_COUNT];
    int observe_sequence[SOURCE_COUNT];

    codec_config encoders[AOQ_TRACK_COUNT];
    codec_config decoders[AOQ_TRACK_COUNT];
} audio_media;

/* Guards every engine's audio_media slot and what it holds. */
static pthread_mutex_t media_lock = PTHREAD_MUTEX_INITIALIZER;
static int next_media_key;

void aoq_audio_media_create(JNIEnv *env, aoq_engine *engine) {
    audio_media *m = calloc(1, sizeof(audio_media));
    pthread_mutex_lock(&media_lock);
    engine->audio_media = m;
    pthread_mutex_unlock(&media_lock);
}

static char *dup_utf(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void copy_id(JNIEnv *env, jstring s, char *out, size_t size) {
    char *id = dup_utf(env, s);
    snprintf(out, size, "%s", id);
    free(id);
}

static long long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

/* Engine and module of a handle; the module is NULL when the engine is gone. Lock held after. */
static audio_media *lock_media(jlong handle, aoq_engine **engine_out) {
    aoq_engine *engine = aoq_engine_get(handle);
    pthread_mutex_lock(&media_lock);
    if (engine_out) *engine_out = engine;
    return engine ? (audio_media *) engine->audio_media : NULL;
}

static audio_file *find_file(audio_media *m, const char *id) {
    for (audio_file *f = m->files; f; f = f->next) {
        if (strcmp(f->id, id) == 0) return f;
    }
    return NULL;
}

static audio_stream *find_stream(audio_media *m, const char *id) {
    for (audio_stream *s = m->streams; s; s = s->next) {
        if (strcmp(s->id, id) == 0) return s;
    }
    return NULL;
}

/* ---- Listener reports ---- */

static jobject enum_value(JNIEnv *env, const char *name, int value) {
    char cls_name[160], sig[200];
    snprintf(cls_name, sizeof(cls_name), ENGINE_CLASS "%s", name);
    snprintf(sig, sizeof(sig), "(I)L%s;", cls_name);
    jclass cls = aoq_class(env, cls_name);
    if (cls == NULL) return NULL;
    jmethodID from_value = (*env)->GetStaticMethodID(env, cls, "fromValue", sig);
    if (aoq_check_exception(env, name)) return NULL;
    jobject e = (*env)->CallStaticObjectMethod(env, cls, from_value, value);
    aoq_check_exception(env, name);
    return e;
}

static void set_field(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, sig), value);
    (*env)->DeleteLocalRef(env, cls);
}

/* onAudioFileState with an AoqAudioFileState built from the file id, state and error codes. */
static void report_file_state(JNIEnv *env, aoq_engine *engine, const char *file_id, int state, int error) {
    aoq_log(state == FILE_FAILED ? AOQ_LOG_ERROR : AOQ_LOG_INFO, TAG, "audio file %s: state %d error %d", file_id,
            state, error);
    jobject listener = aoq_engine_listener(env, engine);
    if (listener == NULL) return;
    jclass cls = aoq_class(env, ENGINE_CLASS "AoqAudioFileState");
    jobject value = cls ? (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V")) : NULL;
    if (!aoq_check_exception(env, "AoqAudioFileState") && value != NULL) {
        jstring id = (*env)->NewStringUTF(env, file_id);
        jobject state_code = enum_value(env, "AoqAudioFileStateCode", state);
        jobject error_code = enum_value(env, "AoqAudioFileErrorCode", error);
        set_field(env, value, "fileId", "Ljava/lang/String;", id);
        set_field(env, value, "stateCode", "L" ENGINE_CLASS "AoqAudioFileStateCode;", state_code);
        set_field(env, value, "errorCode", "L" ENGINE_CLASS "AoqAudioFileErrorCode;", error_code);
        jclass listener_class = (*env)->GetObjectClass(env, listener);
        jmethodID mid = (*env)->GetMethodID(env, listener_class, "onAudioFileState",
                                            "(L" ENGINE_CLASS "AoqAudioFileState;)V");
        if (!aoq_check_exception(env, "onAudioFileState")) {
            (*env)->CallVoidMethod(env, listener, mid, value);
            aoq_check_exception(env, "onAudioFileState");
        }
        (*env)->DeleteLocalRef(env, listener_class);
        (*env)->DeleteLocalRef(env, error_code);
        (*env)->DeleteLocalRef(env, state_code);
        (*env)->DeleteLocalRef(env, id);
    }
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, listener);
}

/* ---- Audio files: driving MediaCodecAudioDemuxer and MediaCodecAudioDecoder ---- */

static jobject new_java(JNIEnv *env, const char *class_name, const char *handle_field, audio_file *f) {
    jclass cls = aoq_class(env, class_name);
    if (cls == NULL) return NULL;
    jobject local = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (aoq_check_exception(env, class_name) || local == NULL) return NULL;
    (*env)->SetLongField(env, local, (*env)->GetFieldID(env, cls, handle_field, "J"), (jlong) (intptr_t) f);
    jobject global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static void call_void(JNIEnv *env, jobject obj, const char *class_name, const char *method) {
    jclass cls = aoq_class(env, class_name);
    (*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, method, "()V"));
    aoq_check_exception(env, method);
}

static void release_java(JNIEnv *env, audio_file *f) {
    if (f->decoder) {
        call_void(env, f->decoder, DECODER_CLASS, "releaseDecoder");
        (*env)->DeleteGlobalRef(env, f->decoder);
        f->decoder = NULL;
    }
    if (f->demuxer) {
        call_void(env, f->demuxer, DEMUXER_CLASS, "releaseDemuxer");
        (*env)->DeleteGlobalRef(env, f->demuxer);
        f->demuxer = NULL;
    }
    f->demux_buffer = NULL;
    f->decode_buffer = NULL;
}

/* Opens the file at start_ms with a new demuxer and decoder; returns an AoqAudioFileErrorCode. */
static int open_file(JNIEnv *env, audio_file *f, long long start_ms) {
    release_java(env, f);
    f->mime[0] = 0;
    f->demuxer = new_java(env, DEMUXER_CLASS, "nativeAudioDemuxer_", f);
    if (f->demuxer == NULL) return FILE_OPEN_FAILED;
    jclass demuxer_class = aoq_class(env, DEMUXER_CLASS);
    jmethodID init_demuxer = (*env)->GetMethodID(env, demuxer_class, "initDemuxer", "(Ljava/lang/String;JI)I");
    jstring name = (*env)->NewStringUTF(env, f->name);
    jint ret = (*env)->CallIntMethod(env, f->demuxer, init_demuxer, name, (jlong) (start_ms * 1000), f->key);
    (*env)->DeleteLocalRef(env, name);
    if (aoq_check_exception(env, "initDemuxer") || ret != 0 || f->mime[0] == 0 || f->demux_buffer == NULL) {
        aoq_log(AOQ_LOG_ERROR, TAG, "audio file %s: initDemuxer(%s) returned %d", f->id, f->name, ret);
        return FILE_OPEN_FAILED;
    }
    f->decoder = new_java(env, DECODER_CLASS, "nativeAudioCodec_", f);
    if (f->decoder == NULL) return FILE_DECODE_FAILED;
    jclass decoder_class = aoq_class(env, DECODER_CLASS);
    jmethodID init_decoder = (*env)->GetMethodID(env, decoder_class, "initDecoder", "(Ljava/lang/String;III)I");
    jstring mime = (*env)->NewStringUTF(env, f->mime);
    ret = (*env)->CallIntMethod(env, f->decoder, init_decoder, mime, f->file_rate, f->file_channels, f->key);
    (*env)->DeleteLocalRef(env, mime);
    if (aoq_check_exception(env, "initDecoder") || ret != 0 || f->decode_buffer == NULL) {
        aoq_log(AOQ_LOG_ERROR, TAG, "audio file %s: initDecoder(%s) returned %d", f->id, f->mime, ret);
        return FILE_DECODE_FAILED;
    }
    f->input_end = 0;
    f->output_end = 0;
    f->idle_drains = 0;
    f->timeline_set = 0;
    f->decoded_us = 0;
    f->target_us = (double) start_ms * 1000;
    pthread_mutex_lock(&media_lock);
    fifo_drop(&f->pcm, f->pcm.len);
    f->phase = 0;
    f->position_us = (double) start_ms * 1000;
    pthread_mutex_unlock(&media_lock);
    aoq_log(AOQ_LOG_INFO, TAG, "audio file %s: opened %s (%s, %d Hz, %d ch, %lld ms) at %lld ms", f->id, f->name,
            f->mime, f->file_rate, f->file_channels, f->duration_us / 1000, start_ms);
    return FILE_NO_ERROR;
}

static int decode(JNIEnv *env, audio_file *f, const uint8_t *packet, int size, long long pts, int flag, int non_empty) {
    static jmethodID decode_method;
    if (decode_method == NULL) {
        decode_method = (*env)->GetMethodID(env, aoq_class(env, DECODER_CLASS), "decodeDataInputOutput", "([BJIZ)I");
    }
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    if (size > 0) (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) packet);
    jint ret = (*env)->CallIntMethod(env, f->decoder, decode_method, bytes, (jlong) pts, flag, (jboolean) non_empty);
    (*env)->DeleteLocalRef(env, bytes);
    return aoq_check_exception(env, "decodeDataInputOutput") ? -1 : ret;
}

/* One packet into the decoder, or one drain of it after the last packet; 0 or an error code. */
static int decode_step(JNIEnv *env, audio_file *f) {
    static jmethodID read_method;
    if (read_method == NULL) {
        read_method = (*env)->GetMethodID(env, aoq_class(env, DEMUXER_CLASS), "readNextPacket", "()I");
    }
    if (!f->input_end) {
        f->packet_ready = 0;
        (*env)->CallIntMethod(env, f->demuxer, read_method);
        if (aoq_check_exception(env, "readNextPacket")) return FILE_DECODE_FAILED;
        if (f->packet_ready) {
            /* Extractor sample flags: only the sync flag means the same (a key frame) to the codec. */
            if (decode(env, f, f->demux_buffer, f->packet_size, f->packet_time, f->packet_flag & 1, 1) < 0) {
                return FILE_DECODE_FAILED;
            }
            return FILE_NO_ERROR;
        }
        if (!f->input_end) return FILE_DECODE_FAILED;
    }
    double before = f->decoded_us;
    if (decode(env, f, NULL, 0, 0, 0, 0) < 0) {
        f->output_end = 1;
    } else if (f->decoded_us != before) {
        f->idle_drains = 0;
    } else if (++f->idle_drains > MAX_IDLE_DRAINS) {
        aoq_log(AOQ_LOG_WARN, TAG, "audio file %s: the decoder gave no end of stream", f->id);
        f->output_end = 1;
    } else {
        usleep(DRAIN_WAIT_US);
    }
    return FILE_NO_ERROR;
}

static void free_file(audio_file *f) {
    fifo_free(&f->pcm);
    free(f->name);
    free(f);
}

static void *file_thread(void *arg) {
    audio_file *f = arg;
    int attached;
    JNIEnv *env = aoq_env(&attached);
    if (env == NULL) {
        /* Nothing can be decoded without a JNIEnv: the file ends; finish_file releases it. */
        aoq_log(AOQ_LOG_ERROR, TAG, "audio file %s: its thread could not attach", f->id);
        pthread_mutex_lock(&media_lock);
        f->state = STATE_ENDED;
        pthread_mutex_unlock(&media_lock);
        return NULL;
    }
    for (;;) {
        pthread_mutex_lock(&media_lock);
        int running = f->running;
        int announced = f->announced;
        int seek = f->seek_pending && announced;
        long long seek_ms = f->seek_ms;
        if (seek) f->seek_pending = 0;
        int frames = f->pcm_channels > 0 ? (int) (f->pcm.len / f->pcm_channels) : 0;
        int decode_more = f->pcm_rate <= 0 || (double) frames * 1e6 / f->pcm_rate < DECODE_AHEAD_US;
        pthread_mutex_unlock(&media_lock);
        if (!running) break;
        int error = FILE_NO_ERROR;
        if (!announced) {
            usleep(1000);
        } else if (seek) {
            error = open_file(env, f, seek_ms);
        } else if (!f->output_end && decode_more) {
            error = decode_step(env, f);
        } else if (f->output_end && frames == 0) {
            f->cycles_done++;
            if (f->cycles > 0 && f->cycles_done >= f->cycles) {
                pthread_mutex_lock(&media_lock);
                f->state = STATE_ENDED;
                pthread_mutex_unlock(&media_lock);
                report_file_state(env, f->engine, f->id, FILE_ENDED, FILE_NO_ERROR);
                break;
            }
            error = open_file(env, f, 0);
        } else {
            usleep(5000);
        }
        if (error != FILE_NO_ERROR) {
            pthread_mutex_lock(&media_lock);
            f->state = STATE_FAILED;
            pthread_mutex_unlock(&media_lock);
            report_file_state(env, f->engine, f->id, FILE_FAILED, error);
            break;
        }
    }
    release_java(env, f);
    pthread_mutex_lock(&media_lock);
    int orphan = f->orphan;
    pthread_mutex_unlock(&media_lock);
    aoq_release_env(attached);
    if (orphan) free_file(f);
    return NULL;
}

/* Ends a file that is no longer listed: joins its thread and frees it. */
static void finish_file(JNIEnv *env, audio_file *f) {
    pthread_mutex_lock(&media_lock);
    f->running = 0;
    int started = f->thread_started;
    int own_thread = started && pthread_equal(f->thread, pthread_self());
    if (own_thread) f->orphan = 1;
    pthread_mutex_unlock(&media_lock);
    if (own_thread) {
        pthread_detach(f->thread);
        return;
    }
    if (started) pthread_join(f->thread, NULL);
    release_java(env, f);
    free_file(f);
}

static void unlink_file(audio_media *m, audio_file *f) {
    for (audio_file **p = &m->files; *p; p = &(*p)->next) {
        if (*p == f) {
            *p = f->next;
            break;
        }
    }
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_MediaCodecAudioDemuxer_nativeDemuxerInit(JNIEnv *env, jobject thiz,
                                                                                    jstring mime, jint sample_rate,
                                                                                    jint channels, jlong file_length,
                                                                                    jlong handle) {
    audio_file *f = (audio_file *) (intptr_t) handle;
    if (f == NULL) return;
    char *type = dup_utf(env, mime);
    snprintf(f->mime, sizeof(f->mime), "%s", type);
    free(type);
    f->file_rate = sample_rate;
    f->file_channels = channels;
    pthread_mutex_lock(&media_lock);
    f->duration_us = file_length;
    pthread_mutex_unlock(&media_lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_MediaCodecAudioDemuxer_nativeCacheDirectBufferAddress(JNIEnv *env,
                                                                                                 jobject thiz,
                                                                                                 jobject buffer,
                                                                                                 jlong handle) {
    audio_file *f = (audio_file *) (intptr_t) handle;
    if (f) f->demux_buffer = (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_MediaCodecAudioDemuxer_nativeDataBufferIsReady(JNIEnv *env, jobject thiz,
                                                                                         jint size, jlong sample_time,
                                                                                         jint flag, jint is_input_end,
                                                                                         jlong handle) {
    audio_file *f = (audio_file *) (intptr_t) handle;
    if (f == NULL) return;
    if (is_input_end) {
        f->input_end = 1;
        return;
    }
    f->packet_ready = 1;
    f->packet_size = size;
    f->packet_time = sample_time;
    f->packet_flag = flag;
    if (!f->timeline_set) {
        /* The decoded PCM starts where the first packet read after the open does. */
        f->timeline_set = 1;
        f->decoded_us = (double) sample_time;
    }
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_MediaCodecAudioDecoder_nativeCacheDirectBufferAddress(JNIEnv *env,
                                                                                                 jobject thiz,
                                                                                                 jobject buffer,
                                                                                                 jlong handle) {
    audio_file *f = (audio_file *) (intptr_t) handle;
    if (f) f->decode_buffer = (*env)->GetDirectBufferAddress(env, buffer);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_MediaCodecAudioDecoder_nativeDataBufferIsReady(JNIEnv *env, jobject thiz,
                                                                                         jint size, jint sample_rate,
                                                                                         jint channels, jlong handle) {
    audio_file *f = (audio_file *) (intptr_t) handle;
    if (f == NULL || f->decode_buffer == NULL || sample_rate <= 0 || channels <= 0) return;
    int frames = size / (2 * channels);
    const int16_t *pcm = (const int16_t *) f->decode_buffer;
    /* Decoded PCM before the start or seek position is dropped. */
    double frame_us = 1e6 / sample_rate;
    int skip = 0;
    while (skip < frames && f->decoded_us + skip * frame_us < f->target_us - frame_us / 2) skip++;
    f->decoded_us += frames * frame_us;
    pthread_mutex_lock(&media_lock);
    if (!f->seek_pending && frames > skip) {
        if (f->pcm_rate != sample_rate || f->pcm_channels != channels) {
            fifo_drop(&f->pcm, f->pcm.len);
            f->pcm_rate = sample_rate;
            f->pcm_channels = channels;
            f->phase = 0;
        }
        fifo_push(&f->pcm, pcm + (size_t) skip * channels, (size_t) (frames - skip) * channels);
    }
    pthread_mutex_unlock(&media_lock);
}

static int valid_volume(int volume) {
    return volume >= 0 && volume <= MAX_VOLUME;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStartAudioFile(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id, jstring file_name, jint cycles, jlong start_pos_ms,
        jint publish_volume, jint playout_volume) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    if (id[0] == 0 || start_pos_ms < 0 || !valid_volume(publish_volume) || !valid_volume(playout_volume)) {
        return AOQ_PARAM_INVALID;
    }
    aoq_engine *engine;
    audio_media *m = lock_media(handle, &engine);
    if (m == NULL) {
        pthread_mutex_unlock(&media_lock);
        return AOQ_STATE_INVALID;
    }
    audio_file *old = find_file(m, id);
    if (old && (old->state == STATE_PLAYING || old->state == STATE_PAUSED)) {
        pthread_mutex_unlock(&media_lock);
        return AOQ_STATE_INVALID;
    }
    if (old) unlink_file(m, old);
    pthread_mutex_unlock(&media_lock);
    if (old) finish_file(env, old);

    audio_file *f = calloc(1, sizeof(audio_file));
    f->engine = engine;
    snprintf(f->id, sizeof(f->id), "%s", id);
    f->name = dup_utf(env, file_name);
    f->key = __sync_add_and_fetch(&next_media_key, 1);
    f->cycles = cycles;
    f->volume[DIRECTION_PUBLISH] = publish_volume;
    f->volume[DIRECTION_PLAYOUT] = playout_volume;
    int error = open_file(env, f, start_pos_ms);
    if (error != FILE_NO_ERROR) {
        release_java(env, f);
        report_file_state(env, engine, id, FILE_FAILED, error);
        free_file(f);
        return AOQ_PARAM_INVALID;
    }
    f->state = STATE_PLAYING;
    f->running = 1;
    m = lock_media(handle, NULL);
    if (m == NULL || find_file(m, id) != NULL) {
        pthread_mutex_unlock(&media_lock);
        release_java(env, f);
        free_file(f);
        return AOQ_STATE_INVALID;
    }
    f->next = m->files;
    m->files = f;
    f->thread_started = pthread_create(&f->thread, NULL, file_thread, f) == 0;
    pthread_mutex_unlock(&media_lock);
    report_file_state(env, engine, id, FILE_STARTED, FILE_NO_ERROR);
    /* The listener may have stopped the file meanwhile, so it is looked up again. */
    m = lock_media(handle, NULL);
    for (audio_file *g = m ? m->files : NULL; g; g = g->next) {
        if (g == f) f->announced = 1;
    }
    pthread_mutex_unlock(&media_lock);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeStopAudioFile(JNIEnv *env, jclass clazz,
                                                                                             jlong handle,
                                                                                             jstring file_id) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    aoq_engine *engine;
    audio_media *m = lock_media(handle, &engine);
    audio_file *f = m ? find_file(m, id) : NULL;
    if (f) unlink_file(m, f);
    pthread_mutex_unlock(&media_lock);
    if (m == NULL) return AOQ_STATE_INVALID;
    if (f == NULL) return AOQ_PARAM_INVALID;
    finish_file(env, f);
    report_file_state(env, engine, id, FILE_STOPPED, FILE_NO_ERROR);
    return AOQ_OK;
}

/* Pause (to_state STATE_PAUSED) or resume (STATE_PLAYING). */
static jint change_file_state(JNIEnv *env, jlong handle, jstring file_id, int from_state, int to_state, int report) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    aoq_engine *engine;
    audio_media *m = lock_media(handle, &engine);
    audio_file *f = m ? find_file(m, id) : NULL;
    int ret = m == NULL ? AOQ_STATE_INVALID : f == NULL ? AOQ_PARAM_INVALID : f->state != from_state ? AOQ_STATE_INVALID
                                                                                                       : AOQ_OK;
    if (ret == AOQ_OK) f->state = to_state;
    pthread_mutex_unlock(&media_lock);
    if (ret == AOQ_OK) report_file_state(env, engine, id, report, FILE_NO_ERROR);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativePauseAudioFile(JNIEnv *env, jclass clazz,
                                                                                              jlong handle,
                                                                                              jstring file_id) {
    return change_file_state(env, handle, file_id, STATE_PLAYING, STATE_PAUSED, FILE_PAUSED);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeResumeAudioFile(JNIEnv *env, jclass clazz,
                                                                                               jlong handle,
                                                                                               jstring file_id) {
    return change_file_state(env, handle, file_id, STATE_PAUSED, STATE_PLAYING, FILE_RESUMED);
}

/* Duration (which 0) or position (which 1) in ms, or a negated error code. */
static jlong file_time(JNIEnv *env, jlong handle, jstring file_id, int which) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_file *f = m ? find_file(m, id) : NULL;
    jlong ret = m == NULL ? -AOQ_STATE_INVALID
                : f == NULL ? -AOQ_PARAM_INVALID
                : which == 0 ? (jlong) (f->duration_us / 1000)
                             : (jlong) (f->position_us / 1000);
    pthread_mutex_unlock(&media_lock);
    return ret;
}

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeGetAudioFileDuration(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id) {
    return file_time(env, handle, file_id, 0);
}

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeGetAudioFileCurrentPosition(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id) {
    return file_time(env, handle, file_id, 1);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioFilePositionMillis(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id, jlong position_ms) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_file *f = m ? find_file(m, id) : NULL;
    int ret = m == NULL ? AOQ_STATE_INVALID
              : f == NULL || position_ms < 0 || position_ms * 1000 > f->duration_us ? AOQ_PARAM_INVALID
              : f->state != STATE_PLAYING && f->state != STATE_PAUSED ? AOQ_STATE_INVALID
                                                                        : AOQ_OK;
    if (ret == AOQ_OK) {
        /* The file thread opens the file again there; what was queued before is dropped now. */
        f->seek_pending = 1;
        f->seek_ms = position_ms;
        fifo_drop(&f->pcm, f->pcm.len);
        f->phase = 0;
        f->position_us = (double) position_ms * 1000;
    }
    pthread_mutex_unlock(&media_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioFileVolume(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id, jint direction, jint volume) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_file *f = m ? find_file(m, id) : NULL;
    int ret = m == NULL ? AOQ_STATE_INVALID
              : f == NULL || direction < 0 || direction >= DIRECTION_COUNT || !valid_volume(volume) ? AOQ_PARAM_INVALID
                                                                                                    : AOQ_OK;
    if (ret == AOQ_OK) f->volume[direction] = volume;
    pthread_mutex_unlock(&media_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeGetAudioFileVolume(
        JNIEnv *env, jclass clazz, jlong handle, jstring file_id, jint direction) {
    char id[256];
    copy_id(env, file_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_file *f = m ? find_file(m, id) : NULL;
    int ret = m == NULL ? -AOQ_STATE_INVALID
              : f == NULL || direction < 0 || direction >= DIRECTION_COUNT ? -AOQ_PARAM_INVALID
                                                                           : f->volume[direction];
    pthread_mutex_unlock(&media_lock);
    return ret;
}

/* ---- External audio streams ---- */

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeAddAudioExternalStream(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id, jint track_type, jint codec_type, jint channels,
        jint sample_rate, jint playout_volume, jint publish_volume, jint max_buffer_duration, jboolean enable_3a) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    if (codec_type != CODEC_AUDIO_PCM) return AOQ_UNSUPPORTED;
    if (id[0] == 0 || track_type < 0 || track_type >= AOQ_TRACK_COUNT || (channels != 1 && channels != 2) ||
        sample_rate <= 0 || max_buffer_duration <= 0 || !valid_volume(playout_volume) || !valid_volume(publish_volume)) {
        return AOQ_PARAM_INVALID;
    }
    audio_media *m = lock_media(handle, NULL);
    int ret = m == NULL ? AOQ_STATE_INVALID : find_stream(m, id) ? AOQ_STATE_INVALID : AOQ_OK;
    if (ret == AOQ_OK) {
        audio_stream *s = calloc(1, sizeof(audio_stream));
        snprintf(s->id, sizeof(s->id), "%s", id);
        s->track = track_type;
        s->channels = channels;
        s->rate = sample_rate;
        s->volume[DIRECTION_PLAYOUT] = playout_volume;
        s->volume[DIRECTION_PUBLISH] = publish_volume;
        s->max_buffer_ms = max_buffer_duration;
        s->next = m->streams;
        m->streams = s;
    }
    pthread_mutex_unlock(&media_lock);
    aoq_log(AOQ_LOG_INFO, TAG, "addAudioExternalStream %s: %d Hz, %d ch, max %d ms, 3A %d -> %d", id, sample_rate,
            channels, max_buffer_duration, enable_3a, ret);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativePushAudioExternalStreamData(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id, jbyteArray data, jint num_of_samples,
        jint bytes_per_sample, jint num_of_channels, jint samples_per_sec, jint push_sequence, jlong timestamp,
        jint data_size) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    if (data == NULL || data_size <= 0 || data_size > (*env)->GetArrayLength(env, data) ||
        (bytes_per_sample != 0 && bytes_per_sample != 2)) {
        return AOQ_PARAM_INVALID;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    aoq_engine *engine;
    audio_media *m = lock_media(handle, &engine);
    audio_stream *s = m ? find_stream(m, id) : NULL;
    int ret = m == NULL ? AOQ_STATE_INVALID
              : s == NULL || (num_of_channels != 0 && num_of_channels != s->channels) ||
                        (samples_per_sec != 0 && samples_per_sec != s->rate)
                  ? AOQ_PARAM_INVALID
                  : AOQ_OK;
    int track = 0;
    if (ret == AOQ_OK) {
        size_t frames = (size_t) data_size / (2 * s->channels);
        size_t queued = s->pcm.len / s->channels;
        if ((long long) (queued + frames) * 1000 > (long long) s->max_buffer_ms * s->rate) {
            ret = AOQ_AUDIO_EXTERNAL_BUFFER_FULL;
        } else {
            fifo_push(&s->pcm, (const int16_t *) bytes, frames * s->channels);
            track = s->track;
        }
    }
    pthread_mutex_unlock(&media_lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    if (ret == AOQ_OK) aoq_count_sent(engine, track, data_size);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioExternalStreamVolume(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id, jint direction, jint volume) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_stream *s = m ? find_stream(m, id) : NULL;
    int ret = m == NULL ? AOQ_STATE_INVALID
              : s == NULL || direction < 0 || direction >= DIRECTION_COUNT || !valid_volume(volume) ? AOQ_PARAM_INVALID
                                                                                                    : AOQ_OK;
    if (ret == AOQ_OK) s->volume[direction] = volume;
    pthread_mutex_unlock(&media_lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeGetAudioExternalStreamVolume(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id, jint direction) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_stream *s = m ? find_stream(m, id) : NULL;
    int ret = m == NULL ? -AOQ_STATE_INVALID
              : s == NULL || direction < 0 || direction >= DIRECTION_COUNT ? -AOQ_PARAM_INVALID
                                                                           : s->volume[direction];
    pthread_mutex_unlock(&media_lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeClearAudioExternalStreamBuffer(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id, jint fadeout_ms) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_stream *s = m ? find_stream(m, id) : NULL;
    if (s) {
        fifo_drop(&s->pcm, s->pcm.len);
        s->phase = 0;
    }
    pthread_mutex_unlock(&media_lock);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeRemoveAudioExternalStream(
        JNIEnv *env, jclass clazz, jlong handle, jstring stream_id) {
    char id[256];
    copy_id(env, stream_id, id, sizeof(id));
    audio_media *m = lock_media(handle, NULL);
    audio_stream *s = m ? find_stream(m, id) : NULL;
    if (s) {
        for (audio_stream **p = &m->streams; *p; p = &(*p)->next) {
            if (*p == s) {
                *p = s->next;
                break;
            }
        }
    }
    pthread_mutex_unlock(&media_lock);
    if (m == NULL) return AOQ_STATE_INVALID;
    if (s == NULL) return AOQ_PARAM_INVALID;
    fifo_free(&s->pcm);
    free(s);
    return AOQ_OK;
}

/* ---- Playout mix ---- */

void aoq_audio_media_mix_playout(aoq_engine *engine, int16_t *pcm, int frames, int channels, int sample_rate) {
    size_t n = (size_t) frames * channels;
    pthread_mutex_lock(&media_lock);
    audio_media *m = engine->audio_media;
    if (m == NULL || frames <= 0 || channels <= 0) {
        pthread_mutex_unlock(&media_lock);
        if (n > 0) memset(pcm, 0, n * sizeof(int16_t));
        return;
    }
    if (m->mix_cap < n) {
        m->mix_cap = n;
        m->mix = realloc(m->mix, n * sizeof(int32_t));
    }
    memset(m->mix, 0, n * sizeof(int32_t));
    for (audio_stream *s = m->streams; s; s = s->next) {
        mix_fifo(&s->pcm, s->channels, s->rate, &s->phase, m->mix, frames, channels, sample_rate,
                 s->volume[DIRECTION_PLAYOUT]);
    }
    for (audio_file *f = m->files; f; f = f->next) {
        if (f->state != STATE_PLAYING || f->pcm_channels <= 0) continue;
        size_t taken = mix_fifo(&f->pcm, f->pcm_channels, f->pcm_rate, &f->phase, m->mix, frames, channels,
                                sample_rate, f->volume[DIRECTION_PLAYOUT]);
        f->position_us += (double) taken * 1e6 / f->pcm_rate;
    }
    for (size_t i = 0; i < n; i++) {
        int32_t v = m->mix[i];
        pcm[i] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    pthread_mutex_unlock(&media_lock);
}

/* ---- Audio frame observer ---- */

static int observer_count;

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateAudioFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz) {
    return __sync_add_and_fetch(&observer_count, 1);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyAudioFrameObserver(JNIEnv *env,
                                                                                                         jclass clazz,
                                                                                                         jlong handle) {
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioFrameObserver(
        JNIEnv *env, jclass clazz, jlong handle, jlong observer_handle, jobject listener) {
    if (observer_handle == 0) return AOQ_STATE_INVALID;
    jobject fresh = listener ? (*env)->NewGlobalRef(env, listener) : NULL;
    audio_media *m = lock_media(handle, NULL);
    jobject old = NULL;
    if (m) {
        old = m->observer;
        m->observer = fresh;
        m->observer_handle = observer_handle;
    }
    pthread_mutex_unlock(&media_lock);
    if (m == NULL) {
        if (fresh) (*env)->DeleteGlobalRef(env, fresh);
        return AOQ_STATE_INVALID;
    }
    if (old) (*env)->DeleteGlobalRef(env, old);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeEnableAudioFrameObserver(
        JNIEnv *env, jclass clazz, jlong handle, jlong observer_handle, jboolean enabled, jint source,
        jint sample_rate, jint channels, jint mode) {
    if (observer_handle == 0) return AOQ_STATE_INVALID;
    if (source < 0 || source >= SOURCE_COUNT || (enabled && (sample_rate <= 0 || (channels != 1 && channels != 2)))) {
        return AOQ_PARAM_INVALID;
    }
    audio_media *m = lock_media(handle, NULL);
    if (m) {
        m->observe[source] = enabled;
        if (enabled) {
            m->observe_rate[source] = sample_rate;
            m->observe_channels[source] = channels;
            m->observe_mode[source] = mode;
        }
    }
    pthread_mutex_unlock(&media_lock);
    return m ? AOQ_OK : AOQ_STATE_INVALID;
}

/* An AoqAudioFrameData holding the block at the rate and channels the source was enabled with. */
static jobject new_frame_data(JNIEnv *env, const int16_t *pcm, int frames, int channels, int rate, int out_channels,
                              int out_rate, int sequence) {
    static jfieldID f_data, f_size, f_samples, f_bytes, f_channels, f_rate, f_sequence, f_time;
    static jmethodID ctor;
    static pthread_mutex_t ids_lock = PTHREAD_MUTEX_INITIALIZER;
    jclass cls = aoq_class(env, ENGINE_CLASS "AoqAudioFrameData");
    if (cls == NULL) return NULL;
    /* Filled under the lock, so no thread sees ctor set while a field id is still missing. */
    pthread_mutex_lock(&ids_lock);
    if (ctor == NULL) {
        f_data = (*env)->GetFieldID(env, cls, "dataPtr", "[B");
        f_size = (*env)->GetFieldID(env, cls, "dataSize", "I");
        f_samples = (*env)->GetFieldID(env, cls, "numOfSamples", "I");
        f_bytes = (*env)->GetFieldID(env, cls, "bytesPerSample", "I");
        f_channels = (*env)->GetFieldID(env, cls, "numOfChannels", "I");
        f_rate = (*env)->GetFieldID(env, cls, "samplesPerSec", "I");
        f_sequence = (*env)->GetFieldID(env, cls, "pushSequence", "I");
        f_time = (*env)->GetFieldID(env, cls, "timeStamp", "J");
        ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    }
    pthread_mutex_unlock(&ids_lock);
    int16_t *converted = NULL;
    if (out_channels != channels || out_rate != rate) {
        converted = convert_block(pcm, frames, channels, rate, out_channels, out_rate, &frames);
        pcm = converted;
    }
    int size = frames * out_channels * 2;
    jobject frame = (*env)->NewObject(env, cls, ctor);
    jbyteArray bytes = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, bytes, 0, size, (const jbyte *) pcm);
    (*env)->SetObjectField(env, frame, f_data, bytes);
    (*env)->SetIntField(env, frame, f_size, size);
    (*env)->SetIntField(env, frame, f_samples, frames);
    (*env)->SetIntField(env, frame, f_bytes, 2);
    (*env)->SetIntField(env, frame, f_channels, out_channels);
    (*env)->SetIntField(env, frame, f_rate, out_rate);
    (*env)->SetIntField(env, frame, f_sequence, sequence);
    (*env)->SetLongField(env, frame, f_time, now_ms());
    (*env)->DeleteLocalRef(env, bytes);
    free(converted);
    return frame;
}

/* Gives the block to the observer for each of the sources that is enabled. */
static void observe(JNIEnv *env, aoq_engine *engine, const int *sources, int source_count, const int16_t *pcm,
                    int frames, int channels, int sample_rate) {
    if (env == NULL || frames <= 0 || channels <= 0 || sample_rate <= 0) return;
    for (int i = 0; i < source_count; i++) {
        int source = sources[i];
        pthread_mutex_lock(&media_lock);
        audio_media *m = engine->audio_media;
        jobject listener = m && m->observer && m->observe[source] ? (*env)->NewLocalRef(env, m->observer) : NULL;
        int rate = m ? m->observe_rate[source] : 0;
        int out_channels = m ? m->observe_channels[source] : 0;
        int sequence = m ? ++m->observe_sequence[source] : 0;
        pthread_mutex_unlock(&media_lock);
        if (listener == NULL) continue;
        jobject frame = new_frame_data(env, pcm, frames, channels, sample_rate, out_channels, rate, sequence);
        jclass cls = (*env)->GetObjectClass(env, listener);
        if (source == SOURCE_PUBLISH) {
            jmethodID mid = (*env)->GetMethodID(env, cls, "onPublishAudioFrame",
                                                "(L" ENGINE_CLASS "AoqTrackType;" FRAME_DATA_SIG ")V");
            jobject track = enum_value(env, "AoqTrackType", AOQ_TRACK_AUDIO);
            (*env)->CallVoidMethod(env, listener, mid, track, frame);
            (*env)->DeleteLocalRef(env, track);
        } else {
            static const char *methods[] = {"onCapturedAudioFrame", "onProcessCapturedAudioFrame", NULL,
                                            "onPlaybackAudioFrame"};
            jmethodID mid = (*env)->GetMethodID(env, cls, methods[source], "(" FRAME_DATA_SIG ")V");
            (*env)->CallVoidMethod(env, listener, mid, frame);
        }
        aoq_check_exception(env, "audio frame observer");
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, listener);
    }
}

void aoq_audio_media_on_captured(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels,
                                 int sample_rate) {
    /* No audio processing runs here, so the processed and the published audio are the captured. */
    static const int sources[] = {SOURCE_CAPTURED, SOURCE_PROCESS_CAPTURED, SOURCE_PUBLISH};
    observe(env, engine, sources, 3, pcm, frames, channels, sample_rate);
}

void aoq_audio_media_on_playback(JNIEnv *env, aoq_engine *engine, const int16_t *pcm, int frames, int channels,
                                 int sample_rate) {
    static const int sources[] = {SOURCE_PLAYBACK};
    observe(env, engine, sources, 1, pcm, frames, channels, sample_rate);
}

/* ---- Audio codec config ---- */

static jint keep_codec_config(jlong handle, const char *what, int decoder, jint track, jint codec, jint sample_rate,
                              jint channels, jint bitrate) {
    if (codec != CODEC_AUDIO_PCM && codec != CODEC_AUDIO_OPUS) return AOQ_UNSUPPORTED;
    if (track < 0 || track >= AOQ_TRACK_COUNT || (channels != 1 && channels != 2) || sample_rate <= 0) {
        return AOQ_PARAM_INVALID;
    }
    audio_media *m = lock_media(handle, NULL);
    if (m) {
        codec_config *c = decoder ? &m->decoders[track] : &m->encoders[track];
        c->set = 1;
        c->codec = codec;
        c->sample_rate = sample_rate;
        c->channels = channels;
        c->bitrate = bitrate;
    }
    pthread_mutex_unlock(&media_lock);
    if (m == NULL) return AOQ_STATE_INVALID;
    aoq_log(AOQ_LOG_INFO, TAG, "%s track %d: codec %d, %d Hz, %d ch, %d bps", what, track, codec, sample_rate, channels,
            bitrate);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioEncoderConfig(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint codec, jint sample_rate, jint channels, jint bitrate) {
    return keep_codec_config(handle, "audio encoder", 0, track, codec, sample_rate, channels, bitrate);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAudioDecoderConfig(
        JNIEnv *env, jclass clazz, jlong handle, jint track, jint codec, jint sample_rate, jint channels, jint bitrate) {
    return keep_codec_config(handle, "audio decoder", 1, track, codec, sample_rate, channels, bitrate);
}

/* ---- Engine destroy ---- */

void aoq_audio_media_destroy(JNIEnv *env, aoq_engine *engine) {
    pthread_mutex_lock(&media_lock);
    audio_media *m = engine->audio_media;
    engine->audio_media = NULL;
    pthread_mutex_unlock(&media_lock);
    if (m == NULL) return;
    while (m->files) {
        audio_file *f = m->files;
        m->files = f->next;
        finish_file(env, f);
    }
    while (m->streams) {
        audio_stream *s = m->streams;
        m->streams = s->next;
        fifo_free(&s->pcm);
        free(s);
    }
    if (m->observer) (*env)->DeleteGlobalRef(env, m->observer);
    free(m->mix);
    free(m);
}
