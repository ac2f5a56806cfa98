/*
 * Plain stand-in for libDG, the game's native engine, which is not part of this repository.
 * It does no game work: each call that the Java side makes is written, with its arguments, as
 * one line of DG.log in the out path that AndroidSetPath hands it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

static char log_path[4096];
static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;

static void note(const char *format, ...)
{
    va_list args;
    pthread_mutex_lock(&log_lock);
    FILE *file = log_path[0] ? fopen(log_path, "a") : NULL;
    if (file) {
        va_start(args, format);
        vfprintf(file, format, args);
        va_end(args);
        fputc('\n', file);
        fclose(file);
    }
    pthread_mutex_unlock(&log_lock);
}

#define PLAY(name) Java_com_welvitor_franticracefree_ActivityPlay_##name
#define RENDERER(name) Java_com_welvitor_franticracefree_MyRenderer_##name

JNIEXPORT void JNICALL PLAY(AndroidSetPath)(JNIEnv *env, jobject self, jstring datapath, jstring outpath)
{
    const char *data = (*env)->GetStringUTFChars(env, datapath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, outpath, NULL);
    pthread_mutex_lock(&log_lock);
    snprintf(log_path, sizeof log_path, "%sDG.log", out);
    pthread_mutex_unlock(&log_lock);
    note("AndroidSetPath %s %s", data, out);
    (*env)->ReleaseStringUTFChars(env, datapath, data);
    (*env)->ReleaseStringUTFChars(env, outpath, out);
}

JNIEXPORT void JNICALL PLAY(AndroidUninit)(JNIEnv *env, jobject self) { note("AndroidUninit"); }
JNIEXPORT void JNICALL PLAY(AndroidGameKeyDown)(JNIEnv *env, jobject self, jint key) { note("AndroidGameKeyDown %d", key); }
JNIEXPORT void JNICALL PLAY(AndroidGameKeyUp)(JNIEnv *env, jobject self, jint key) { note("AndroidGameKeyUp %d", key); }

JNIEXPORT jint JNICALL PLAY(BackFromJava)(JNIEnv *env, jclass type, jint param)
{
    note("BackFromJava %d", param);
    return 0;
}

JNIEXPORT void JNICALL PLAY(AndroidLButtonDown)(JNIEnv *env, jclass type, jfloat x, jfloat y, jint id) { note("AndroidLButtonDown %g %g %d", x, y, id); }
JNIEXPORT void JNICALL PLAY(AndroidLButtonUp)(JNIEnv *env, jclass type, jfloat x, jfloat y, jint id) { note("AndroidLButtonUp %g %g %d", x, y, id); }
JNIEXPORT void JNICALL PLAY(AndroidMove)(JNIEnv *env, jclass type, jfloat x, jfloat y, jint id) { note("AndroidMove %g %g %d", x, y, id); }
JNIEXPORT void JNICALL PLAY(AndroidResumeAllWav)(JNIEnv *env, jclass type) { note("AndroidResumeAllWav"); }
JNIEXPORT void JNICALL PLAY(AndroidPauseAllWav)(JNIEnv *env, jclass type) { note("AndroidPauseAllWav"); }

JNIEXPORT jint JNICALL RENDERER(AndroidLoop)(JNIEnv *env, jobject self)
{
    note("AndroidLoop");
    return 0;
}

JNIEXPORT void JNICALL RENDERER(AndroidInit)(JNIEnv *env, jobject self, jint width, jint height, jchar c0, jchar c1, jstring name)
{
    const char *user = (*env)->GetStringUTFChars(env, name, NULL);
    note("AndroidInit %d %d %c%c %s", width, height, (char) c0, (char) c1, user);
    (*env)->ReleaseStringUTFChars(env, name, user);
}

JNIEXPORT void JNICALL RENDERER(AndroidOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height) { note("AndroidOnSurfaceChanged %d %d", width, height); }
JNIEXPORT void JNICALL RENDERER(AndroidReLoadAllTextures)(JNIEnv *env, jobject self) { note("AndroidReLoadAllTextures"); }
