/*
 * Records PCM through the shared CodecJni's OpenSL ES recorder on a dedicated
 * urgent-audio-priority thread. The thread starts native recording, reports status 0, then polls
 * about every 5 ms for a buffer of framesPerBuffer samples and passes each full one to the data
 * callback as type 2. Once working is false, it stops native recording and reports status 1. stop
 * clears working and joins the thread.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * 录制PCM数据，使用了CodecJni的OpenSL ES录音
 * <p>
 */
public class AudioRecordJniImpl extends BaseAudioRecord<short[]> {

    private Thread recordThread;

    private short[] recordBuffer;

    public AudioRecordJniImpl() {
    }


    @Override
    public void start() {
		if (working) {
			MLog.i(getClass().getCanonicalName() + " had start");
			return;
		}

        MLog.i("audio record jni start");
        working = true;

        super.start();

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //设置为紧急音频线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                MLog.d("AudioRecorderHandler start run() tid=" + Thread.currentThread().getId());
				CodecJni codecJni = CodecManager.getInstance().getCodecJni();

				if (codecJni != null) {

					// 初始化 OpenslEs
					int retVal = codecJni.process_opensles_recordstart();
					MLog.i("record process_opensles_recordstart");
					if (retVal == 0) {
						if (statusCallback != null) {
							statusCallback.onStatus(0, "录音开始", filePath);
						}

						// Allocated per run; the same array is filled on each poll, so callbacks
						// must copy it before returning.
						recordBuffer = new short[audioParam.framesPerBuffer];

						while (working) {

							// 获取音频数据
							int ret = codecJni.process_opensles_getrecorddata(recordBuffer);
							// Only a result equal to the full buffer length is delivered; other
							// return values are skipped.
							if (ret == recordBuffer.length) {
								if (dataCallback != null) {
									dataCallback.onData(2, recordBuffer, AudioDataUtils.computeLevel(recordBuffer));
								}
							}

							// An interrupt during the pause is only logged; the loop ends only
							// when working turns false.
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

						}

						MLog.i("record process_opensles_recordstop");
						codecJni.process_opensles_recordstop();

						if (statusCallback != null) {
							statusCallback.onStatus(1, "录音结束", filePath);
						}

						MLog.d("录音器释放");
					} else {
						MLog.e("process_opensles_recordstart return value : " + retVal);
						codecJni.process_opensles_recordstop();
						// A failed start can be retried without stop().
						working = false;

						if (errorCallback != null) {
							errorCallback.onError(2, "init audio record error, please check audioRecord permmission");
						}
					}
				} else {
					// Without a CodecJni nothing is started: working is cleared and error 2 is
					// reported, with no status callbacks.
					MLog.e("record  codecJni is null");
					working = false;
					if (errorCallback != null) {
						errorCallback.onError(2, "record  codecJni is null");
					}
				}

            }
        });

        recordThread.setName("Rtv Record");
        recordThread.start();
    }

    @Override
    public void stop() {

		working = false;

		MLog.i("audio record jni stop");
		super.stop();
		resume();
		// 等待
		if (recordThread != null) {
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Clearing the thread reference means a repeated stop skips the join.
			recordThread = null;
		}
		MLog.i("audio record jni stop finish ");
    }



    @Override
    public void addData(short[] data) {


    }

}
