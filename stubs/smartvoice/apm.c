/*
 * Stand-in for the native library libsmartvoice (not to be had): the audio-processing instance of
 * com.smart.audio.Apm (CreateApmInstance, InitApmInstancex, ProcessData, ProcessReverseData,
 * agc_*, vad_*). Echo cancelling, AGC, denoise and VAD are speexdsp's echo canceller and
 * preprocessor. Arguments are read as AudioCodecImpl passes them: CreateApmInstance(sample rate),
 * InitApmInstancex(aec, ns, vad, agc, nsLevel, vadLevel, delay ms); the two levels, and
 * ProcessData's last two arguments (C_TRUE, voice), change nothing here.
 */
#include <stdlib.h>
#include <string.h>
#include "smartvoice.h"

static jfieldID obj_field(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "objData", "J");
}

apm_t *apm_latest;

apm_t *apm_of(JNIEnv *env, jobject thiz)
{
    return (apm_t *)(intptr_t)(*env)->GetLongField(env, thiz, obj_field(env, thiz));
}

/* (Re)makes the echo and preprocess states when the frame size changes. */
static void apm_frame(apm_t *a, int n)
{
    if (a->frame == n)
        return;
    if (a->pre)
        speex_preprocess_state_destroy(a->pre);
    if (a->echo)
        speex_echo_state_destroy(a->echo);
    a->frame = n;
    a->echo = speex_echo_state_init(n, a->rate * a->tail_ms / 1000);
    speex_echo_ctl(a->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &a->rate);
    a->pre = speex_preprocess_state_init(n, a->rate);
    speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_DENOISE, &a->ns);
    speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_AGC, &a->agc);
    speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_VAD, &a->vad);
    if (a->aec)
        speex_preprocess_ctl(a->pre, SPEEX_PREPROCESS_SET_ECHO_STATE, a->echo);
}

void apm_capture(apm_t *a, short *pcm, int n)
{
    pthread_mutex_lock(&a->lock);
    apm_frame(a, n);
    if (a->aec && a->far_len >= n) {
        short *out = malloc(n * sizeof(short));
        speex_echo_cancellation(a->echo, pcm, a->far, out);
        memcpy(pcm, out, n * sizeof(short));
        free(out);
        a->far_len -= n;
        memmove(a->far, a->far + n, a->far_len * sizeof(short));
    }
    a->last_vad = speex_preprocess_run(a->pre, pcm);
    pthread_mutex_unlock(&a->lock);
}

void apm_render(apm_t *a, const short *pcm, int n)
{
    pthread_mutex_lock(&a->lock);
    if (n > a->far_cap)
        n = a->far_cap;
    if (a->far_len + n > a->far_cap) { /* the oldest samples give way */
        int drop = a->far_len + n - a->far_cap;
        a->far_len -= drop;
        memmove(a->far, a->far + drop, a->far_len * sizeof(short));
    }
    memcpy(a->far + a->far_len, pcm, n * sizeof(short));
    a->far_len += n;
    pthread_mutex_unlock(&a->lock);
}

/* Samples to take from a Java array: len, but no more than the array holds. */
static int clamp_len(JNIEnv *env, jshortArray arr, jint len)
{
    jint have = (*env)->GetArrayLength(env, arr);
    return len < have ? len : have;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_CreateApmInstance(JNIEnv *env, jobject thiz, jint rate)
{
    apm_t *a = calloc(1, sizeof(apm_t));
    if (!a)
        return 0;
    pthread_mutex_init(&a->lock, NULL);
    a->rate = rate;
    a->far_cap = rate;  /* one second of echo reference */
    a->far = malloc(a->far_cap * sizeof(short));
    a->aec = 1;
    a->tail_ms = 100;
    (*env)->SetLongField(env, thiz, obj_field(env, thiz), (jlong)(intptr_t)a);
    apm_latest = a;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_InitApmInstancex(JNIEnv *env, jobject thiz, jint aec, jint ns,
        jint vad, jint agc, jint ns_level, jint vad_level, jint delay)
{
    apm_t *a = apm_of(env, thiz);
    pthread_mutex_lock(&a->lock);
    a->aec = aec;
    a->ns = ns;
    a->vad = vad;
    a->agc = agc;
    a->tail_ms = delay;
    a->frame = 0; /* states are made again with these settings on the next frame */
    pthread_mutex_unlock(&a->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_FreeApmInstance(JNIEnv *env, jobject thiz)
{
    apm_t *a = apm_of(env, thiz);
    if (!a)
        return;
    opensles_release(a);
    if (apm_latest == a)
        apm_latest = NULL;
    if (a->pre)
        speex_preprocess_state_destroy(a->pre);
    if (a->echo)
        speex_echo_state_destroy(a->echo);
    if (a->vad_pre)
        speex_preprocess_state_destroy(a->vad_pre);
    free(a->far);
    pthread_mutex_destroy(&a->lock);
    free(a);
    (*env)->SetLongField(env, thiz, obj_field(env, thiz), 0);
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_agc_1set_1analog_1level(JNIEnv *env, jobject thiz, jint level)
{
    apm_of(env, thiz)->analog_level = level;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_agc_1analog_1level(JNIEnv *env, jobject thiz)
{
    return apm_of(env, thiz)->analog_level;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_vad_1active_1voice(JNIEnv *env, jobject thiz)
{
    return apm_of(env, thiz)->last_vad;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_vad_1active_1voice_1run(JNIEnv *env, jobject thiz,
        jshortArray pcm, jint len)
{
    apm_t *a = apm_of(env, thiz);
    int n = clamp_len(env, pcm, len), on = 1, voice;
    if (n <= 0)
        return 0;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    pthread_mutex_lock(&a->lock);
    if (a->vad_frame != n) {
        if (a->vad_pre)
            speex_preprocess_state_destroy(a->vad_pre);
        a->vad_pre = speex_preprocess_state_init(n, a->rate);
        speex_preprocess_ctl(a->vad_pre, SPEEX_PREPROCESS_SET_VAD, &on);
        a->vad_frame = n;
    }
    voice = speex_preprocess_run(a->vad_pre, s);
    pthread_mutex_unlock(&a->lock);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT); /* VAD only: the samples stay */
    return voice;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_ProcessData(JNIEnv *env, jobject thiz, jshortArray pcm,
        jint len, jint clientwantbuflen, jint micgain)
{
    int n = clamp_len(env, pcm, len);
    if (n <= 0)
        return 0;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    apm_capture(apm_of(env, thiz), s, n);
    (*env)->ReleaseShortArrayElements(env, pcm, s, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_ProcessReverseData___3SI(JNIEnv *env, jobject thiz,
        jshortArray pcm, jint len)
{
    int n = clamp_len(env, pcm, len);
    if (n <= 0)
        return 0;
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    apm_render(apm_of(env, thiz), s, n);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_ProcessReverseData___3S(JNIEnv *env, jobject thiz, jshortArray pcm)
{
    return Java_com_smart_audio_Apm_ProcessReverseData___3SI(env, thiz, pcm, (*env)->GetArrayLength(env, pcm));
}
