/*
 * Mutable bundle of audio settings: sample rates, the Android AudioFormat, AudioManager and
 * AudioTrack constants for channel layout, PCM encoding, stream type and track mode, frame counts
 * per buffer, and codec choice and sizes. Public fields are also exposed through getters and
 * setters. Volatile fields make a write on one thread visible to others; the other fields carry no
 * such guarantee. Defaults are 8000 Hz, mono, 16-bit PCM and 160 samples per buffer.
 */
package com.norletix.audio.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioParam {

    /**
     * Codec ids count up from OPUS 0 to AMR 1 and AAC 2; PCM is -1, outside that sequence.
     */
    public static final byte AUDIO_FORMAT_OPUS = 0;
    public static final byte AUDIO_FORMAT_AMR = AUDIO_FORMAT_OPUS+1;
    public static final byte AUDIO_FORMAT_AAC = AUDIO_FORMAT_AMR+1;
    public static final byte AUDIO_FORMAT_PCM = -1;

    /**
     * Allowed rtmpHeadLen values; the instance default is 7.
     */
    public static final int rtmpHeadLen_0 = 0;
    public static final int rtmpHeadLen_7 = 7;

    public static final int CODE_NUM_1 = 1;
    public static final int CODE_NUM = 5;

    /**
     * Sample rates compared against elsewhere, e.g. by the frame-time lookup in the AMR helper.
     */
    public static final int SAMPLE_SIZE_IN_HZ_16000 = 16000;
    public static final int SAMPLE_SIZE_IN_HZ_8000 = 8000;
    public static final int SAMPLE_SIZE_IN_HZ_48000 = 48000;
    public static final int CACHE_AUDIO_DATA_TIME = 500;

    public static final int FRAMES_PER_BUFFER_320 = 320;
    public static final int FRAMES_PER_BUFFER_160 = 160;
    public static final int FRAMES_PER_BUFFER_480 = 480;

    /**
     * Static and non-final, so these can be reassigned at run time.
     */
    public static int C_FALSE = 0;
    public static int C_TRUE = C_FALSE+1;
    /**
     * Static and non-final, and read only when an instance is built, so a change affects only
     * AudioParam objects created afterwards.
     */
    public static int FRAMES_PER_BUFFER = FRAMES_PER_BUFFER_160; // 每次读取或写入声卡的采样数


    /**
     * 160 samples at this default rate span 160 / 8000 s = 20 ms.
     */
    public volatile int sampleSizeInHz = SAMPLE_SIZE_IN_HZ_8000;
    public int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;  // 播放
    public int channelConfigRecord = AudioFormat.CHANNEL_IN_MONO;    // 采集
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int streamType = AudioManager.STREAM_MUSIC;
    public int mode = AudioTrack.MODE_STREAM;
    public int channels = 1;
    public volatile int callbackBufferSizeMs = 10;
    public int bufferSizeFactor = 2;
    public int bitsPerSample = 16;
    /**
     * MixHandler uses this as the number of samples per mixed frame.
     */
    public volatile int framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;
    public volatile int framesPerLittleBuffer = FRAMES_PER_BUFFER_160;
    public int codeNum = CODE_NUM;
    /**
     * Defaults to AMR, matching bufferCacheAudioFomat below.
     */
    public byte audioCodeFormat = AUDIO_FORMAT_AMR;
    public volatile int aecLoopCount = 1;
    public volatile int aacPcmEncodeLen = 1024;
    public volatile int aacPerFramesBufferlen = 480;
    private boolean jniPlayRecordFlag = false;

    /**
     * Kept apart from sampleSizeInHz, so sending can use 48000 Hz while the main rate stays at
     * 8000 Hz.
     */
    public volatile int sendSampleSizeInHz = SAMPLE_SIZE_IN_HZ_48000;

    public int rtmpHeadLen = rtmpHeadLen_7;
    public boolean audioBufferSortFlag = true;
    public int  bufferCacheAudioFomat = AUDIO_FORMAT_AMR; // aac、amr、opus
    public int playSize = 1600;
    public int getSampleSizeInHz() {
        return sampleSizeInHz;
    }

    public void setSampleSizeInHz(int sampleSizeInHz) {
        this.sampleSizeInHz = sampleSizeInHz;
    }

    public int getChannelConfigPlay() {
        return channelConfigPlay;
    }

    public void setChannelConfigPlay(int channelConfigPlay) {
        this.channelConfigPlay = channelConfigPlay;
    }

    public int getChannelConfigRecord() {
        return channelConfigRecord;
    }

    public void setChannelConfigRecord(int channelConfigRecord) {
        this.channelConfigRecord = channelConfigRecord;
    }

    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }

    public int getStreamType() {
        return streamType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getCallbackBufferSizeMs() {
        return callbackBufferSizeMs;
    }

    public void setCallbackBufferSizeMs(int callbackBufferSizeMs) {
        this.callbackBufferSizeMs = callbackBufferSizeMs;
    }

    public int getBufferSizeFactor() {
        return bufferSizeFactor;
    }

    public void setBufferSizeFactor(int bufferSizeFactor) {
        this.bufferSizeFactor = bufferSizeFactor;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public int getFramesPerBuffer() {
        return framesPerBuffer;
    }

    /**
     * Stores any int without checks, including 0 or negative values.
     */
    public void setFramesPerBuffer(int framesPerBuffer) {
        this.framesPerBuffer = framesPerBuffer;
    }
    public int getFramesPerLittleBuffer() {
        return framesPerLittleBuffer;
    }

    public void setFramesPerLittleBuffer(int framesPerLittleBuffer) {
        this.framesPerLittleBuffer = framesPerLittleBuffer;
    }

    public int getCodeNum() {
        return codeNum;
    }

    public void setCodeNum(int codeNum) {
        this.codeNum = codeNum;
    }

    public boolean getJniPlayRecordFlag() {
        return jniPlayRecordFlag;
    }

    public void setJniPlayRecordFlag(boolean jniPlayRecordFlag) {
        this.jniPlayRecordFlag = jniPlayRecordFlag;
    }
}
