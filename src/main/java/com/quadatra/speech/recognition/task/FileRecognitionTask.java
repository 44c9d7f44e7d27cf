/*
 * Decodes a local audio file with MediaExtractor and MediaCodec, turns each output buffer into 16
 * kHz mono samples and feeds them through a voice activity check into gender recognition. execute
 * picks the recognition window from the track duration, doRecognition allocates that window, and
 * decode then loops until end of stream or thread interruption. Decoded PCM is downmixed if
 * stereo, resampled through a native handle when the rate is not 16 kHz, cut into frames of
 * audioParam.framesPerBuffer and passed to doGenderRecognition. Each time the window fills, a
 * result is reported.
 */
package com.quadatra.speech.recognition.task;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.utils.AudioDataUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

public class FileRecognitionTask extends RecognitionBaseTask {

	protected String filePath;

	private MediaCodec mDecoder;

	protected long duration = 0;

	/**
	 * Wait limit in microseconds for each dequeue call, so the loop polls instead of blocking.
	 */
	private static final int TIMEOUT_US = 1000;

	private ByteBuffer[] mInputByteBuffers;
	private ByteBuffer[] mOutputByteBuffers;
	private MediaCodec.BufferInfo mBufferInfo;

	private byte[] decodeBytePcm;
	private short[] pcmDataChannel;
	private MediaExtractor mMediaExtractor;
	/**
	 * Stays -1 until a track format supplies the rate; initAudioTrack creates no track while it is
	 * -1.
	 */
	private int mSampleRate = -1;

	private AudioTrack mAudioTrack;

	private int frameSize;

	/**
	 * Capacities are counted in samples; samples left over from one output buffer are kept at the
	 * front for the next.
	 */
	private ShortBuffer musicPcmBuffer = ShortBuffer.allocate(160 * 1024);
	private ShortBuffer musicResampledPcmBuffer = ShortBuffer
			.allocate(160 * 1024);

	/**
	 * Recognition window sized by execute from the duration; only frames that pass the VAD check
	 * are added to it.
	 */
	private ShortBuffer recognitionDataBuffer;
	private int mBufferSizeInBytes;

	private short[] pcmData;

	/**
	 * -1 means no native resampler is open; one is created on the first buffer that is not 16 kHz
	 * and closed in onStop.
	 */
	private long resampleHandle = -1;
	private short[] resampleBuffer;

	private short[] tmpPcm;
	short[] pcmPerData;
	private AudioParam audioParam;
	/**
	 * Stays -1 until the first window is recognized; decode uses that to report an error at end of
	 * stream.
	 */
	private int recognitionResult = -1;
	private int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
	
	public FileRecognitionTask(){
		
	}

	public FileRecognitionTask(String filePath) {
		super();
		this.filePath = filePath;
	}

	private void initDecoder() throws IOException {
		mMediaExtractor = new MediaExtractor();
		mMediaExtractor.setDataSource(filePath);
		if (mMediaExtractor.getTrackCount() > 0) {
			// The first audio track is decoded, a video track may come before it.
			int track = 0;
			while (track < mMediaExtractor.getTrackCount() - 1 && !mMediaExtractor
					.getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("audio")) {
				track++;
			}
			MediaFormat format = mMediaExtractor.getTrackFormat(track);
			String mime = format.getString(MediaFormat.KEY_MIME);

			if (mime.startsWith("audio"))// 只处理音频
			{
				mMediaExtractor.selectTrack(track);
				mDecoder = MediaCodec.createDecoderByType(mime);

				// AAC input gets a rebuilt format whose codec config comes from makeADTSData,
				// using the track's sample rate and channel count in place of the csd-0 stored in
				// the file.
				if (mime.equals("audio/mp4a-latm")) {
					ByteBuffer bb = format.getByteBuffer("csd-0");
					for (int i = 0; i < bb.capacity(); i++) {
						MLog.e("csd : " + bb.array()[i]);
					}
					mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					int channelCount = format
							.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					format = makeADTSData(2, mSampleRate, channelCount);// 2
																		// 是AAC编码的一个参数
				}

				// Read again because for AAC the format was replaced above.
				mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

				if (format.containsKey(MediaFormat.KEY_DURATION)) {
					duration = format.getLong(MediaFormat.KEY_DURATION);// us
					MLog.i("duration : " + duration / 1000F / 1000F + "S " + " doration : " + duration);
				}else{
					MLog.i("can not get duation");
				}
			}
			mDecoder.configure(format, null, null, 0);
		}
		mDecoder.start();

	}

