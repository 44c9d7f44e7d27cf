/*
 * Records audio and saves it through storage. It installs itself as the parent's data and status
 * callback, opens storage on the start status and closes it on the finish status. It encodes each
 * PCM buffer with dataTransform and writes the result to storage. Callbacks passed to the setters
 * are kept separately and still receive every status, every raw buffer as type 2, and each encoded
 * frame as type 4.
 */
package com.norletix.audio.base;

import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 录制文件
 */
public class AudioRecordFileImpl extends AudioRecordImpl implements AudioDataCallback, AudioStatusCallback {

	protected AudioDataCallback callerDataCallback;
	protected AudioStatusCallback callerStatusCallback;
	private byte[] transformBuffer = new byte[1024];
	private ByteBuffer frameBuffer;

	/**
	 * Calls the parent's setters through super because this class overrides them to store the
	 * caller's callbacks; the parent then delivers to this object, which forwards onward.
	 */
	@Override
	public void start() {

		// 使用自己的数据回调方法
		super.setAudioDataCallback(this);
		// 使用自己的状态回调
		super.setAudioStatusCallback(this);
		if (storage != null) {
			storage.setAudioErrorCallback(errorCallback);
		}
		super.start();
	}

	@Override
	public void stop() {
		super.stop();
	}

	@Override
	public void onStatus(int status, String statusInfo, String filePath) {

		switch (status) {
			case 0:

				// 初始化storage
				if (storage != null) {
					storage.enable(true);
					storage.setFilePath(getFilePath());
					storage.open();

					// amr文件需要写入文件头
					String path = getFilePath();
					// The header is chosen by sample rate: 8000 Hz gets AMR_HEAD, 16000 Hz gets
					// AMR_HEAD_WB, and any other rate writes no header.
					if (path != null && path.endsWith(".amr")) {
						if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
							storage.write(AudioConstants.AMR_HEAD);
						} else if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
							storage.write(AudioConstants.AMR_HEAD_WB);
						}
					}

				}
				break;
			case 1:
				if (storage != null) {
					storage.close();
				}
				break;
		}

		if (callerStatusCallback != null) {
			// 执行外部的自定义的操作
			callerStatusCallback.onStatus(status, statusInfo, filePath);
		}

	}

	/**
	 * 原始数据和压缩后的数据都交给监听器，压缩后的数据写入storage
	 */
	@Override
	public void onData(int type, Object data, int level) {

		if (callerDataCallback != null) {
			callerDataCallback.onData(type, data, level);
		}

		if (frameBuffer == null) {
			frameBuffer = ByteBuffer.allocate(1024);
		}
		((Buffer) frameBuffer).clear();

		// Only type 2 (PCM shorts) is encoded; other types are only forwarded to the caller above.
		if (2 == type) {
			short[] shortData = (short[]) data;

			if (dataTransform != null) {
				// transform returns the byte count it wrote into transformBuffer; zero or less
				// means no frame is ready, so nothing is written or sent.
				int length = dataTransform.transform(shortData, transformBuffer);
				if (length > 0) {
					// 将数据给storage
					frameBuffer.put(transformBuffer, 0, length);
					((Buffer) frameBuffer).flip();
					if (storage != null) {
						storage.write(frameBuffer);
					}
					// 将压缩后的数据发送出去
					// rewind, not flip: the limit stays at the frame's end whether or not storage read it
					((Buffer) frameBuffer).rewind();
					byte[] transformData = new byte[frameBuffer.remaining()];
					frameBuffer.get(transformData);
					if (callerDataCallback != null) {
						callerDataCallback.onData(4, transformData, level);
					}

				}
			}

		}

	}

	@Override
	public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
		this.callerStatusCallback = audioStatusCallback;
	}

	@Override
	public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
		this.callerDataCallback = audioDataCallback;

	}

}
