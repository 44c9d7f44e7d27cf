/*
 * Codec contract parameterized by PCM type T and encoded type V, which AudioCodecImpl binds to
 * short[] and byte[]. Handles are longs returned by the create methods and passed back with the
 * same format index, with -1 marking failure.
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.codec.config.CodecParam;

public interface ICodec<T , V> {

	public void setParams(CodecParam params);

	public CodecParam getParams();

	public void setAgc(int mode , int level);

	public void init();

	public void release();

	public long createEncodeHandle(int index , int bitrate);

	public long createEncodeHandle(int index, int modeSet, int bitrate);

	public long createDecodeHandle(int index);

	public void destroyEncodeHandle(long h, int index);

	public void destroyDecodeHandle(long h, int index);

	/**
	 * index is a CodecParam AUDIO_FORMAT_ value and must match the one the handle was created
	 * with.
	 */
	public int encoder(long h, int index, T input, V out);

	public int encoder(long h, int index, T input, V out, int voiceParam);

	public int decode(long h, int index, V input, T output);

	public T echoCancellation(T pcm);
	
	public int echoCancellationIn(T pcm);
	
	public int echoCancellationOut(T pcm);

	public void setRenderData(T pcm);

	public long resampleInit(int in , int out);

	public void resampleRelease(long h);

	/**
	 * Fixed to short[] regardless of T.
	 */
	public int resample(long h , short [] in , short [] out);

	public int vadActiveVoiceRun(short [] data , int size);
	
	public void bwRun(short[] pcm, short[] data);
}
