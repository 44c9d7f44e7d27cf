/*
 * Native binding that AudioCodecImpl drives. init opens a global processing session, which close
 * ends, with per-frame capture and render processing, AGC and VAD. Each codec has create, run and
 * close calls that exchange opaque long handles. Several run calls report lengths through a
 * caller-supplied int array instead of the return value. It also declares OpenSL ES record and
 * playback control and data hooks.
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public interface CodecJni {

	/**
	 * 初始化AEC
	 * 
	 * @param sampleSizeInHz
	 *            采样频率
	 * @param aecEnable
	 *            0 不使用 ; 1 使用
	 * @param nsEnable
	 *            0 不使用 ; 1 使用噪音抑制
	 * @param vadEnable
	 *            0 不使用 ; 1 使用
	 * @param agcMode
	 *            0 不使用 ; 1 使用
	 * @param nsLevel
	 * @param vadLevel
	 * @param delayMs
	 */
	public void init(int sampleSizeInHz, int aecEnable, int nsEnable,
			int vadEnable, int agcMode, int nsLevel, int vadLevel, int delayMs, boolean playRecord);

    /**
     * AudioCodecImpl passes 160 samples, C_TRUE as loopCount and params.voice, then copies recBuf
     * back as the processed capture data.
     */
    public int ProcessCaptureData(short[] recBuf, int samples, int loopCount, int voice);

	public int VADActiveVoice();

	public int VADActiveVoiceRun(short[] data, int size);

	public int AGCSetAnalogLevel(int level);

	public int AGCAnalogLevel();

	public int ProcessRenderData(short[] playBuf);
    /**
     * AudioCodecImpl uses only this overload, passing its 160-sample render buffer length.
     */
    public int ProcessRenderData(short[] playBuf, int lenth);

	public long AMREncodeCreate(int modeSet);

	public int AMREncodeRun(long h, short[] input, byte[] output, int level , int voiceParam);

	public void AMREncodeClose(long h);

	public long AMRDecodeCreate();

	/**
	 * AudioCodecImpl reads the decoded sample count from sample[1].
	 */
	public void AMRDecodeRun(long h, byte[] input, short[] output, int[] sample);

	public void AMRDecodeClose(long h);

	public long OpusEncodeCreat(int sampleRate, int channels);

    public int OpusEncodeRun(long h, short[] input, byte[] output);

	public void OpusEncodeClose(long h);
	
	/**
	 * AudioCodecImpl calls this right after OpusEncodeCreat, with 24000 and the caller's bitrate.
	 */
	public void OpusEncodeInit(long h, int sampleRate, int bitrate);

	public long OpusDecodeCreat(int sampleRate);

	public int OpusDecodeRun(long h, byte[] input, short[] output);

	public void OpusDecodeClose(long h);

	/**
	 * Ends the session opened by init; AudioCodecImpl calls it once from release and then drops
	 * this binding.
	 */
	public void close();

	public long ResampleCreate(int in, int out);

	/**
	 * AudioCodecImpl passes in.length as size.
	 */
	public int ResampleRun(long h, short[] in, int size, short[] out);

	public void ResampleClose(long h);
	
	public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain);
	
	public void setAudioDataCallback(AudioDataCallback audioDataCallback);
	
	public void process_opensles_enable();
	
	public void process_opensles_putplaydata(short[] data, int size);
	
	public int process_opensles_getrecorddata(short[] data);
	
	public void process_opensles_setvolume(int volume);
	
	public int process_opensles_recordstart();
	
	public int process_opensles_playstart();
	
	public int process_opensles_recordstop();
	
	public int process_opensles_playstop();
	
	public int process_opensles_isplayrunning();
	
	public int process_opensles_isrecordrunning();
	
	public void process_opensles_echo_disable(int disable);

	public void process_opensles_setmute(boolean mute);

	/**
	 * outSampleSize needs at least two elements; AudioCodecImpl reads element 0 as the PCM samples
	 * per frame.
	 */
	public long AACEncoder_open(int inSampleRate, int inBitRate,
			int inChannels, int outSampleSize[]);

	public int AACEncoder_run(long handle, short inInputs[],
			int nInputSample, byte inOutputs[], int nOutputBuffer);

	public void AACEncoder_close(long handle);

	/**
	 * AudioCodecImpl passes a three-element outParams, with nFrameSize 0, and reads element 0 as
	 * the decoded size.
	 */
	public int AACDecoder_run(long handle, byte inInputs[], int nInputSize,
			int nFrameSize, short[] outPCM, int outParams[]);
	
	public void AACDecoder_close(long handle);
	
	public long AACDecoder_open();
	
	public int AmrwbEncoder_pcm2amr(long handle, short[] pcm, byte[] aucAmr,
            int eMode, int voiceParam);
	
	public long AmrwbEncoder_open();
	
	public void AmrwbEncoder_close(long handle);
	
	/**
	 * AudioCodecImpl passes a two-element len and reads len[1] as the decoded sample count.
	 */
	public int AmrwbDecoder_amr2pcm(long handle, byte []in, short [] out, int len[]);
	
	public void AmrwbDecoder_close(long handle);
	
	public long AmrwbDecoder_open();

	public void bw_run(short[] pcm, short[] data , int size);
}
