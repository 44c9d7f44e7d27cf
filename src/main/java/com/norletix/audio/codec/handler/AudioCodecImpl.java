/*
 * Wraps a CodecJni native binding behind ICodec, dispatching on the CodecParam format index to
 * AMR, Opus, AAC or AMR-WB native encode and decode calls. It also runs capture and render frames
 * through the native echo-cancellation path. setParams must come first, because configure derives
 * sampleRateInHz and aecLoopCount from it; then init() opens the native session. Until init
 * succeeds, most methods return -1 or null or do nothing. Native handles are plain longs kept by
 * the caller, who passes the same format index back to run and destroy them. release closes the
 * session and drops the jni reference, after which init() cannot succeed.
 */
package com.norletix.audio.codec.handler;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCodecImpl implements ICodec<short[], byte[]> {
	private CodecParam params;

	private int channels;
	private int bitsPerSample;
	private int sampleRateInHz;
	private int frameDurationMs;
	private int framesPerSecond;
	private int callbackBufferSizeMs;
	private int aecLoopCount;
	private int frameSamples;
	private int frameBytes;
	private int samplesPerFrame;
	/**
	 * Filled by AACEncoder_open; element 0 is the PCM sample count per AAC frame that encoder()
	 * later passes to AACEncoder_run. It is one array per instance, so the most recently opened
	 * AAC encoder sets it.
	 */
	private int[] aacSampleSizes;

    /**
     * These flags and levels go unchanged to jni.init. agcMode and vadEnabled also gate the
     * per-slice AGC and VAD calls in echoCancellation, and aecEnabled or nsEnabled gate render
     * processing in setRenderData.
     */
    private int aecEnabled = CodecParam.C_TRUE;
	private int nsEnabled = CodecParam.C_FALSE;
	private int vadEnabled = CodecParam.C_FALSE;
	private int agcMode = 1;
	private int nsLevel = 3;
	private int vadLevel = 3;
    private int delayMs = 150;

	/** AEC缓冲区 */
	private short[] echoBuffer;
	/** AEC缓冲区 */
	private short[] renderBuffer;
	/** 初始化 */
	private boolean initialized = false;

	/** 编码组 */
	private List<Long> encodeHandles = Collections
			.synchronizedList(new ArrayList<Long>());

	/** 解码组 */
	private List<Long> decodeHandles = Collections
			.synchronizedList(new ArrayList<Long>());

	private CodecJni jni;

	/**
	 * Only stores the binding; no native call happens until init().
	 */
	public AudioCodecImpl(CodecJni jni) {
		this.jni = jni;
	}

	@Override
	public void setParams(CodecParam params) {
		this.params = params;
		// configure dereferences params, and init() needs the sampleRateInHz computed here, so
		// setParams must precede init.
		configure();
	}

	@Override
	public CodecParam getParams() {
		return params;
	}

	/**
	 * 配置并设置对应的参数
	 */
	private void configure() {
		channels = 1;
		bitsPerSample = 16;
		// Only the sample rate comes from params; channels, bit depth and the 10 ms frame are
		// fixed here regardless of params.channels or params.bitsPerSample.
		sampleRateInHz = params.sampleSizeInHz;
		frameDurationMs = 10;
		framesPerSecond = 1000 / frameDurationMs;
		callbackBufferSizeMs = 10;
		
		aecLoopCount = params.aecLoopCount;
		MLog.i("aecLoopCount : " + aecLoopCount);
		
		// Example at 16000 Hz: framesPerSecond = 100, frameSamples = 160 and samplesPerFrame =
		// 160, while frameBytes = 2 is bytes per sample across the single channel.
		frameSamples = channels * sampleRateInHz / framesPerSecond;
		frameBytes = channels * (bitsPerSample / 8);
		samplesPerFrame = sampleRateInHz / framesPerSecond;
	}

	@Override
	public void setAgc(int agcMode , int analogLevel) {
		if (initialized) {
		}
	}

	@Override
	public void init() {
		if (!initialized) {
			// The flag is set before the native call. A failed jni.init is logged and clears it
			// again, so the codec calls do nothing and a later init() retries.
			initialized = true;
			try {
				jni.init(sampleRateInHz, aecEnabled, nsEnabled, vadEnabled,
						agcMode, nsLevel, vadLevel, this.delayMs , params.jniPlayRecordFlag);
			} catch (Exception e) {
				e.printStackTrace();
				initialized = false;
			}
		}
	}

	@Override
	public void release() {
		// The lock plus the flag check make a second release a no-op, so jni.close runs once per
		// successful init.
		synchronized (this) {
			if (initialized) {
				MLog.i("opus codec release");
				initialized = false;
				if (jni != null) {
					jni.close();
				}
				MLog.i("opus codec release finish");

				// After this, vadActiveVoiceRun and bwRun see a null jni and return -1 or skip,
				// since they check jni rather than initialized.
				jni = null;
			}
		}
	}

	@Override
	public long createEncodeHandle(int index , int bitrate) {
		if (initialized) {
			long handle = -1;
			// Any index without a case, including AUDIO_FORMAT_AMR_NB, leaves the handle at -1.
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				handle = jni.AMREncodeCreate(1);
				MLog.i("create amr encode handle : " + handle);
				break;

			case CodecParam.AUDIO_FORMAT_OPUS:
				handle = jni.OpusEncodeCreat(sampleRateInHz, channels);
				jni.OpusEncodeInit(handle , 24000 , bitrate);
				MLog.i("create opus encode handle : " + handle);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				aacSampleSizes = new int[2];
				MLog.d("sampleSize AACEncoder_open");
				handle = jni.AACEncoder_open(params.sendSampleSizeInHz, 20000, 1,
						aacSampleSizes);
				// Copied into params so other holders of the same CodecParam see the encoder's
				// frame size.
				params.aacPcmEncodeLen = aacSampleSizes[0];
				MLog.d("encHandle : "+ handle +" sampleSize[0] = "+ aacSampleSizes[0] +"  sampleSize[1] = "+ aacSampleSizes[1]);
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				handle = jni.AmrwbEncoder_open();
				MLog.i("create amr wb encode handle : " + handle);
				break;
			default:
				break;
			}

			return handle;
		}
		return -1;
	}

	@Override
	public long createEncodeHandle(int index, int modeSet, int bitrate) {
		if (initialized) {
			long handle = -1;

			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				// Same as the two-argument overload, except that the AMR mode set comes from the
				// caller instead of 1.
				handle = jni.AMREncodeCreate(modeSet);
				MLog.i("create amr encode handle : " + handle);
				break;
			case CodecParam.AUDIO_FORMAT_OPUS:
				handle = jni.OpusEncodeCreat(sampleRateInHz, channels);
				jni.OpusEncodeInit(handle , 24000 , bitrate);
				MLog.i("create opus encode handle : " + handle);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				aacSampleSizes = new int[2];
				MLog.d("sampleSize AACEncoder_open");
				handle = jni.AACEncoder_open(params.sendSampleSizeInHz, 20000, 1,
						aacSampleSizes);
				params.aacPcmEncodeLen = aacSampleSizes[0];
				MLog.d("encHandle : "+ handle +" sampleSize[0] = "+ aacSampleSizes[0] +"  sampleSize[1] = "+ aacSampleSizes[1]);
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				handle = jni.AmrwbEncoder_open();
				MLog.i("create amr wb encode handle : " + handle);
				break;
			default:
				break;
			}

			return handle;
		}
		return -1;
	}

	@Override
	public long createDecodeHandle(int index) {
		if (initialized) {
			long h = -1;
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				h = jni.AMRDecodeCreate();
				MLog.i("create amr decode : " + h);
				break;
			case CodecParam.AUDIO_FORMAT_OPUS:
				// The Opus decoder uses the configured capture rate, so decoded PCM matches frames
				// produced at sampleRateInHz.
				h = jni.OpusDecodeCreat(this.sampleRateInHz);
				MLog.i("create opus decode : " + h);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				h = jni.AACDecoder_open();
				MLog.i("create aac decode : " + h);
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				h = jni.AmrwbDecoder_open();
				MLog.i("create amr wb decode : " + h);
				break;
			default:
				break;
			}

			return h;
		}
		return -1;
	}

	@Override
	public void destroyEncodeHandle(long h, int index) {
		// The index must be the one used at creation, since it alone selects which native close
		// the handle goes to.
		if (initialized) {
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				jni.AMREncodeClose(h);
				break;
			case CodecParam.AUDIO_FORMAT_OPUS:
				jni.OpusEncodeClose(h);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				jni.AACEncoder_close(h);
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				jni.AmrwbEncoder_close(h);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void destroyDecodeHandle(long h, int index) {
		if (initialized) {
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				jni.AMRDecodeClose(h);
				break;
			case CodecParam.AUDIO_FORMAT_OPUS:
				jni.OpusDecodeClose(h);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				jni.AACDecoder_close(h);
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				jni.AmrwbDecoder_close(h);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public int encoder(long h, int index, short[] input, byte[] output) {
		if (initialized) {
			// This overload covers only AMR, with level 7 and voiceParam 0, and Opus; AAC and
			// AMR-WB indexes fall through to -1.
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				return jni.AMREncodeRun(h, input, output, 7 , 0);
			case CodecParam.AUDIO_FORMAT_OPUS:
				return jni.OpusEncodeRun(h, input, output);
			}
		}
		return -1;
	}

	@Override
	public int encoder(long h, int index, short[] input, byte[] output, int voiceParam) {
		if (initialized) {
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				return jni.AMREncodeRun(h, input, output, 7 , voiceParam);
			case CodecParam.AUDIO_FORMAT_OPUS:
				return jni.OpusEncodeRun(h, input, output);
			case CodecParam.AUDIO_FORMAT_AAC:
				// Uses the sample count saved when an AAC encoder was opened on this instance;
				// output.length tells the encoder the buffer capacity.
				return jni.AACEncoder_run(h, input, aacSampleSizes[0], output, output.length);
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				return jni.AmrwbEncoder_pcm2amr(h, input, output, Pcm2AmrRateLevel.amrWbMode[4], voiceParam);
			}
		}
		return -1;
	}

	@Override
	public int decode(long h, int index, byte[] input, short[] output) {
		if (initialized) {
			if (input == null || output == null) {
				return -1;
			}
			int size = -1;
			// Only Opus returns its length directly; the AMR, AAC and AMR-WB run results are
			// discarded and the sample count is read from the out array the native call fills.
			switch (index) {
			case CodecParam.AUDIO_FORMAT_AMR:
				int sample[] = new int[2];
				jni.AMRDecodeRun(h, input, output, sample);
				size = sample[1];
				break;
			case CodecParam.AUDIO_FORMAT_OPUS:
				size = jni.OpusDecodeRun(h, input, output);
				break;
			case CodecParam.AUDIO_FORMAT_AAC:
				int [] inParams = new int[3];
				jni.AACDecoder_run(h,  input,  input.length, 0, output, inParams);
				size = inParams[0];
				break;
			case CodecParam.AUDIO_FORMAT_AMR_WB:
				int wbSample[] = new int[2];
				jni.AmrwbDecoder_amr2pcm(h,  input, output, wbSample);
				size = wbSample[1];
				break;
			default:
				break;
			}
			return size;
		}
		return -1;
	}

	@Override
	public short[] echoCancellation(short[] input) {
		short[] output = null;
		if (initialized) {
			// Allocated once at a fixed 160 samples, and reused by every later call.
			if (echoBuffer == null) {
				echoBuffer = new short[160];
			}

			int analogLevel = 200;
			// The input is split into aecLoopCount slices, each taking 160 samples from its
			// offset. For example, 320 samples with aecLoopCount 2 gives offsets 0 and 160. A
			// slice shorter than 160 makes arraycopy throw IndexOutOfBoundsException.
			for (int i = 0; i < aecLoopCount; ++i) {
				int offset = input.length * i / aecLoopCount;
				System.arraycopy(input, offset, echoBuffer, 0, echoBuffer.length);
				// AGC starts each call at level 200, and after each slice it takes the level the
				// native side reports, so the next slice continues from it.
				if (agcMode == CodecParam.C_TRUE) {
					jni.AGCSetAnalogLevel(analogLevel);
				}

				jni.ProcessCaptureData(echoBuffer, echoBuffer.length, CodecParam.C_TRUE , this.params.voice);
				// The processed slice is written back into the caller's array, so the returned
				// array is the input itself, modified.
				System.arraycopy(echoBuffer, 0, input, offset, echoBuffer.length);

				if (agcMode == AudioParam.C_TRUE) {
					analogLevel = jni.AGCAnalogLevel();
				}
				if (vadEnabled == AudioParam.C_TRUE) {
					// The VAD result is discarded here; callers needing a decision use
					// vadActiveVoiceRun.
					jni.VADActiveVoice();
				}
			}
			output = input;
		}else{
			output = null;
		}
		return output;
	}
	
	@Override
	public int echoCancellationIn(short[] pcm) {
		return -1;
	}
	
	@Override
	public int echoCancellationOut(short[] pcm){
		return -1;
	}

	@Override
	public void setRenderData(short[] input) {
		if (initialized && input != null) {
			 if (renderBuffer == null) {
			 renderBuffer = new short[160];
			 }

			// The render side is sliced exactly like the capture side, so aecLoopCount and the
			// 160-sample slices must match between setRenderData and echoCancellation input.
			for (int i = 0; i < aecLoopCount; i++) {
				int offset = input.length * i / aecLoopCount;
				System.arraycopy(input, offset, renderBuffer, 0, renderBuffer.length);
				if (aecEnabled == AudioParam.C_TRUE || nsEnabled == AudioParam.C_TRUE) {
					jni.ProcessRenderData(renderBuffer, renderBuffer.length);
				}
			}
		}
	}

	@Override
	public long resampleInit(int in, int out) {
		if (initialized) {
			MLog.i("resampleInit");
			return jni.ResampleCreate(in, out);
		}
		return -1;
	}

	@Override
	public void resampleRelease(long h) {
		// A -1 handle, which resampleInit returns when not initialized, is ignored without a
		// native call.
		if (initialized && h != -1) {
			MLog.i("resampleRelease");
			jni.ResampleClose(h);
		}
	}

	@Override
	public int resample(long h, short[] in, short[] out) {
		// Passes in.length as the sample count; unlike the other resample methods it does not
		// check initialized.
		return jni.ResampleRun(h, in, in.length , out);
	}

	@Override
	public int vadActiveVoiceRun(short[] data, int size) {
		if(jni!=null){
			return jni.VADActiveVoiceRun(data,size);
		}else{
			return -1;
		}
	}

	@Override
	public void bwRun(short[] input , short[]output) {
		if(jni!=null){
			jni.bw_run(input, output, input.length);
		}
	}
}
