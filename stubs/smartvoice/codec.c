/*
 * Stand-in for the native library libsmartvoice (not to be had): the codec natives of
 * com.smart.audio.Apm. Opus is libopus, AMR-NB libopencore-amrnb, AMR-WB decode
 * libopencore-amrwb and AMR-WB encode libvo-amrwbenc. Handles are the codec states' addresses.
 * Formats as VoiceAudioManager reads them: an Opus chunk is one length byte (counting itself,
 * at most 127) and the Opus packet; AMR frames are storage frames (ToC byte first), and decode
 * reports the sample count in len[1] (len[0]: the frame type).
 */
#include <stdint.h>
#include <string.h>
#include <opus/opus.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrwb/dec_if.h>
#include <vo-amrwbenc/enc_if.h>
#include "smartvoice.h"

#define H(p) ((jlong)(intptr_t)(p))
#define P(h) ((void *)(intptr_t)(h))
#define NB_FRAME 160
#define WB_FRAME 320
#define MAX_STORAGE_FRAME 61

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_opus_1encode_1create(JNIEnv *env, jobject thiz, jint rate, jint channels)
{
    int err;
    OpusEncoder *e = opus_encoder_create(rate, channels, OPUS_APPLICATION_VOIP, &err);
    return err == OPUS_OK ? H(e) : 0;
}

