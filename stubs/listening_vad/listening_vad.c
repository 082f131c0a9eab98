/*
 * Stand-in for the native listening_vad voice detector that ListeningVad loads: a plain energy
 * detector. A frame counts as speech when its RMS level is above a fixed threshold.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

typedef struct {
    double threshold;
} detector;

JNIEXPORT jlong JNICALL Java_ai_zalnevio_socialagent_listening_ListeningVad_create(JNIEnv *env, jobject self) {
    detector *d = malloc(sizeof(detector));
    d->threshold = 300.0;
    return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_ai_zalnevio_socialagent_listening_ListeningVad_destroy(JNIEnv *env, jobject self, jlong handle) {
    free((detector *) (intptr_t) handle);
}

JNIEXPORT jboolean JNICALL Java_ai_zalnevio_socialagent_listening_ListeningVad_process(JNIEnv *env, jobject self, jlong handle, jshortArray samples) {
    detector *d = (detector *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, samples);
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    double sum = 0;
    for (jsize i = 0; i < n; i++) sum += (double) s[i] * s[i];
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    return n > 0 && sqrt(sum / n) > d->threshold ? JNI_TRUE : JNI_FALSE;
}