	/**
	 * Builds an AAC MediaFormat with a two-byte AudioSpecificConfig as csd-0: 5 bits of object
	 * type, 4 bits of rate index, 4 bits of channel count. For 44100 Hz (index 4), stereo, type 2:
	 * first byte (2<<3)|(4>>1) = 0x12, second byte ((4<<7)&0x80)|(2<<3) = 0x10. A rate not in the
	 * table yields null.
	 */
	private MediaFormat makeADTSData(int audioObjectType, int sampleRate,
			int channelCount) {
		MediaFormat format = new MediaFormat();
		format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
		format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
		format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
		int samplingFreqIndex = -1;
		int kSamplingFreq[] = { 96000, 88200, 64000, 48000, 44100, 32000,
				24000, 22050, 16000, 12000, 11025, 8000 };
		for (int i = 0; i < kSamplingFreq.length; i++) {
			if (kSamplingFreq[i] == sampleRate) {
				MLog.i("kSamplingFreq " + kSamplingFreq[i] + " i : " + i);
				samplingFreqIndex = i;
			}
		}

		if (samplingFreqIndex == -1) {
			return null;
		}

		ByteBuffer csd = ByteBuffer.allocate(2);
		csd.put((byte) ((audioObjectType << 3) | (samplingFreqIndex >> 1)));
		csd.position(1);
		// The top bit of the second byte holds the low bit of the rate index, so the index is
		// split across both bytes.
		csd.put((byte) (((samplingFreqIndex << 7) & 0x80) | (channelCount << 3)));
		csd.flip();
		format.setByteBuffer("csd-0", csd); // add csd-0

		for (int k = 0; k < csd.capacity(); ++k) {
			MLog.e("csd : " + csd.array()[k]);
		}

		return format;
	}

