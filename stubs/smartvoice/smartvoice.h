/*
 * Stand-in for the native library libsmartvoice (not to be had): shared declarations of the C
 * files in this folder, which implement the natives of com.smart.audio.Apm and
 * com.smart.audio.Jitter on Debian's libopus, libopencore-amrnb/-amrwb, libvo-amrwbenc and
 * libspeexdsp.
 */
#ifndef SMARTVOICE_H
#define SMARTVOICE_H

#include <jni.h>
#include <pthread.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>

/* One native audio-processing instance, held in Apm.objData. */
typedef struct {
    pthread_mutex_t lock;
    int rate;                  /* CreateApmInstance's argument: the caller's sample rate */
    int aec, ns, vad, agc;     /* InitApmInstancex's first four arguments, as AudioCodecImpl passes them */
    int tail_ms;               /* its last argument: the echo delay in ms (100 on the OpenSL path) */
    int analog_level;          /* what agc_set_analog_level set: there is no analog mic to turn */
    int last_vad;              /* preprocessor's answer for the last captured frame */
    int frame;                 /* frame size the echo and preprocess states were made for */
    SpeexEchoState *echo;
    SpeexPreprocessState *pre;
    short *far;                /* far-end (playback) samples waiting for their captured frame */
    int far_len, far_cap;
    int vad_frame;             /* separate preprocessor for vad_active_voice_run */
    SpeexPreprocessState *vad_pre;
} apm_t;

apm_t *apm_of(JNIEnv *env, jobject thiz);
/* The instance CreateApmInstance made last and not yet freed; an Apm made without an instance
 * (new Apm()) plays and records through it. */
extern apm_t *apm_latest;
/* Echo cancel (when far-end samples are waiting) and preprocess n samples in place. */
void apm_capture(apm_t *a, short *pcm, int n);
/* Queue n far-end samples as the echo reference. */
void apm_render(apm_t *a, const short *pcm, int n);
/* Stops the OpenSL stand-in threads if they work for this instance. */
void opensles_release(apm_t *a);

#endif
