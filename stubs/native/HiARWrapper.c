/*
 * Stand-in for the native AR engine libHiARWrapper, which is not rebuilt here: it keeps the last
 * camera frame and tells whether one was waiting to be processed. It prints nothing.
 */
#include <jni.h>
#include <stdlib.h>

static jbyte *frame;
static int frameWaiting;

/* Keeps the frame when bytes hold at least one NV21 frame of width x height. */
JNIEXPORT jboolean JNICALL Java_com_drasarex_sdk_base_NativeInterface_hiarObtainCameraImage(
        JNIEnv *env, jclass cls, jbyteArray bytes, jint width, jint height) {
    if (bytes == NULL || width <= 0 || height <= 0) return JNI_FALSE;
    jsize size = (*env)->GetArrayLength(env, bytes);
    if ((jlong) size < (jlong) width * height * 3 / 2) return JNI_FALSE;
    jbyte *kept = realloc(frame, size);
    if (kept == NULL) return JNI_FALSE;
    frame = kept;
    (*env)->GetByteArrayRegion(env, bytes, 0, size, frame);
    frameWaiting = 1;
    return JNI_TRUE;
}

/* Answers whether a kept frame was waiting, and clears it. */
JNIEXPORT jboolean JNICALL Java_com_drasarex_sdk_base_NativeInterface_hiarProcessFrame(
        JNIEnv *env, jclass cls) {
    jboolean processed = frameWaiting ? JNI_TRUE : JNI_FALSE;
    frameWaiting = 0;
    return processed;
}