	/**
	 * Must run after initDecoder and after onStart has created audioParam, since the codec and the
	 * frame sizes come from them.
	 */
	public void decode() {
		mInputByteBuffers = mDecoder.getInputBuffers();
		mOutputByteBuffers = mDecoder.getOutputBuffers();
		mBufferInfo = new MediaCodec.BufferInfo();

		for (;;) {
			// Set by cancel(true) from the service; leaving the loop here still releases the codec
			// below.
			if(Thread.currentThread().isInterrupted()){
				break;
			}
			int inIndex = mDecoder.dequeueInputBuffer(TIMEOUT_US);
			// No free input buffer within 1 ms (the decoder still holds them all, or the end of
			// stream is queued): nothing is fed this round, the output is drained below. Decoding
			// ends at the output's end of stream.
			if (inIndex < 0) {
				MLog.i("inIndex : " + inIndex);
			} else {
				ByteBuffer buffer = mInputByteBuffers[inIndex];
				int sampleSize = mMediaExtractor.readSampleData(buffer, 0);
				// A negative size means the extractor has no more samples, so an empty buffer
				// flagged end of stream is queued instead.
				if (sampleSize < 0) {
					MLog.i("InputBuffer BUFFER_FLAG_END_OF_STREAM");
					mDecoder.queueInputBuffer(inIndex, 0, 0, 0,
							MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				} else {
					long presentationTimeUs = mMediaExtractor.getSampleTime();
					mDecoder.queueInputBuffer(inIndex, 0, sampleSize,
							presentationTimeUs, 0);
					mMediaExtractor.advance();
				}
			}

			int outIndex = mDecoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);

			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				MLog.i("New format " + mDecoder.getOutputFormat());
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				MLog.i("INFO_OUTPUT_BUFFERS_CHANGED");
				mOutputByteBuffers = mDecoder.getOutputBuffers();
				break;
			default:
				ByteBuffer outBuf = mOutputByteBuffers[outIndex];
				// Scratch arrays are reused while the output size stays the same and reallocated
				// when it changes.
				if (decodeBytePcm == null
						|| decodeBytePcm.length != mBufferInfo.size) {
					decodeBytePcm = new byte[mBufferInfo.size];
				}
				outBuf.get(decodeBytePcm);
				outBuf.clear();

				MediaFormat format = mDecoder.getOutputFormat();
				if (pcmData == null
						|| pcmData.length != decodeBytePcm.length / 2) {
					pcmData = new short[decodeBytePcm.length / 2];
				}
				// Two bytes make one sample, so a 4096-byte buffer yields 2048 shorts.
				AudioDataUtils.toShortBigArray(decodeBytePcm, pcmData);

				// Stereo is folded to mono into a half-length array, and pcmData then points at
				// that array for the rest of this buffer.
				if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
					if (pcmDataChannel == null
							|| (pcmDataChannel != null && pcmDataChannel.length != pcmData.length / 2)) {
						pcmDataChannel = new short[pcmData.length / 2];
					}
					AudioDataUtils.twoChannelToOne(pcmData, pcmDataChannel);
					pcmData = pcmDataChannel;
				}

				mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

				// resample to the 16kHz rate expected by the recognizer
				if (mSampleRate != AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
					if (resampleHandle == -1) {
						resampleHandle = recognitonJniManager
								.gender_resample_init(mSampleRate,
										AudioParam.SAMPLE_SIZE_IN_HZ_16000);
					}

					musicPcmBuffer.put(pcmData);
					musicPcmBuffer.flip();

					if (resampleBuffer == null) {
						resampleBuffer = new short[audioParam.framesPerBuffer * 2];
					}

					// Input taken per resampler call: the samples in callbackBufferSizeMs at the
					// source rate, made even. With a 30 ms setting, 22050 Hz gives 661, raised to
					// 662.
					int originBufferingSize = mSampleRate
							* audioParam.callbackBufferSizeMs / 1000;
					if (originBufferingSize % 2 != 0) {
						originBufferingSize += 1;
					}

					if (pcmPerData == null
							|| (pcmPerData != null && pcmPerData.length != originBufferingSize)) {
						pcmPerData = new short[originBufferingSize];
					}
					int resampleSize = 0;

					// Strictly greater, so a remainder equal to one chunk waits for the next
					// buffer; it is carried over by the slice and refill below.
					while (musicPcmBuffer.remaining() > originBufferingSize) {
						musicPcmBuffer.get(pcmPerData);

						resampleSize = recognitonJniManager
								.gender_resample_run(resampleHandle,
										pcmPerData, pcmPerData.length,
										resampleBuffer);
						musicResampledPcmBuffer.put(resampleBuffer, 0,
								resampleSize);
					}

					// Moves the unread samples to the front so the next put appends after them.
					ShortBuffer slice = musicPcmBuffer.slice();
					musicPcmBuffer.clear();
					musicPcmBuffer.put(slice);
				} else {
					musicResampledPcmBuffer.put(pcmData, 0, pcmData.length);
				}

				musicResampledPcmBuffer.flip();

				if(tmpPcm == null){
					tmpPcm = new short[audioParam.framesPerBuffer];
				}
				
				// Same carry-over as above: whole frames are recognized and up to one frame stays
				// behind for the next buffer.
				while (musicResampledPcmBuffer.remaining() > audioParam.framesPerBuffer) {
					musicResampledPcmBuffer.get(tmpPcm);
					doGenderRecognition(tmpPcm);
				}

				ShortBuffer slice = musicResampledPcmBuffer.slice();
				musicResampledPcmBuffer.clear();
				musicResampledPcmBuffer.put(slice);

				mDecoder.releaseOutputBuffer(outIndex, false);
				break;
			}

