/*
 * Holds audio codec settings as public fields with defaults, plus int constants for format
 * indexes, sample rates, frame sizes and 0/1 flags. AudioCodecImpl switches on these constants and
 * reads sampleSizeInHz, aecLoopCount, voice, jniPlayRecordFlag and sendSampleSizeInHz. It also
 * writes aacPcmEncodeLen back after opening an AAC encoder, so one instance is shared state
 * between the codec and whoever holds it.
 */
package com.norletix.audio.codec.config;

public class CodecParam {

    /** 支持的音频编码类型AMR */
    public static final int AUDIO_FORMAT_AMR = 0;
    /** 支持的音频编码类型OPUS */
    public static final int AUDIO_FORMAT_OPUS = 1;

    /** 支持的音频编码类型AMR8000 */
    public static final int AUDIO_FORMAT_AMR_NB = 2;
    /** 支持的音频编码类型AAC */
    public static final int AUDIO_FORMAT_AAC = 3;
    /** 支持的音频编码类型AMR16000 */
    public static final int AUDIO_FORMAT_AMR_WB = 4;
    /** 采样频率：8000 */
    public static final int SAMPLE_SIZE_IN_HZ_8000 = 8000;
    /** 采样频率 16000 */
    public static final int SAMPLE_SIZE_IN_HZ_16000 = 16000;
    /**
     * Default for sendSampleSizeInHz, the input rate AudioCodecImpl passes to the AAC encoder.
     */
    public static final int SAMPLE_SIZE_IN_HZ_48000 = 48000;
    /** 默认的帧大小 */
    public static final int FRAMES_PER_BUFFER_DEF = 160;
    public static final int FRAMES_PER_BUFFER_DEF_480 = 480;

    /** 0-实时获取音频 1-录像时获取音视频数据 */
    public static final int SELECT_REAL_TIME_AUDIO = 0;
    public static final int SELECT_RECORD_AUDIO = 1;
    /**
     * C_TRUE and C_FALSE are the int flags that AudioCodecImpl passes to jni.init for AEC, NS and
     * VAD, and compares against per frame.
     */
    public static final int C_TRUE = 1;
    public static final int C_FALSE = 0;
    public static final int C_VERSION = 2;
    public static final int S_VERSION = 3;
    public static final int Y_VERSION = 1;
/** opus dtx. 1-true; 0-false */
    public static final int DTX_ENABLE = 1;
    public static final int DTX_DISABLE = 0;

    /** 采样频率 */
    public int sampleSizeInHz = SAMPLE_SIZE_IN_HZ_8000;
    /** 声道数 */
    public int channels = 1;
    /** opensles 采集到的数据大小 */
    public int callbackBufferSizeMs = 10;
	public int bufferSizeFactor = 2;

	public int bitsPerSample = 16;
    /**
     * AudioCodecImpl copies this once in configure(), so a later change has no effect until
     * setParams is called again.
     */
    public volatile int aecLoopCount = 1;
    public volatile int framesPerBuffer = FRAMES_PER_BUFFER_DEF;

    public volatile int amrPerBuffer = 30;
    public int framesPerLittleBuffer = 160;
    public int level = 7;
    public byte audioCodeFormat = AUDIO_FORMAT_OPUS;

    /**
     * Static, so unlike the other fields it is shared by every instance.
     */
    public static int version = Y_VERSION;

	/**
	 * AudioCodecImpl reads this from params on every echoCancellation slice, so a change applies
	 * from the next slice.
	 */
	public volatile int voice = SELECT_RECORD_AUDIO;

	/** 是否使用jni播放 true jni false java */
	public boolean jniPlayRecordFlag = false;

	/** 采集到的aac pcm 编码数据长度 */
	public volatile int aacPcmEncodeLen = 1024;
	/**
	 * createEncodeHandle passes this as the AAC input rate and then overwrites aacPcmEncodeLen
	 * with the sample count the encoder reports.
	 */
	public volatile int sendSampleSizeInHz = SAMPLE_SIZE_IN_HZ_48000;
	public volatile int aacPerFramesBufferlen = FRAMES_PER_BUFFER_DEF_480;

}
