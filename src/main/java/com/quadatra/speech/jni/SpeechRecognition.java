/*
 * JNI declarations whose bodies live in the native library; calling any of them before that
 * library is loaded throws UnsatisfiedLinkError. gender_recognition_init and gender_resample_init
 * return long handles, which the matching frame, stream, do and close methods take; pair each init
 * with its close.
 */
package com.quadatra.speech.jni;

/**
 * JNI binding of the native library "gender" (loaded by RecognitonJniManager): gender
 * recognition from 16 kHz samples, voice activity detection, resampling and wave file helpers.
 */
public class SpeechRecognition {

    public native long gender_recognition_init(int sampleRateInHz, int frameSize, String modelPath);

    public native int gender_recognition_close(long handle);

    public native int gender_recognition_frame_vad(long handle, short[] pcm, short[] out);

    public native int gender_recognition_stream(long handle, short[] pcm, int length);

    /**
     * Takes only a path, so it needs no handle from init.
     */
    public native int gender_recognition_file(String filePath);

    public native int gender_recognition_wave_write(short[] pcm, int start, short[] out, int pcmNumChannels);

    public native int gender_wave_readheader(String wavFile, int[] params);

    public native int gender_wave_writeheader(String wavFilePath, int sampleRateInHz, int numChannels, int bits);

    public native long gender_resample_init(int srcSampleRateInHz, int dstSampleRateInHz);

    public native int gender_resample_do(long handle, short[] pcm, int length, short[] out);

    public native void gender_resample_close(long handle);
}
