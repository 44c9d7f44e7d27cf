/*
 * Records PCM through the shared CodecJni's OpenSL ES recorder without a thread of its own. start
 * registers this object as the native data callback and starts recording, and onData receives
 * buffers pushed by CodecJni. working becomes true only after a successful start. stop acts only
 * while working: it stops native recording, unregisters the callback and reports status 1.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * 录制PCM数据，通过CodecJni的数据回调获取OpenSL ES录音数据
 * <p>
 */
public class AudioRecordJniImpl2 extends BaseAudioRecord<short[]> implements AudioDataCallback {

	private CodecJni codecJni;

	private short[] copyBuffer;

	public AudioRecordJniImpl2() {

	}


	@Override
	public void start() {
		if (working) {
			MLog.i(getClass().getCanonicalName() + " had start");
			return;
		}

		codecJni = CodecManager.getInstance().getCodecJni();

		if (codecJni != null) {

			codecJni.setAudioDataCallback(this);

			// 初始化 OpenslEs
			int retVal = codecJni.process_opensles_recordstart();
			MLog.i("record process_opensles_recordstart retVal : " + retVal);
			if (retVal == 0) {
				working = true;
				if (statusCallback != null) {
					statusCallback.onStatus(0, "录音开始", filePath);
				}

			} else {
				MLog.e("process_opensles_recordstart return value : " + retVal);
				codecJni.process_opensles_recordstop();

				if (errorCallback != null) {
					errorCallback.onError(2, "init audio record error, please check audioRecord permmission");
				}
			}
		} else {
			MLog.e("record  codecJni is null");
			if (errorCallback != null) {
				errorCallback.onError(2, "record  codecJni is null");
			}
		}


	}

	@Override
	public void stop() {

		MLog.d("Audio record jni stop");
		// After a failed start working stays false, so this does nothing.
		if (working && codecJni != null) {
			codecJni.process_opensles_recordstop();
			MLog.d("Audio record jni stop finish 1");

			codecJni.setAudioDataCallback(null);
			codecJni = null;

			working = false;
			if (statusCallback != null) {
				statusCallback.onStatus(1, "录音结束", filePath);
			}

			MLog.d("Audio record jni  stop finish 2");

		}

	}

	@Override
	public void addData(short[] shortData) {
	}

	@Override
	public void onData(int type, Object data, int level) {

		short[] tempData = (short[]) data;

		if (copyBuffer == null) {
			copyBuffer = new short[audioParam.framesPerBuffer];
		}

		// Only type 2 buffers of exactly framesPerBuffer samples are forwarded; they are copied
		// into one reused array, so the caller's callback sees the same array every time.
		if (2 == type && dataCallback != null && data != null && tempData.length == copyBuffer.length) {
			System.arraycopy(tempData, 0, copyBuffer, 0, copyBuffer.length);
			dataCallback.onData(2, copyBuffer, AudioDataUtils.computeLevel(copyBuffer));
		}

	}

}