			// The end-of-stream flag on the output ends the loop; if no window ever filled, error
			// 1005 is reported.
			if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
				MLog.i("OutputBuffer end stream");
				if (recognitionResult == -1) {
					callbackError(1005,
							"end audio file,have not have recogniton result,may be the audio file is too little !",
							recognitionCallback);
				}
				break;
			}
		}
		MLog.i("release music decoder");
		releaseMediaCodec();

	}

	/**
	 * Sets both fields to null, so the second call from execute's finally does nothing.
	 */
	private void releaseMediaCodec() {
		if (mDecoder != null) {
			try {
				MLog.i("releaseMediaCodec");
				mDecoder.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				MLog.e("error,", e);
			}
			mDecoder.release();
			mDecoder = null;
		}

		if (mMediaExtractor != null) {
			mMediaExtractor.release();
			mMediaExtractor = null;
		}
	}

	/**
	 * Here the argument is the tmpPcm field itself, so the VAD output overwrites the frame in
	 * place.
	 */
	private void doGenderRecognition(short[] tmpPcm) {
		if (this.tmpPcm == null) {
			this.tmpPcm = new short[tmpPcm.length];
		}
		int vad = recognitonJniManager.gender_recognition_frame_vad(tmpPcm,
				this.tmpPcm);
		if (vad == 1) {

			int available = recognitionDataBuffer.remaining();
			// When the frame does not fit, only the part that fits is kept and the rest of that
			// frame is dropped.
			if (available < this.tmpPcm.length) {
				recognitionDataBuffer.put(this.tmpPcm, 0, available);
			} else {
				recognitionDataBuffer.put(this.tmpPcm);
			}

			// A full window is recognized in one native call over its whole capacity at 16 kHz,
			// then cleared for the next one; each window yields one callback.
			if (recognitionDataBuffer.remaining() == 0) {
				recognitionDataBuffer.flip();

				recognitionResult = recognitonJniManager
						.gender_recognition_stream(
								recognitonJniManager.getHandle(null),
								recognitionDataBuffer.array(),
								recognitionDataBuffer.capacity(),
								AudioParam.SAMPLE_SIZE_IN_HZ_16000);

				MLog.i("recognitionResult : " + recognitionResult);
				recognitionDataBuffer.clear();
				callBackResult(recognitionResult);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// decode reads framesPerBuffer and callbackBufferSizeMs from this object.
		audioParam = new AudioParam();

	}

	@Override
	protected void onStop() {
		if (resampleHandle != -1) {
			recognitonJniManager.gender_resample_close(resampleHandle);
			resampleHandle = -1;
		}
		super.onStop();
	}

	@Override
	protected void execute() {
		try {
			MLog.i("filepath : " + filePath);
			File audioFile = new File(filePath);
			if (audioFile.exists()) {
				initDecoder();

				// duration is in microseconds; 0 means it could not be read
				if (duration <= 1030 * 1000 && duration != 0) {
					MLog.i("audio file is too little");
					callbackError(1005,
							"can not have recogniton result,audio file len is less than 1s !",
							recognitionCallback);
				} else if (duration == 0) {
					frameSize = 16384;
					doRecognition(frameSize);
				} else {
					// Windows are counted in samples at 16 kHz: 16384 is about 1.02 s and 32768
					// about 2.05 s, so files up to 2.06 s get the shorter window.
					if (duration <= 2060 * 1000) {
						MLog.i("time <= 2060ms");
						frameSize = 16384;
					} else {
						MLog.i("time > 2060ms");
						frameSize = 32768;
					}
					doRecognition(frameSize);
				}
			} else {
				MLog.i(filePath + " is not exists ,can not recognition");
				callbackError(1005,
						filePath + " is not exists ,can not recognition",
						recognitionCallback);
			}
		} catch (IOException e) {
			e.printStackTrace();
			MLog.e("error", e);
			callbackError(1005, e.getMessage(), recognitionCallback);
		} catch (Exception e) {
			e.printStackTrace();
			MLog.e("error", e);
			callbackError(1005, e.getMessage(), recognitionCallback);
		} finally {
			// Runs on success and on failure; decode may already have released the codec, in which
			// case this call does nothing.
			releaseMediaCodec();
			releaseAudioTrack();
		}

	}

	private void doRecognition(int frameSize) {
		if (recognitionDataBuffer == null) {
			recognitionDataBuffer = ShortBuffer.allocate(frameSize);
		}

		initAudioTrack();

		decode();

	}

	public void initAudioTrack() {

		// Built once, and only after a rate is known, at the decoded file's rate with mono 16-bit
		// output.
		if (mAudioTrack == null && mSampleRate != -1) {
			mBufferSizeInBytes = AudioTrack.getMinBufferSize(mSampleRate,
					channelConfigPlay, AudioFormat.ENCODING_PCM_16BIT);

			mBufferSizeInBytes *= 2;

			mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
					mSampleRate, channelConfigPlay,
					AudioFormat.ENCODING_PCM_16BIT, mBufferSizeInBytes,
					AudioTrack.MODE_STREAM);

			mAudioTrack.play();
		}

	}

	private void releaseAudioTrack() {
		if (mAudioTrack != null) {
			// flush discards queued audio before stop; stop errors are logged so that release
			// still runs.
			mAudioTrack.flush();
			try {
				mAudioTrack.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				MLog.e("error", e);
			} catch (Exception e) {
				e.printStackTrace();
				MLog.e("error", e);
			}
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
