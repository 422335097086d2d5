/*
 * Stand-in for the native speech library "studiewhisper" (on a phone: the whisper.cpp speech
 * engine with its model). It recognises no speech. It keeps WhisperEngine's contract so the
 * recording studio runs here: load opens the model file or returns 0, setCancelled stops a decode,
 * and decode describes its chunk (length and mean level) in one Dutch sentence.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct { FILE *model; } context;
static volatile int cancelled;

JNIEXPORT jlong JNICALL Java_be_lanmerio_app_WhisperEngine_load(JNIEnv *env, jclass type, jstring path) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *model = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!model) return 0;
    context *ctx = malloc(sizeof(context));
    if (!ctx) { fclose(model); return 0; }
    ctx->model = model;
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT void JNICALL Java_be_lanmerio_app_WhisperEngine_free(JNIEnv *env, jclass type, jlong handle) {
    context *ctx = (context *) (intptr_t) handle;
    fclose(ctx->model);
    free(ctx);
}

JNIEXPORT void JNICALL Java_be_lanmerio_app_WhisperEngine_setCancelled(JNIEnv *env, jclass type, jboolean value) {
    cancelled = value;
}

JNIEXPORT jstring JNICALL Java_be_lanmerio_app_WhisperEngine_decode(JNIEnv *env, jclass type, jlong handle, jfloatArray audio, jstring prompt, jint threads) {
    jsize samples = (*env)->GetArrayLength(env, audio);
    jfloat *values = (*env)->GetFloatArrayElements(env, audio, NULL);
    double level = 0;
    for (jsize i = 0; i < samples && !cancelled; i++) level += fabs(values[i]);
    (*env)->ReleaseFloatArrayElements(env, audio, values, JNI_ABORT);
    if (cancelled) return NULL;
    char text[160];
    int tenths = (int) (samples / 1600);
    snprintf(text, sizeof text, "Fragment van %d,%d seconden opgenomen met gemiddeld geluidsniveau %d procent.",
             tenths / 10, tenths % 10, samples ? (int) (100 * level / samples) : 0);
    return (*env)->NewStringUTF(env, text);
}
