/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): JNI plumbing, the log, listener and engine
 * handles, the connection with its once-a-second stats, data messages, the device monitor's
 * natives and the crash report. There is no network here: a connection only checks its
 * arguments and the last network status that was set.
 */
#define _GNU_SOURCE
#include "aoq_stub.h"

#include <errno.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define STUB_VERSION "1.0.0-stub"
#define TAG "AoqEngine"

JavaVM *aoq_vm;
static jobject class_loader;
static jmethodID load_class_method;

/* ---- JNI plumbing ---- */

JNIEnv *aoq_env(int *attached) {
    JNIEnv *env = NULL;
    *attached = 0;
    if ((*aoq_vm)->GetEnv(aoq_vm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED) {
        if ((*aoq_vm)->AttachCurrentThread(aoq_vm, (void **) &env, NULL) != JNI_OK) {
            return NULL;
        }
        *attached = 1;
    }
    return env;
}

void aoq_release_env(int attached) {
    if (attached) {
        (*aoq_vm)->DetachCurrentThread(aoq_vm);
    }
}

int aoq_check_exception(JNIEnv *env, const char *where) {
    if (!(*env)->ExceptionCheck(env)) {
        return 0;
    }
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    aoq_log(AOQ_LOG_ERROR, TAG, "java exception in %s", where);
    return 1;
}

#define MAX_CLASSES 96
static struct {
    char name[128];
    jclass ref;
} classes[MAX_CLASSES];
static int class_count;
static pthread_mutex_t class_lock = PTHREAD_MUTEX_INITIALIZER;

jclass aoq_class(JNIEnv *env, const char *name) {
    jclass found = NULL;
    pthread_mutex_lock(&class_lock);
    for (int i = 0; i < class_count; i++) {
        if (strcmp(classes[i].name, name) == 0) {
            found = classes[i].ref;
            break;
        }
    }
    pthread_mutex_unlock(&class_lock);
    if (found) {
        return found;
    }
    /* FindClass sees only the system classes on native threads, so the SDK's loader is asked. */
    char dotted[128];
    snprintf(dotted, sizeof(dotted), "%s", name);
    for (char *p = dotted; *p; p++) {
        if (*p == '/') *p = '.';
    }
    jstring jname = (*env)->NewStringUTF(env, dotted);
    jclass local = (jclass) (*env)->CallObjectMethod(env, class_loader, load_class_method, jname);
    (*env)->DeleteLocalRef(env, jname);
    if (aoq_check_exception(env, name) || local == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&class_lock);
    for (int i = 0; i < class_count; i++) {
        if (strcmp(classes[i].name, name) == 0) {
            found = classes[i].ref;
        }
    }
    if (!found && class_count < MAX_CLASSES) {
        found = (jclass) (*env)->NewGlobalRef(env, local);
        snprintf(classes[class_count].name, sizeof(classes[class_count].name), "%s", name);
        classes[class_count++].ref = found;
    }
    pthread_mutex_unlock(&class_lock);
    (*env)->DeleteLocalRef(env, local);
    return found;
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    aoq_vm = vm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    jclass log_class = (*env)->FindClass(env, "org/webrtc/aoq/utils/AlivcLog");
    if (log_class == NULL) {
        return JNI_ERR;
    }
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, log_class, get_loader);
    class_loader = (*env)->NewGlobalRef(env, loader);
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    load_class_method = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    return JNI_VERSION_1_6;
}

static char *dup_string(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars ? chars : "");
    if (chars) {
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return copy;
}

/* ---- Log ---- */

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static int log_level = AOQ_LOG_INFO;
static int log_env;
static FILE *log_file;
static jobject log_app_context;

