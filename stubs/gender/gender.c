/*
 * Stand-in for the native library libgender (not to be had, and no served package recognises
 * gender): the natives of com.quadatra.speech.jni.SpeechRecognition that RecognitonJniManager's
 * callers reach. gender_recognition_stream estimates the pitch of the voiced frames of a 16 kHz
 * block (normalised autocorrelation per 50-ms frame, median over the frames) and answers 1 below
 * the model's boundary, 2 at or above it, -1 when no frame is voiced. The model file (asset
 * model.dat) is plain text: that boundary in Hz. VAD is frame energy; resampling is speexdsp's
 * resampler. gender_recognition_file, gender_wave_readheader/writeheader and
 * gender_recognition_wave_write have no caller and are not implemented.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <speex/speex_resampler.h>

#define VAD_RMS 300.0   /* about -40 dBFS: quieter frames are no voice */
#define PITCH_MIN 60    /* Hz searched */
#define PITCH_MAX 400
#define FRAME_MS 50

typedef struct {
    int rate;
    double boundary;    /* Hz, from the model */
} gender_t;

#define FN(name) Java_com_quadatra_speech_jni_SpeechRecognition_##name

static short *get_shorts(JNIEnv *env, jshortArray a, int *n)
{
    *n = (*env)->GetArrayLength(env, a);
    short *s = malloc(sizeof(short) * (*n + 1));
    (*env)->GetShortArrayRegion(env, a, 0, *n, s);
    return s;
}

static double rms(const short *x, int n)
{
    double e = 0;
    for (int i = 0; i < n; i++)
        e += (double)x[i] * x[i];
    return n > 0 ? sqrt(e / n) : 0;
}

JNIEXPORT jlong JNICALL FN(gender_1recognition_1init)(JNIEnv *env, jobject thiz, jint rate,
                                                      jint frameSize, jstring modelPath)
{
    const char *path = (*env)->GetStringUTFChars(env, modelPath, NULL);
    FILE *f = fopen(path, "r");
    double boundary = 0;
    int ok = f && fscanf(f, "%lf", &boundary) == 1 && boundary > 0;
    if (f)
        fclose(f);
    (*env)->ReleaseStringUTFChars(env, modelPath, path);
    if (!ok || rate <= 0)
        return -1;
    gender_t *g = malloc(sizeof *g);
    g->rate = rate;
    g->boundary = boundary;
    return (jlong)(intptr_t)g;
}

JNIEXPORT jint JNICALL FN(gender_1recognition_1close)(JNIEnv *env, jobject thiz, jlong handle)
{
    if (handle == -1 || handle == 0)
        return -1;
    free((gender_t *)(intptr_t)handle);
    return 0;
}

/* Copies in to out (as many samples as out holds); 1 when the frame's energy says voice. */
JNIEXPORT jint JNICALL FN(gender_1recognition_1frame_1vad)(JNIEnv *env, jobject thiz, jlong handle,
                                                           jshortArray in, jshortArray out)
{
    int n;
    short *x = get_shorts(env, in, &n);
    int m = (*env)->GetArrayLength(env, out);
    (*env)->SetShortArrayRegion(env, out, 0, n < m ? n : m, x);
    int voiced = rms(x, n) >= VAD_RMS;
    free(x);
    return voiced;
}

/* Normalised autocorrelation of x[0..w) with x[lag..lag+w). */
static double ncorr(const short *x, int w, int lag)
{
    double xy = 0, xx = 0, yy = 0;
    for (int i = 0; i < w; i++) {
        xy += (double)x[i] * x[i + lag];
        xx += (double)x[i] * x[i];
        yy += (double)x[i + lag] * x[i + lag];
    }
    return xx > 0 && yy > 0 ? xy / sqrt(xx * yy) : 0;
}

/* Pitch of one frame of n samples in Hz, 0 when it has none: the first autocorrelation peak
 * that comes near the highest one (so a multiple of the period is not taken). */
static double frame_pitch(const short *x, int n, int rate)
{
    int lmin = rate / PITCH_MAX, lmax = rate / PITCH_MIN, w = n - lmax - 1;
    double *r = malloc(sizeof(double) * (lmax + 2)), best = 0, pitch = 0;
    for (int l = lmin - 1; l <= lmax + 1; l++)
        r[l] = ncorr(x, w, l);
    for (int l = lmin; l <= lmax; l++)
        if (r[l] > best)
            best = r[l];
    for (int l = lmin; best >= 0.5 && l <= lmax; l++)
        if (r[l] >= r[l - 1] && r[l] >= r[l + 1] && r[l] >= 0.85 * best) {
            pitch = (double)rate / l;
            break;
        }
    free(r);
    return pitch;
}

static int cmp_double(const void *a, const void *b)
{
    double d = *(const double *)a - *(const double *)b;
    return (d > 0) - (d < 0);
}

JNIEXPORT jint JNICALL FN(gender_1recognition_1stream)(JNIEnv *env, jobject thiz, jlong handle,
                                                       jshortArray pcm, jint length)
{
    if (handle == -1 || handle == 0)
        return -1;
    gender_t *g = (gender_t *)(intptr_t)handle;
    int n, frame = g->rate * FRAME_MS / 1000, count = 0;
    short *x = get_shorts(env, pcm, &n);
    if (length < n)
        n = length;
    double *pitches = malloc(sizeof(double) * (n / (frame / 2) + 1));
    for (int i = 0; i + frame <= n; i += frame / 2) {
        double p = rms(x + i, frame) >= VAD_RMS ? frame_pitch(x + i, frame, g->rate) : 0;
        if (p > 0)
            pitches[count++] = p;
    }
    int gender = -1;
    if (count > 0) {
        qsort(pitches, count, sizeof(double), cmp_double);
        gender = pitches[count / 2] < g->boundary ? 1 : 2;
    }
    free(pitches);
    free(x);
    return gender;
}

JNIEXPORT jlong JNICALL FN(gender_1resample_1init)(JNIEnv *env, jobject thiz, jint src, jint dst)
{
    int err;
    SpeexResamplerState *st = speex_resampler_init(1, src, dst, SPEEX_RESAMPLER_QUALITY_DEFAULT, &err);
    return st ? (jlong)(intptr_t)st : -1;
}

/* Resamples length samples of in into out; returns the number of samples written. */
JNIEXPORT jint JNICALL FN(gender_1resample_1do)(JNIEnv *env, jobject thiz, jlong handle,
                                                jshortArray in, jint length, jshortArray out)
{
    if (handle == -1 || handle == 0)
        return 0;
    int n;
    short *x = get_shorts(env, in, &n);
    spx_uint32_t in_len = length < n ? length : n, out_len = (*env)->GetArrayLength(env, out);
    short *y = malloc(sizeof(short) * (out_len + 1));
    speex_resampler_process_int((SpeexResamplerState *)(intptr_t)handle, 0, x, &in_len, y, &out_len);
    (*env)->SetShortArrayRegion(env, out, 0, out_len, y);
    free(x);
    free(y);
    return out_len;
}

JNIEXPORT void JNICALL FN(gender_1resample_1close)(JNIEnv *env, jobject thiz, jlong handle)
{
    if (handle != -1 && handle != 0)
        speex_resampler_destroy((SpeexResamplerState *)(intptr_t)handle);
}
