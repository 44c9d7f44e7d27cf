/*
 * Stand-in for the native library libsmartvoice (not to be had): the jitter-buffer natives
 * (audio_buffer_*) of com.smart.audio.Jitter and com.smart.audio.Apm, and Apm's
 * audio_resampler_*. Both hand on to speexdsp: its jitter buffer (same calls, packet fields and
 * return codes) and its resampler. Handles are the states' addresses.
 */
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex_jitter.h>
#include <speex/speex_resampler.h>
#include "smartvoice.h"

#define P(h) ((void *)(intptr_t)(h))

typedef struct {
    jfieldID data, len, timestamp, span, sequence, user_data;
} pkt_fields;

static void fields(JNIEnv *env, jobject pkt, pkt_fields *f)
{
    jclass c = (*env)->GetObjectClass(env, pkt);
    f->data = (*env)->GetFieldID(env, c, "data", "[B");
    f->len = (*env)->GetFieldID(env, c, "len", "I");
    f->timestamp = (*env)->GetFieldID(env, c, "timestamp", "I");
    f->span = (*env)->GetFieldID(env, c, "span", "I");
    f->sequence = (*env)->GetFieldID(env, c, "sequence", "S");
    f->user_data = (*env)->GetFieldID(env, c, "user_data", "I");
}

/* Reads the Java packet; p->len is cut to what its data array holds. */
static jbyteArray from_java(JNIEnv *env, jobject pkt, pkt_fields *f, JitterBufferPacket *p)
{
    jbyteArray data = (*env)->GetObjectField(env, pkt, f->data);
    int have = data ? (*env)->GetArrayLength(env, data) : 0;
    p->len = (*env)->GetIntField(env, pkt, f->len);
    if (p->len > (spx_uint32_t)have)
        p->len = have;
    p->timestamp = (*env)->GetIntField(env, pkt, f->timestamp);
    p->span = (*env)->GetIntField(env, pkt, f->span);
    p->sequence = (*env)->GetShortField(env, pkt, f->sequence);
    p->user_data = (*env)->GetIntField(env, pkt, f->user_data);
    p->data = NULL;
    return data;
}

static void to_java(JNIEnv *env, jobject pkt, pkt_fields *f, jbyteArray data, JitterBufferPacket *p)
{
    if (data && p->len)
        (*env)->SetByteArrayRegion(env, data, 0, p->len, (jbyte *)p->data);
    (*env)->SetIntField(env, pkt, f->len, p->len);
    (*env)->SetIntField(env, pkt, f->timestamp, p->timestamp);
    (*env)->SetIntField(env, pkt, f->span, p->span);
    (*env)->SetShortField(env, pkt, f->sequence, p->sequence);
    (*env)->SetIntField(env, pkt, f->user_data, p->user_data);
}

static void put_offset(JNIEnv *env, jintArray arr, spx_int32_t v)
{
    if (arr)
        (*env)->SetIntArrayRegion(env, arr, 0, 1, &v);
}

static jlong buffer_init(JNIEnv *env, jobject thiz, jint step)
{
    return (jlong)(intptr_t)jitter_buffer_init(step);
}

static void buffer_destroy(JNIEnv *env, jobject thiz, jlong h)
{
    jitter_buffer_destroy(P(h));
}

static void buffer_put(JNIEnv *env, jobject thiz, jlong h, jobject pkt)
{
    pkt_fields f;
    JitterBufferPacket p;
    jbyteArray data;
    fields(env, pkt, &f);
    data = from_java(env, pkt, &f, &p);
    p.data = data ? (char *)(*env)->GetByteArrayElements(env, data, NULL) : NULL;
    jitter_buffer_put(P(h), &p); /* speexdsp keeps its own copy */
    if (data)
        (*env)->ReleaseByteArrayElements(env, data, (jbyte *)p.data, JNI_ABORT);
}

static jint buffer_get(JNIEnv *env, jobject thiz, jlong h, jobject pkt, jint span, jintArray offset)
{
    pkt_fields f;
    JitterBufferPacket p;
    spx_int32_t off = 0;
    jbyteArray data;
    int ret;
    fields(env, pkt, &f);
    data = from_java(env, pkt, &f, &p);
    p.data = malloc(p.len ? p.len : 1);
    ret = jitter_buffer_get(P(h), &p, span, &off);
    if (ret != JITTER_BUFFER_OK)
        p.len = 0;
    to_java(env, pkt, &f, data, &p);
    free(p.data);
    put_offset(env, offset, off);
    return ret;
}

