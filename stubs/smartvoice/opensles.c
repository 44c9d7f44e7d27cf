/*
 * Stand-in for the native library libsmartvoice (not to be had): the OpenSL ES capture and
 * playback natives of com.smart.audio.Apm (process_opensles_*). A device can't be had, so:
 * - capture is a thread that reads frames of raw 16-bit mono PCM (native byte order) from the file
 *   named by the system property smartvoice.record.file or the environment variable
 *   SMARTVOICE_RECORD_FILE, looped, else silence, one frame per frame's duration at the Apm's rate.
 *   A frame is AudioParam.FRAMES_PER_BUFFER samples long, read at process_opensles_recordstart:
 *   the SDK sets it before it starts the recorder and drops frames of any other length. It hands
 *   the frame up to Apm.process_opensles_callback_recorddata and keeps it for
 *   process_opensles_getrecorddata.
 * - playback is a thread that takes what process_opensles_putplaydata queued, else pulls
 *   Apm.process_opensles_getPlayData, applies volume (percent) and mute, and writes the samples to
 *   the file named by smartvoice.play.file / SMARTVOICE_PLAY_FILE, else drops them.
 * While echo cancelling is on (process_opensles_echo_disable(0), the default) played samples are
 * the echo reference of the captured ones, through the Apm instance that started the thread. An
 * Apm made without an instance (new Apm()) starts them with the instance made last, or fails (-1).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "smartvoice.h"

typedef struct {
    pthread_t thread;
    volatile int running;
    apm_t *apm;
    jclass cls;       /* com.smart.audio.Apm as the caller's class loader has it */
    jmethodID up;     /* the Java up-call */
    FILE *file;
    short *ring;      /* record: frames kept for getrecorddata; play: frames from putplaydata */
    int ring_len, ring_cap;
    int frame_len;    /* record: samples a captured frame holds */
    pthread_mutex_t lock;
} sl_dev;

static JavaVM *vm;
static sl_dev rec = { .lock = PTHREAD_MUTEX_INITIALIZER };
static sl_dev play = { .lock = PTHREAD_MUTEX_INITIALIZER };
static volatile int echo_off, volume = 100, muted;

/* The value of a system property, else of an environment variable; NULL if neither is set. */
static FILE *open_named(JNIEnv *env, const char *prop, const char *var, const char *mode)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, prop));
    const char *path = v ? (*env)->GetStringUTFChars(env, v, NULL) : getenv(var);
    FILE *f = path ? fopen(path, mode) : NULL;
    if (v)
        (*env)->ReleaseStringUTFChars(env, v, path);
    return f;
}

static void ring_put(sl_dev *d, const short *s, int n)
{
    pthread_mutex_lock(&d->lock);
    if (n > d->ring_cap)
        n = d->ring_cap;
    if (d->ring_len + n > d->ring_cap) {
        int drop = d->ring_len + n - d->ring_cap;
        d->ring_len -= drop;
        memmove(d->ring, d->ring + drop, d->ring_len * sizeof(short));
    }
    memcpy(d->ring + d->ring_len, s, n * sizeof(short));
    d->ring_len += n;
    pthread_mutex_unlock(&d->lock);
}

static int ring_take(sl_dev *d, short *s, int max)
{
    int n;
    pthread_mutex_lock(&d->lock);
    n = d->ring_len < max ? d->ring_len : max;
    memcpy(s, d->ring, n * sizeof(short));
    d->ring_len -= n;
    memmove(d->ring, d->ring + n, d->ring_len * sizeof(short));
    pthread_mutex_unlock(&d->lock);
    return n;
}

static void wait_until(struct timespec *t, long ns)
{
    t->tv_nsec += ns;
    while (t->tv_nsec >= 1000000000L) {
        t->tv_nsec -= 1000000000L;
        t->tv_sec++;
    }
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, t, NULL);
}

