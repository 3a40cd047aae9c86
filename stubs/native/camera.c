/*
 * Stand-in for libaoq_client_sdk (see aoq_stub.h): camera capture through VideoCaptureJNI.
 */
#include "aoq_stub.h"

void aoq_camera_create(JNIEnv *env, aoq_engine *engine) {
}

void aoq_camera_destroy(JNIEnv *env, aoq_engine *engine) {
}