static void log_line(int level, const char *tag, const char *msg) {
    static const char letters[] = "DVDIWE";
    if (level < log_level) {
        return;
    }
    struct timeval tv;
    struct tm tm;
    char stamp[32];
    gettimeofday(&tv, NULL);
    localtime_r(&tv.tv_sec, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    char letter = level >= 0 && level <= AOQ_LOG_ERROR ? letters[level] : '?';
    pthread_mutex_lock(&log_lock);
    fprintf(stderr, "%s.%03ld %c/%s: %s\n", stamp, (long) (tv.tv_usec / 1000), letter, tag, msg);
    if (log_file) {
        fprintf(log_file, "%s.%03ld %c/%s: %s\n", stamp, (long) (tv.tv_usec / 1000), letter, tag, msg);
        fflush(log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

void aoq_log(int level, const char *tag, const char *fmt, ...) {
    char buf[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof(buf), fmt, args);
    va_end(args);
    log_line(level, tag, buf);
}

static int make_dirs(const char *path) {
    char buf[1024];
    snprintf(buf, sizeof(buf), "%s", path);
    for (char *p = buf + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            if (mkdir(buf, 0775) != 0 && errno != EEXIST) return -1;
            *p = '/';
        }
    }
    if (mkdir(buf, 0775) != 0 && errno != EEXIST) return -1;
    struct stat st;
    return stat(buf, &st) == 0 && S_ISDIR(st.st_mode) && access(buf, W_OK) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeSetLogDirPath(JNIEnv *env, jclass clazz, jstring jpath) {
    char *path = dup_string(env, jpath);
    int ret = -1;
    if (path[0] != 0 && make_dirs(path) == 0) {
        char file[1200];
        snprintf(file, sizeof(file), "%s/aoq_client_sdk.log", path);
        FILE *f = fopen(file, "a");
        if (f) {
            pthread_mutex_lock(&log_lock);
            if (log_file) fclose(log_file);
            log_file = f;
            pthread_mutex_unlock(&log_lock);
            ret = 0;
        }
    }
    aoq_log(ret == 0 ? AOQ_LOG_INFO : AOQ_LOG_ERROR, "AlivcLog", "setLogDirPath %s -> %d", path, ret);
    free(path);
    return ret;
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeChangeLogLevel(JNIEnv *env, jclass clazz, jint level) {
    log_level = level;
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeSetLogEnv(JNIEnv *env, jclass clazz, jint value) {
    log_env = value;
    aoq_log(AOQ_LOG_INFO, "AlivcLog", "log env %d", log_env);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeLogDestroy(JNIEnv *env, jclass clazz) {
    pthread_mutex_lock(&log_lock);
    if (log_file) {
        fclose(log_file);
        log_file = NULL;
    }
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeLog(JNIEnv *env, jclass clazz, jstring jfile, jint line,
                                                                   jint level, jstring jtag, jstring jmsg) {
    if (level < log_level) {
        return;
    }
    char *tag = dup_string(env, jtag);
    char *msg = dup_string(env, jmsg);
    log_line(level, tag, msg);
    free(tag);
    free(msg);
}

static void no_upload_server(const char *what) {
    aoq_log(AOQ_LOG_INFO, "AlivcLog", "%s: no upload server in this build, nothing is sent", what);
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeEnableUpload(JNIEnv *env, jclass clazz, jboolean enable) {
    no_upload_server(enable ? "enableUpload(true)" : "enableUpload(false)");
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeSetUploadAppID(JNIEnv *env, jclass clazz, jstring id) {
    no_upload_server("setUploadAppID");
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeSetUploadSessionID(JNIEnv *env, jclass clazz, jstring id) {
    no_upload_server("setUploadSessionID");
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeUploadLog(JNIEnv *env, jclass clazz) {
    no_upload_server("uploadLog");
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeUploadChannelLog(JNIEnv *env, jclass clazz) {
    no_upload_server("uploadChannelLog");
}

JNIEXPORT void JNICALL Java_org_webrtc_aoq_utils_AlivcLog_nativeSetAppContext(JNIEnv *env, jclass clazz, jobject context) {
    pthread_mutex_lock(&log_lock);
    if (log_app_context) (*env)->DeleteGlobalRef(env, log_app_context);
    log_app_context = context ? (*env)->NewGlobalRef(env, context) : NULL;
    pthread_mutex_unlock(&log_lock);
}

JNIEXPORT void JNICALL Java_com_dralelio_common_crash_AlivcJavaCrash_nativeOnCrashCallback(
        JNIEnv *env, jclass clazz, jint pid, jlong thread_id, jstring jname, jstring jstack) {
    char *name = dup_string(env, jname);
    char *stack = dup_string(env, jstack);
    aoq_log(AOQ_LOG_ERROR, "AlivcJavaCrash", "java crash pid=%d tid=%lld thread=%s\n%s", pid, (long long) thread_id,
            name, stack);
    free(name);
    free(stack);
}

/* ---- Listener and engine handles ---- */

typedef struct {
    jobject listener;
} aoq_listener;

static pthread_mutex_t registry_lock = PTHREAD_MUTEX_INITIALIZER;
#define MAX_ENGINES 16
static aoq_engine *engines[MAX_ENGINES];

aoq_engine *aoq_engine_get(jlong handle) {
    aoq_engine *found = NULL;
    pthread_mutex_lock(&registry_lock);
    for (int i = 0; i < MAX_ENGINES; i++) {
        if (handle != 0 && engines[i] == (aoq_engine *) (intptr_t) handle) found = engines[i];
    }
    pthread_mutex_unlock(&registry_lock);
    return found;
}

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateListener(JNIEnv *env, jclass clazz,
                                                                                               jobject listener) {
    aoq_listener *l = calloc(1, sizeof(aoq_listener));
    l->listener = (*env)->NewGlobalRef(env, listener);
    return (jlong) (intptr_t) l;
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeUpdateListener(JNIEnv *env, jclass clazz,
                                                                                              jlong handle, jobject listener) {
    aoq_listener *l = (aoq_listener *) (intptr_t) handle;
    if (l == NULL) return;
    jobject fresh = (*env)->NewGlobalRef(env, listener);
    pthread_mutex_lock(&registry_lock);
    jobject old = l->listener;
    l->listener = fresh;
    pthread_mutex_unlock(&registry_lock);
    if (old) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyListener(JNIEnv *env, jclass clazz,
                                                                                               jlong handle) {
    aoq_listener *l = (aoq_listener *) (intptr_t) handle;
    if (l == NULL) return;
    pthread_mutex_lock(&registry_lock);
    jobject listener = l->listener;
    free(l);
    pthread_mutex_unlock(&registry_lock);
    if (listener) (*env)->DeleteGlobalRef(env, listener);
}

jobject aoq_engine_listener(JNIEnv *env, aoq_engine *engine) {
    jobject local = NULL;
    pthread_mutex_lock(&registry_lock);
    aoq_listener *l = (aoq_listener *) (intptr_t) engine->listener_handle;
    if (l && l->listener) local = (*env)->NewLocalRef(env, l->listener);
    pthread_mutex_unlock(&registry_lock);
    return local;
}

static void log_device_info(JNIEnv *env, jobject context, const char *method) {
    jclass info = aoq_class(env, "org/webrtc/aoq/MediaCodecDeviceInfo");
    if (info == NULL) return;
    jmethodID mid = (*env)->GetStaticMethodID(env, info, method, "(Landroid/content/Context;)Ljava/util/HashMap;");
    if (aoq_check_exception(env, method) || mid == NULL) return;
    jobject map = (*env)->CallStaticObjectMethod(env, info, mid, context);
    if (aoq_check_exception(env, method)) return;
    if (map == NULL) {
        aoq_log(AOQ_LOG_INFO, TAG, "%s: already reported", method);
        return;
    }
    jclass object_class = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object_class, "toString", "()Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallObjectMethod(env, map, to_string);
    char *chars = dup_string(env, text);
    aoq_log(AOQ_LOG_INFO, TAG, "%s: %s", method, chars);
    free(chars);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, map);
}

JNIEXPORT jlong JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeCreateEngine(
        JNIEnv *env, jclass clazz, jobject context, jstring work_dir, jboolean dump_audio, jboolean bt_sco,
        jint max_encoded_bytes, jboolean drop_oversized, jstring extras, jlong listener_handle) {
    if (listener_handle == 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "createEngine: no listener");
        return 0;
    }
    aoq_engine *engine = calloc(1, sizeof(aoq_engine));
    pthread_mutex_init(&engine->lock, NULL);
    engine->context = context ? (*env)->NewGlobalRef(env, context) : NULL;
    engine->listener_handle = listener_handle;
    char *dir = dup_string(env, work_dir);
    snprintf(engine->work_dir, sizeof(engine->work_dir), "%s", dir);
    free(dir);
    engine->enable_dump_audio = dump_audio;
    engine->bt_sco_mode = bt_sco;
    engine->max_encoded_video_frame_bytes = max_encoded_bytes;
    engine->drop_oversized_video_frame = drop_oversized;
    engine->network_status = -1;
    for (int i = 0; i < AOQ_TRACK_COUNT; i++) engine->send_enabled[i] = 1;
    char *extra = dup_string(env, extras);
    aoq_log(AOQ_LOG_INFO, TAG, "createEngine: workDir=%s dumpAudio=%d btSco=%d maxEncodedVideoFrameBytes=%d drop=%d extras=%s",
            engine->work_dir, dump_audio, bt_sco, max_encoded_bytes, drop_oversized, extra);
    free(extra);

    pthread_mutex_lock(&registry_lock);
    int slot = -1;
    for (int i = 0; i < MAX_ENGINES && slot < 0; i++) {
        if (engines[i] == NULL) slot = i;
    }
    if (slot >= 0) engines[slot] = engine;
    pthread_mutex_unlock(&registry_lock);
    if (slot < 0) {
        if (engine->context) (*env)->DeleteGlobalRef(env, engine->context);
        free(engine);
        return 0;
    }
    if (context) {
        log_device_info(env, context, "getDecoderDeviceInfo");
        log_device_info(env, context, "getEncoderDeviceInfo");
    }
    aoq_audio_device_create(env, engine);
    aoq_audio_media_create(env, engine);
    aoq_camera_create(env, engine);
    aoq_video_create(env, engine);
    aoq_screen_create(env, engine);
    return (jlong) (intptr_t) engine;
}

/* Set on a connection thread whose listener stopped it: the thread then ends without touching the engine. */
static __thread int stats_thread_stopped;

static void stop_stats_thread(aoq_engine *engine) {
    pthread_mutex_lock(&engine->lock);
    int live = engine->stats_thread_live;
    pthread_t thread = engine->stats_thread;
    engine->stats_running = 0;
    engine->stats_thread_live = 0;
    pthread_mutex_unlock(&engine->lock);
    if (live && pthread_equal(thread, pthread_self())) {
        /* A listener called on the connection thread: it cannot join itself. */
        stats_thread_stopped = 1;
        pthread_detach(thread);
    } else if (live) {
        pthread_join(thread, NULL);
    }
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDestroyEngine(JNIEnv *env, jclass clazz,
                                                                                             jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return;
    /* Out of the registry first, so calls that arrive during the teardown find no engine. */
    pthread_mutex_lock(&registry_lock);
    for (int i = 0; i < MAX_ENGINES; i++) {
        if (engines[i] == engine) engines[i] = NULL;
    }
    pthread_mutex_unlock(&registry_lock);
    stop_stats_thread(engine);
    /* Producers first: the camera, the screen and the audio devices feed video.c and audio_media.c. */
    aoq_screen_destroy(env, engine);
    aoq_camera_destroy(env, engine);
    aoq_video_destroy(env, engine);
    aoq_audio_device_destroy(env, engine);
    aoq_audio_media_destroy(env, engine);
    if (engine->context) (*env)->DeleteGlobalRef(env, engine->context);
    pthread_mutex_destroy(&engine->lock);
    free(engine);
    aoq_log(AOQ_LOG_INFO, TAG, "destroyEngine");
}

JNIEXPORT jstring JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeGetVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, STUB_VERSION);
}

/* ---- Listener callbacks ---- */

static jobject enum_from_value(JNIEnv *env, const char *enum_class, int value) {
    jclass cls = aoq_class(env, enum_class);
    if (cls == NULL) return NULL;
    char sig[200];
    snprintf(sig, sizeof(sig), "(I)L%s;", enum_class);
    jmethodID from_value = (*env)->GetStaticMethodID(env, cls, "fromValue", sig);
    if (aoq_check_exception(env, enum_class)) return NULL;
    jobject e = (*env)->CallStaticObjectMethod(env, cls, from_value, value);
    aoq_check_exception(env, enum_class);
    return e;
}

void aoq_notify_enum(JNIEnv *env, aoq_engine *engine, const char *method, const char *enum_class, int value) {
    jobject listener = aoq_engine_listener(env, engine);
    if (listener == NULL) return;
    jobject e = enum_from_value(env, enum_class, value);
    char sig[200];
    snprintf(sig, sizeof(sig), "(L%s;)V", enum_class);
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, sig);
    if (!aoq_check_exception(env, method) && e != NULL) {
        (*env)->CallVoidMethod(env, listener, mid, e);
        aoq_check_exception(env, method);
    }
    (*env)->DeleteLocalRef(env, e);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, listener);
}

static void notify_primitive(JNIEnv *env, aoq_engine *engine, const char *method, const char *sig, int value) {
    jobject listener = aoq_engine_listener(env, engine);
    if (listener == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, sig);
    if (!aoq_check_exception(env, method)) {
        if (sig[1] == 'Z') {
            (*env)->CallVoidMethod(env, listener, mid, (jboolean) (value != 0));
        } else {
            (*env)->CallVoidMethod(env, listener, mid, (jint) value);
        }
        aoq_check_exception(env, method);
    }
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, listener);
}

void aoq_notify_int(JNIEnv *env, aoq_engine *engine, const char *method, int value) {
    notify_primitive(env, engine, method, "(I)V", value);
}

void aoq_notify_bool(JNIEnv *env, aoq_engine *engine, const char *method, int value) {
    notify_primitive(env, engine, method, "(Z)V", value);
}

#define CONNECTION_STATUS "com/alibaba/aoq/clientsdk/AoqClientEngine$AoqConnectionStatus"
enum { STATUS_DISCONNECTED = 0, STATUS_CONNECTING = 1, STATUS_CONNECTED = 2, STATUS_FAILED = 3 };
#define REACHABILITY_DISCONNECTED 2

/* ---- Connection and stats ---- */

void aoq_count_sent(aoq_engine *engine, int track, long long bytes) {
    if (track < 0 || track >= AOQ_TRACK_COUNT || bytes <= 0) return;
    pthread_mutex_lock(&engine->lock);
    if (engine->connected && engine->send_enabled[track]) engine->sent_bytes[track] += bytes;
    pthread_mutex_unlock(&engine->lock);
}

static jobject new_object(JNIEnv *env, const char *name) {
    jclass cls = aoq_class(env, name);
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject obj = (*env)->NewObject(env, cls, ctor);
    aoq_check_exception(env, name);
    return obj;
}

static void set_int(JNIEnv *env, jobject obj, const char *field, int value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, field, "I"), value);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_long(JNIEnv *env, jobject obj, const char *field, long long value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"), value);
    (*env)->DeleteLocalRef(env, cls);
}

static void set_object(JNIEnv *env, jobject obj, const char *field, const char *sig, jobject value) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, sig), value);
    (*env)->DeleteLocalRef(env, cls);
}

#define ENGINE_CLASS "com/alibaba/aoq/clientsdk/AoqClientEngine$"
#define TRACK_TYPE ENGINE_CLASS "AoqTrackType"

/* One stats array: the tracks of one kind that were published (or subscribed). */
static jobjectArray stats_array(JNIEnv *env, const char *class_suffix, const int *tracks, const int *kinds, int kind_count,
                                const long long *bytes, const int *bitrates) {
    char name[160];
    snprintf(name, sizeof(name), ENGINE_CLASS "%s", class_suffix);
    int count = 0;
    for (int k = 0; k < kind_count; k++) count += tracks[kinds[k]] ? 1 : 0;
    if (count == 0) return NULL;
    jobjectArray array = (*env)->NewObjectArray(env, count, aoq_class(env, name), NULL);
    int i = 0;
    for (int k = 0; k < kind_count; k++) {
        int track = kinds[k];
        if (!tracks[track]) continue;
        jobject item = new_object(env, name);
        jobject type = enum_from_value(env, TRACK_TYPE, track);
        set_object(env, item, "trackType", "L" TRACK_TYPE ";", type);
        set_int(env, item, "bitrate", bitrates[track]);
        set_long(env, item, "bytes", bytes[track]);
        (*env)->SetObjectArrayElement(env, array, i++, item);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, item);
    }
    return array;
}

static void report_stats(JNIEnv *env, aoq_engine *engine, const long long *sent, const int *send_rate,
                         const long long *recv, const int *recv_rate) {
    static const int audio_kinds[] = {AOQ_TRACK_AUDIO};
    static const int video_kinds[] = {AOQ_TRACK_VIDEO, AOQ_TRACK_SCREEN};
    static const int data_kinds[] = {AOQ_TRACK_DATA};
    jobject stats = new_object(env, ENGINE_CLASS "AoqStats");
    if (stats == NULL) return;
    struct {
        const char *field, *cls;
        const int *set;
        const int *kinds;
        int kind_count;
        const long long *bytes;
        const int *rates;
    } parts[] = {
        {"audioPublishStats", "AoqAudioPublishStats", engine->publish_tracks, audio_kinds, 1, sent, send_rate},
        {"videoPublishStats", "AoqVideoPublishStats", engine->publish_tracks, video_kinds, 2, sent, send_rate},
        {"dataMsgPublishStats", "AoqDataMsgPublishStats", engine->publish_tracks, data_kinds, 1, sent, send_rate},
        {"audioSubscribeStats", "AoqAudioSubscribeStats", engine->subscribe_tracks, audio_kinds, 1, recv, recv_rate},
        {"videoSubscribeStats", "AoqVideoSubscribeStats", engine->subscribe_tracks, video_kinds, 2, recv, recv_rate},
        {"dataMsgSubscribeStats", "AoqDataMsgSubscribeStats", engine->subscribe_tracks, data_kinds, 1, recv, recv_rate},
    };
    for (unsigned p = 0; p < sizeof(parts) / sizeof(parts[0]); p++) {
        jobjectArray array = stats_array(env, parts[p].cls, parts[p].set, parts[p].kinds, parts[p].kind_count,
                                         parts[p].bytes, parts[p].rates);
        char sig[200];
        snprintf(sig, sizeof(sig), "[L" ENGINE_CLASS "%s;", parts[p].cls);
        set_object(env, stats, parts[p].field, sig, array);
        (*env)->DeleteLocalRef(env, array);
    }
    jobject network = new_object(env, ENGINE_CLASS "AoqNetworkStats");
    long long total_sent = 0, total_recv = 0;
    int total_send_rate = 0, total_recv_rate = 0;
    for (int t = 0; t < AOQ_TRACK_COUNT; t++) {
        total_sent += sent[t];
        total_recv += recv[t];
        total_send_rate += send_rate[t];
        total_recv_rate += recv_rate[t];
    }
    set_long(env, network, "sendBytes", total_sent);
    set_int(env, network, "sendBitrate", total_send_rate);
    set_long(env, network, "recvBytes", total_recv);
    set_int(env, network, "recvBitrate", total_recv_rate);
    set_object(env, stats, "networkStats", "L" ENGINE_CLASS "AoqNetworkStats;", network);

    jobject listener = aoq_engine_listener(env, engine);
    if (listener) {
        jclass cls = (*env)->GetObjectClass(env, listener);
        jmethodID mid = (*env)->GetMethodID(env, cls, "onStats", "(L" ENGINE_CLASS "AoqStats;)V");
        (*env)->CallVoidMethod(env, listener, mid, stats);
        aoq_check_exception(env, "onStats");
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, listener);
    }
    (*env)->DeleteLocalRef(env, network);
    (*env)->DeleteLocalRef(env, stats);
}

static int sleep_while_running(aoq_engine *engine, int ms) {
    for (int waited = 0; waited < ms; waited += 10) {
        usleep(10 * 1000);
        pthread_mutex_lock(&engine->lock);
        int running = engine->stats_running;
        pthread_mutex_unlock(&engine->lock);
        if (!running) return 0;
    }
    return 1;
}

#define MONITOR_CLASS "com/alibaba/aoq/clientsdk/devicemonitor/AoqDeviceMonitor"

/* Reads the device through one of AoqDeviceMonitor's static hooks, as the core does, and logs it. */
static void log_monitor_hook(JNIEnv *env, jclass cls, const char *method, const char *sig) {
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, sig);
    if (aoq_check_exception(env, method)) return;
    char type = sig[strlen(sig) - 1];
    if (type == 'I' || type == 'Z') {
        int value = type == 'I' ? (*env)->CallStaticIntMethod(env, cls, mid)
                                : (*env)->CallStaticBooleanMethod(env, cls, mid);
        if (!aoq_check_exception(env, method)) aoq_log(AOQ_LOG_INFO, "AoqDeviceMonitor", "%s %d", method, value);
        return;
    }
    jstring result = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
    if (!aoq_check_exception(env, method)) {
        char *text = dup_string(env, result);
        aoq_log(AOQ_LOG_INFO, "AoqDeviceMonitor", "%s %s", method, text);
        free(text);
    }
    (*env)->DeleteLocalRef(env, result);
}

static void *connection_thread(void *arg) {
    aoq_engine *engine = arg;
    int attached;
    JNIEnv *env = aoq_env(&attached);
    if (env == NULL) {
        aoq_log(AOQ_LOG_ERROR, TAG, "connection failed: the connection thread could not attach");
        pthread_mutex_lock(&engine->lock);
        engine->connecting = 0;
        engine->stats_running = 0;
        pthread_mutex_unlock(&engine->lock);
        return NULL;
    }
    if (sleep_while_running(engine, 20)) {
        pthread_mutex_lock(&engine->lock);
        int failed = engine->network_status == REACHABILITY_DISCONNECTED;
        engine->connecting = 0;
        engine->connected = !failed;
        if (failed) engine->stats_running = 0;
        pthread_mutex_unlock(&engine->lock);
        aoq_log(failed ? AOQ_LOG_ERROR : AOQ_LOG_INFO, TAG, "connection %s", failed ? "failed: network unreachable" : "established");
        aoq_notify_enum(env, engine, "onConnectionStatusChange", CONNECTION_STATUS, failed ? STATUS_FAILED : STATUS_CONNECTED);
        long long last_sent[AOQ_TRACK_COUNT] = {0}, last_recv[AOQ_TRACK_COUNT] = {0};
        while (!failed && !stats_thread_stopped && sleep_while_running(engine, 1000)) {
            long long sent[AOQ_TRACK_COUNT], recv[AOQ_TRACK_COUNT];
            int send_rate[AOQ_TRACK_COUNT], recv_rate[AOQ_TRACK_COUNT];
            pthread_mutex_lock(&engine->lock);
            for (int t = 0; t < AOQ_TRACK_COUNT; t++) {
                sent[t] = engine->sent_bytes[t];
                recv[t] = engine->recv_bytes[t];
                send_rate[t] = (int) ((sent[t] - last_sent[t]) * 8);
                recv_rate[t] = (int) ((recv[t] - last_recv[t]) * 8);
                last_sent[t] = sent[t];
                last_recv[t] = recv[t];
            }
            pthread_mutex_unlock(&engine->lock);
            report_stats(env, engine, sent, send_rate, recv, recv_rate);
            jclass monitor = aoq_class(env, MONITOR_CLASS);
            if (monitor) log_monitor_hook(env, monitor, "OnFetchPerformanceInfo", "()Ljava/lang/String;");
        }
    }
    aoq_release_env(attached);
    return NULL;
}

static int copy_tracks(JNIEnv *env, jintArray types, int *set) {
    if (types == NULL) return 0;
    jsize n = (*env)->GetArrayLength(env, types);
    jint *values = (*env)->GetIntArrayElements(env, types, NULL);
    for (jsize i = 0; i < n; i++) {
        if (values[i] >= 0 && values[i] < AOQ_TRACK_COUNT) set[values[i]] = 1;
    }
    (*env)->ReleaseIntArrayElements(env, types, values, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeConnect(
        JNIEnv *env, jclass clazz, jlong handle, jstring token, jstring sid, jstring cert, jobjectArray endpoints,
        jintArray ports, jintArray tcp_ports, jintArray route_indexes, jstring workspace, jintArray pub_types,
        jintArray sub_types, jintArray pub_modes, jintArray sub_modes) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    if (token == NULL || (*env)->GetStringUTFLength(env, token) == 0) {
        aoq_log(AOQ_LOG_ERROR, TAG, "connect: empty token");
        return AOQ_PARAM_INVALID;
    }
    jsize relays = endpoints == NULL ? 0 : (*env)->GetArrayLength(env, endpoints);
    if (relays == 0 || ports == NULL || tcp_ports == NULL || (*env)->GetArrayLength(env, ports) < relays ||
        (*env)->GetArrayLength(env, tcp_ports) < relays) {
        aoq_log(AOQ_LOG_ERROR, TAG, "connect: no relay endpoint");
        return AOQ_PARAM_INVALID;
    }
    jint *udp = (*env)->GetIntArrayElements(env, ports, NULL);
    jint *tcp = (*env)->GetIntArrayElements(env, tcp_ports, NULL);
    int invalid = 0;
    for (jsize i = 0; i < relays && !invalid; i++) {
        jstring endpoint = (jstring) (*env)->GetObjectArrayElement(env, endpoints, i);
        if (endpoint == NULL || (*env)->GetStringUTFLength(env, endpoint) == 0 || (udp[i] <= 0 && tcp[i] <= 0)) {
            invalid = 1;
        } else {
            char *host = dup_string(env, endpoint);
            aoq_log(AOQ_LOG_INFO, TAG, "connect: relay %d %s udp=%d tcp=%d", (int) i, host, udp[i], tcp[i]);
            free(host);
        }
        (*env)->DeleteLocalRef(env, endpoint);
    }
    (*env)->ReleaseIntArrayElements(env, ports, udp, JNI_ABORT);
    (*env)->ReleaseIntArrayElements(env, tcp_ports, tcp, JNI_ABORT);
    if (invalid) {
        aoq_log(AOQ_LOG_ERROR, TAG, "connect: relay without endpoint or port");
        return AOQ_PARAM_INVALID;
    }
    pthread_mutex_lock(&engine->lock);
    if (engine->connected || engine->connecting) {
        pthread_mutex_unlock(&engine->lock);
        return AOQ_STATE_INVALID;
    }
    engine->connecting = 1;
    pthread_mutex_unlock(&engine->lock);
    stop_stats_thread(engine);

    int publish[AOQ_TRACK_COUNT] = {0}, subscribe[AOQ_TRACK_COUNT] = {0};
    copy_tracks(env, pub_types, publish);
    copy_tracks(env, sub_types, subscribe);

    aoq_notify_enum(env, engine, "onConnectionStatusChange", CONNECTION_STATUS, STATUS_CONNECTING);
    /* A listener may have disconnected (or connected again, or destroyed the engine) in that callback. */
    if (aoq_engine_get(handle) != engine) return AOQ_OK;
    pthread_mutex_lock(&engine->lock);
    if (!engine->connecting || engine->stats_thread_live) {
        pthread_mutex_unlock(&engine->lock);
        return AOQ_OK;
    }
    memset(engine->sent_bytes, 0, sizeof(engine->sent_bytes));
    memset(engine->recv_bytes, 0, sizeof(engine->recv_bytes));
    memcpy(engine->publish_tracks, publish, sizeof(publish));
    memcpy(engine->subscribe_tracks, subscribe, sizeof(subscribe));
    engine->stats_running = 1;
    engine->stats_thread_live = pthread_create(&engine->stats_thread, NULL, connection_thread, engine) == 0;
    pthread_mutex_unlock(&engine->lock);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeDisconnect(JNIEnv *env, jclass clazz,
                                                                                          jlong handle) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&engine->lock);
    int connected = engine->connected || engine->connecting;
    pthread_mutex_unlock(&engine->lock);
    if (!connected) return AOQ_STATE_INVALID;
    stop_stats_thread(engine);
    pthread_mutex_lock(&engine->lock);
    engine->connected = 0;
    engine->connecting = 0;
    pthread_mutex_unlock(&engine->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "disconnected");
    aoq_notify_enum(env, engine, "onConnectionStatusChange", CONNECTION_STATUS, STATUS_DISCONNECTED);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSendDataMsg(JNIEnv *env, jclass clazz,
                                                                                           jlong handle, jbyteArray data) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&engine->lock);
    int connected = engine->connected;
    pthread_mutex_unlock(&engine->lock);
    if (!connected) return AOQ_STATE_INVALID;
    aoq_count_sent(engine, AOQ_TRACK_DATA, data == NULL ? 0 : (*env)->GetArrayLength(env, data));
    return AOQ_OK;
}

/* ---- Values from the device monitor and the orientation listener ---- */

static jint keep_value(jlong handle, const char *what, size_t offset, jint value) {
    aoq_engine *engine = aoq_engine_get(handle);
    if (engine == NULL) return AOQ_STATE_INVALID;
    pthread_mutex_lock(&engine->lock);
    *(int *) ((char *) engine + offset) = value;
    pthread_mutex_unlock(&engine->lock);
    aoq_log(AOQ_LOG_INFO, TAG, "%s=%d", what, value);
    return AOQ_OK;
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetNetworkStatus(JNIEnv *env, jclass clazz,
                                                                                                jlong handle, jint value) {
    return keep_value(handle, "networkStatus", offsetof(aoq_engine, network_status), value);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetNetworkType(JNIEnv *env, jclass clazz,
                                                                                              jlong handle, jint value) {
    return keep_value(handle, "networkType", offsetof(aoq_engine, network_type), value);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetAppState(JNIEnv *env, jclass clazz,
                                                                                           jlong handle, jint value) {
    return keep_value(handle, "appState", offsetof(aoq_engine, app_state), value);
}

JNIEXPORT jint JNICALL Java_com_alibaba_aoq_clientsdk_AoqClientEngineImpl_nativeSetDeviceOrientationMode(
        JNIEnv *env, jclass clazz, jlong handle, jint value) {
    jint ret = keep_value(handle, "deviceOrientation", offsetof(aoq_engine, orientation), value);
    if (ret == AOQ_OK) aoq_camera_set_orientation(env, aoq_engine_get(handle), value);
    return ret;
}

/* ---- AoqDeviceMonitor ---- */

static jlong monitor_handle;

static void call_monitor(JNIEnv *env, jobject monitor, const char *method, jlong handle) {
    jclass cls = (*env)->GetObjectClass(env, monitor);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, "(J)V");
    if (!aoq_check_exception(env, method)) {
        (*env)->CallVoidMethod(env, monitor, mid, handle);
        aoq_check_exception(env, method);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_devicemonitor_AoqDeviceMonitor_nativeCreateHardWareInfo(JNIEnv *env,
                                                                                                            jobject monitor) {
    if (monitor_handle == 0) {
        monitor_handle = (jlong) (intptr_t) &monitor_handle;
    }
    call_monitor(env, monitor, "OnAliEngineDeviceMonitorInit", monitor_handle);
    jclass cls = (*env)->GetObjectClass(env, monitor);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "OnCollectPlatformProfile", "(Z)Ljava/lang/String;");
    if (!aoq_check_exception(env, "OnCollectPlatformProfile")) {
        jstring profile = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid, JNI_FALSE);
        if (!aoq_check_exception(env, "OnCollectPlatformProfile")) {
            char *text = dup_string(env, profile);
            aoq_log(AOQ_LOG_INFO, "AoqDeviceMonitor", "platform profile %s", text);
            free(text);
        }
        (*env)->DeleteLocalRef(env, profile);
    }
    log_monitor_hook(env, cls, "OnFetchDeviceOrientation", "()I");
    log_monitor_hook(env, cls, "OnFetchChipsetInfo", "()Ljava/lang/String;");
    log_monitor_hook(env, cls, "OnFetchAudioDeviceInfo", "()Ljava/lang/String;");
    log_monitor_hook(env, cls, "OnFetchFileWritePermissionInfoJNI", "()Z");
    log_monitor_hook(env, cls, "OnGetNetWorkRSSIJNI", "()I");
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_com_alibaba_aoq_clientsdk_devicemonitor_AoqDeviceMonitor_nativeDestroyHardWareInfo(JNIEnv *env,
                                                                                                             jobject monitor) {
    if (monitor_handle == 0) return;
    call_monitor(env, monitor, "OnAliEngineDeviceMonitorUnInit", monitor_handle);
    monitor_handle = 0;
}