static void *record_loop(void *arg)
{
    JNIEnv *env;
    int n = rec.frame_len, got;
    short *frame = malloc(n * sizeof(short));
    struct timespec t;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    jshortArray arr = (*env)->NewShortArray(env, n);
    clock_gettime(CLOCK_MONOTONIC, &t);
    while (rec.running) {
        memset(frame, 0, n * sizeof(short));
        for (got = 0; rec.file && got < n;) {
            size_t r = fread(frame + got, sizeof(short), n - got, rec.file);
            got += r;
            if (r == 0 && (ftell(rec.file) == 0 || fseek(rec.file, 0, SEEK_SET) != 0))
                break; /* an empty file gives silence */
        }
        if (!echo_off && play.running)
            apm_capture(rec.apm, frame, n);
        ring_put(&rec, frame, n);
        (*env)->SetShortArrayRegion(env, arr, 0, n, frame);
        (*env)->CallStaticVoidMethod(env, rec.cls, rec.up, n, arr);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        wait_until(&t, n * 1000000000L / rec.apm->rate);
    }
    free(frame);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *play_loop(void *arg)
{
    JNIEnv *env;
    int cap = play.apm->rate, n, i;
    short *pcm = malloc(cap * sizeof(short));
    struct timespec t;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
    jshortArray arr = (*env)->NewShortArray(env, cap);
    clock_gettime(CLOCK_MONOTONIC, &t);
    while (play.running) {
        n = ring_take(&play, pcm, play.apm->rate / 50);
        if (n == 0) {
            n = (*env)->CallStaticIntMethod(env, play.cls, play.up, arr);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
                n = 0;
            }
            (*env)->GetShortArrayRegion(env, arr, 0, n, pcm);
        }
        for (i = 0; i < n; i++)
            pcm[i] = muted ? 0 : (short)(pcm[i] * volume / 100);
        if (n > 0 && !echo_off)
            apm_render(play.apm, pcm, n);
        if (play.file) {
            fwrite(pcm, sizeof(short), n, play.file);
            fflush(play.file); /* played samples can be read at once */
        }
        /* a frame's worth of time passes; 10 ms when there was nothing to play */
        wait_until(&t, n > 0 ? n * 1000000000L / play.apm->rate : 10000000L);
    }
    free(pcm);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int dev_start(JNIEnv *env, jobject thiz, sl_dev *d, void *(*loop)(void *), const char *name,
        const char *sig, const char *prop, const char *var, const char *mode)
{
    if (d->running)
        return 0;
    (*env)->GetJavaVM(env, &vm);
    d->apm = apm_of(env, thiz);
    if (!d->apm)
        d->apm = apm_latest;
    if (!d->apm)
        return -1;
    d->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
    d->up = (*env)->GetStaticMethodID(env, d->cls, name, sig);
    d->file = open_named(env, prop, var, mode);
    d->ring_cap = d->apm->rate;
    d->ring_len = 0;
    d->ring = realloc(d->ring, d->ring_cap * sizeof(short));
    d->running = 1;
    if (pthread_create(&d->thread, NULL, loop, NULL) != 0) {
        d->running = 0;
        return -1;
    }
    return 0;
}

static int dev_stop(JNIEnv *env, sl_dev *d)
{
    if (!d->running)
        return 0;
    d->running = 0;
    pthread_join(d->thread, NULL);
    if (d->file)
        fclose(d->file);
    d->file = NULL;
    if (env)
        (*env)->DeleteGlobalRef(env, d->cls);
    return 0;
}

void opensles_release(apm_t *a)
{
    JNIEnv *env = NULL;
    if (vm)
        (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    if (rec.apm == a)
        dev_stop(env, &rec);
    if (play.apm == a)
        dev_stop(env, &play);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_process_1opensles_1enable(JNIEnv *env, jobject thiz)
{
    (*env)->GetJavaVM(env, &vm);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_process_1opensles_1echo_1disable(JNIEnv *env, jobject thiz, jint off)
{
    echo_off = off;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1playstart(JNIEnv *env, jobject thiz)
{
    return dev_start(env, thiz, &play, play_loop, "process_opensles_getPlayData", "([S)I",
            "smartvoice.play.file", "SMARTVOICE_PLAY_FILE", "wb");
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1playstop(JNIEnv *env, jobject thiz)
{
    return dev_stop(env, &play);
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1isplayrunning(JNIEnv *env, jobject thiz)
{
    return play.running;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_process_1opensles_1putplaydata(JNIEnv *env, jobject thiz,
        jshortArray pcm, jint len)
{
    int n = (*env)->GetArrayLength(env, pcm);
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (play.ring)
        ring_put(&play, s, len < n ? len : n);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_process_1opensles_1setvolume(JNIEnv *env, jobject thiz, jint v)
{
    volume = v;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_process_1opensles_1setmute(JNIEnv *env, jobject thiz, jboolean m)
{
    muted = m;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1recordstart(JNIEnv *env, jobject thiz)
{
    if (!rec.running) {
        jclass param = (*env)->FindClass(env, "com/norletix/audio/model/AudioParam");
        rec.frame_len = (*env)->GetStaticIntField(env, param,
                (*env)->GetStaticFieldID(env, param, "FRAMES_PER_BUFFER", "I"));
    }
    return dev_start(env, thiz, &rec, record_loop, "process_opensles_callback_recorddata", "(I[S)V",
            "smartvoice.record.file", "SMARTVOICE_RECORD_FILE", "rb");
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1recordstop(JNIEnv *env, jobject thiz)
{
    return dev_stop(env, &rec);
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1isrecordrunning(JNIEnv *env, jobject thiz)
{
    return rec.running;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_process_1opensles_1getrecorddata(JNIEnv *env, jobject thiz, jshortArray out)
{
    int max = (*env)->GetArrayLength(env, out), n;
    short *s;
    if (!rec.ring)
        return 0;
    s = malloc(max * sizeof(short));
    n = ring_take(&rec, s, max);
    (*env)->SetShortArrayRegion(env, out, 0, n, s);
    free(s);
    return n;
}