static jint buffer_ctl(JNIEnv *env, jobject thiz, jlong h, jint request, jintArray value)
{
    spx_int32_t v = 0;
    int ret;
    if (value)
        (*env)->GetIntArrayRegion(env, value, 0, 1, &v);
    ret = jitter_buffer_ctl(P(h), request, &v);
    put_offset(env, value, v);
    return ret;
}

static jint buffer_update_delay(JNIEnv *env, jobject thiz, jlong h, jobject pkt, jintArray offset)
{
    spx_int32_t off = 0;
    int ret;
    JitterBufferPacket p;
    pkt_fields f;
    if (pkt) {
        fields(env, pkt, &f);
        from_java(env, pkt, &f, &p);
    }
    ret = jitter_buffer_update_delay(P(h), pkt ? &p : NULL, &off);
    put_offset(env, offset, off);
    return ret;
}

#define JITTER_NATIVES(CLS) \
JNIEXPORT jlong JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1init(JNIEnv *env, jobject thiz, jint step) \
{ return buffer_init(env, thiz, step); } \
JNIEXPORT void JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1destroy(JNIEnv *env, jobject thiz, jlong h) \
{ buffer_destroy(env, thiz, h); } \
JNIEXPORT void JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1put(JNIEnv *env, jobject thiz, jlong h, jobject pkt) \
{ buffer_put(env, thiz, h, pkt); } \
JNIEXPORT jint JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1get(JNIEnv *env, jobject thiz, jlong h, jobject pkt, \
        jint span, jintArray offset) \
{ return buffer_get(env, thiz, h, pkt, span, offset); } \
JNIEXPORT jint JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1get_1pointer_1timestamp(JNIEnv *env, jobject thiz, jlong h) \
{ return jitter_buffer_get_pointer_timestamp(P(h)); } \
JNIEXPORT void JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1tick(JNIEnv *env, jobject thiz, jlong h) \
{ jitter_buffer_tick(P(h)); } \
JNIEXPORT jint JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1ctl(JNIEnv *env, jobject thiz, jlong h, jint request, \
        jintArray value) \
{ return buffer_ctl(env, thiz, h, request, value); } \
JNIEXPORT jint JNICALL Java_com_smart_audio_##CLS##_audio_1buffer_1update_1delay(JNIEnv *env, jobject thiz, jlong h, \
        jobject pkt, jintArray offset) \
{ return buffer_update_delay(env, thiz, h, pkt, offset); }

JITTER_NATIVES(Apm)
JITTER_NATIVES(Jitter)

JNIEXPORT jlong JNICALL Java_com_smart_audio_Apm_audio_1resampler_1init(JNIEnv *env, jobject thiz, jint in_rate, jint out_rate)
{
    int err;
    SpeexResamplerState *r = speex_resampler_init(1, in_rate, out_rate, SPEEX_RESAMPLER_QUALITY_VOIP, &err);
    return err == RESAMPLER_ERR_SUCCESS ? (jlong)(intptr_t)r : 0;
}

JNIEXPORT void JNICALL Java_com_smart_audio_Apm_audio_1resampler_1close(JNIEnv *env, jobject thiz, jlong h)
{
    speex_resampler_destroy(P(h));
}

/* Resamples in_frames samples of input into output; returns the samples written. */
JNIEXPORT jint JNICALL Java_com_smart_audio_Apm_audio_1resampler_1run(JNIEnv *env, jobject thiz, jlong h,
        jshortArray input, jint in_frames, jshortArray output)
{
    spx_uint32_t in_len = in_frames, out_len = (*env)->GetArrayLength(env, output);
    jshort *in = (*env)->GetShortArrayElements(env, input, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, output, NULL);
    speex_resampler_process_int(P(h), 0, in, &in_len, out, &out_len);
    (*env)->ReleaseShortArrayElements(env, output, out, 0);
    (*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
    return out_len;
}