/* AudioCodecImpl passes (24000, bitrate argument): the bit rate and the complexity. */
JNIEXPORT void JNICALL Java_com_smart_audio_Apm_opus_1encode_1init(JNIEnv *env, jobject thiz, jlong h, jint bitrate, jint complexity)
{
    opus_encoder_ctl(P(h), OPUS_SET_BITRATE(bitrate));
    opus_encoder_ctl(P(h), OPUS_SET_COMPLEXITY(complexity));
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_opus_1encode_1run(JNIEnv *env, jobject thiz, jlong h,
        jshortArray pcm, jbyteArray out, jint frame_size)
{
    int room = (*env)->GetArrayLength(env, out) - 1;
    unsigned char buf[127];
    jshort *s;
    int n;
    if (room > 126)
        room = 126;
    s = (*env)->GetShortArrayElements(env, pcm, NULL);
    n = opus_encode(P(h), s, frame_size, buf + 1, room);
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    if (n < 0)
        return n;
    buf[0] = (unsigned char)(n + 1);
    (*env)->SetByteArrayRegion(env, out, 0, n + 1, (jbyte *)buf);
    return n + 1;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_opus_1encode_1close(JNIEnv *env, jobject thiz, jlong h)
{
    opus_encoder_destroy(P(h));
}

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_opus_1decode_1create(JNIEnv *env, jobject thiz, jint rate)
{
    int err;
    OpusDecoder *d = opus_decoder_create(rate, 1, &err);
    return err == OPUS_OK ? H(d) : 0;
}

/* The input is one chunk with its length byte; returns the samples decoded. */
JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_opus_1decode_1run(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray in, jshortArray pcm)
{
    int len = (*env)->GetArrayLength(env, in), n;
    jbyte *b = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    n = opus_decode(P(h), len > 1 ? (unsigned char *)b + 1 : NULL, len - 1, s,
            (*env)->GetArrayLength(env, pcm), 0);
    (*env)->ReleaseShortArrayElements(env, pcm, s, 0);
    (*env)->ReleaseByteArrayElements(env, in, b, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_opus_1decode_1close(JNIEnv *env, jobject thiz, jlong h)
{
    opus_decoder_destroy(P(h));
}

/* AudioCodecImpl opens with its mode set, which turns DTX on or off. */
JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_AmrEncoder_1open(JNIEnv *env, jobject thiz, jint dtx)
{
    return H(Encoder_Interface_init(dtx));
}

/*
 * AudioCodecImpl passes (level 7, voiceParam): the AMR mode (0-7) and forceSpeech. Every whole
 * frame of the input (160 samples, 320 for AMR-WB) becomes one storage frame; returns the bytes
 * written.
 */
static jint amr_encode(JNIEnv *env, jlong h, jshortArray pcm, jbyteArray out, jint mode, jint last, int wb)
{
    int frame = wb ? WB_FRAME : NB_FRAME, room = (*env)->GetArrayLength(env, out), total = 0, i;
    int frames = (*env)->GetArrayLength(env, pcm) / frame;
    unsigned char buf[MAX_STORAGE_FRAME + 3];
    jshort *s = (*env)->GetShortArrayElements(env, pcm, NULL);
    for (i = 0; i < frames; i++) {
        int n = wb ? E_IF_encode(P(h), mode, s + i * frame, buf, last)
                   : Encoder_Interface_Encode(P(h), (enum Mode)mode, s + i * frame, buf, last);
        if (n <= 0 || total + n > room)
            break;
        (*env)->SetByteArrayRegion(env, out, total, n, (jbyte *)buf);
        total += n;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    return total;
}

/* One storage frame in, its samples out; len[0] = frame type, len[1] = samples. */
static jint amr_decode(JNIEnv *env, jlong h, jbyteArray in, jshortArray pcm, jintArray len, int wb)
{
    int frame = wb ? WB_FRAME : NB_FRAME, n = (*env)->GetArrayLength(env, in);
    unsigned char buf[MAX_STORAGE_FRAME + 3];
    short out[WB_FRAME];
    jint info[2];
    memset(buf, 0, sizeof buf);
    if (n > (int)sizeof buf)
        n = sizeof buf;
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)buf);
    if (wb)
        D_IF_decode(P(h), buf, out, _good_frame);
    else
        Decoder_Interface_Decode(P(h), buf, out, 0);
    if (frame > (*env)->GetArrayLength(env, pcm))
        frame = (*env)->GetArrayLength(env, pcm);
    (*env)->SetShortArrayRegion(env, pcm, 0, frame, out);
    info[0] = (buf[0] >> 3) & 0x0f;
    info[1] = frame;
    (*env)->SetIntArrayRegion(env, len, 0, 2, info);
    return frame;
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_AmrEncoder_1pcm2amr(JNIEnv *env, jobject thiz, jlong h,
        jshortArray pcm, jbyteArray out, jint mode, jint force_speech)
{
    return amr_encode(env, h, pcm, out, mode, force_speech, 0);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_AmrEncoder_1close(JNIEnv *env, jobject thiz, jlong h)
{
    Encoder_Interface_exit(P(h));
}

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_AmrDecoder_1open(JNIEnv *env, jobject thiz)
{
    return H(Decoder_Interface_init());
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_AmrDecoder_1amr2pcm(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray in, jshortArray pcm, jintArray len)
{
    amr_decode(env, h, in, pcm, len, 0);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_AmrDecoder_1close(JNIEnv *env, jobject thiz, jlong h)
{
    Decoder_Interface_exit(P(h));
}

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_AmrwbEncoder_1open(JNIEnv *env, jobject thiz)
{
    return H(E_IF_init());
}

/* AudioCodecImpl passes (amrWbMode[4], voiceParam): the AMR-WB mode (0-8) and DTX. */
JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_AmrwbEncoder_1pcm2amr(JNIEnv *env, jobject thiz, jlong h,
        jshortArray pcm, jbyteArray out, jint mode, jint dtx)
{
    return amr_encode(env, h, pcm, out, mode, dtx, 1);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_AmrwbEncoder_1close(JNIEnv *env, jobject thiz, jlong h)
{
    E_IF_exit(P(h));
}

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_AmrwbDecoder_1open(JNIEnv *env, jobject thiz)
{
    return H(D_IF_init());
}

JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_AmrwbDecoder_1amr2pcm(JNIEnv *env, jobject thiz, jlong h,
        jbyteArray in, jshortArray pcm, jintArray len)
{
    return amr_decode(env, h, in, pcm, len, 1);
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_AmrwbDecoder_1close(JNIEnv *env, jobject thiz, jlong h)
{
    D_IF_exit(P(h));
}
