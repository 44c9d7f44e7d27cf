package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.smart.audio.Apm;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 将播放的数据传给操作层
 */
public class AudioPlayerJniImpl5 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {


	/**
	 * Frames from dataObtain wait here until OpenslEs asks for them through getData(). The
	 * capacity of 100 makes put() block the producer loop when full, so it runs no faster than
	 * playback drains the queue.
	 */
	private ArrayBlockingQueue<short[]> pcmPlayQueue;
	private boolean needInitialWait = true;
	private Thread playThread;
	private final Object syncLock = new Object();

	public AudioPlayerJniImpl5() {
	}

	@Override
	public void start() {

		if (working) {
			MLog.i(getClass().getCanonicalName() + " had start");
			return;
		}

		working = true;
		// Reset on every start so each session buffers up again before the first frame is handed
		// out.
		needInitialWait = true;

		if (pcmPlayQueue == null) {
			pcmPlayQueue = new ArrayBlockingQueue<short[]>(100);
		}

		playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				//设置为紧急音频线程优先级
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

				MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
				Apm openslEs = new Apm();
				openslEs.setAudioDataObtain(AudioPlayerJniImpl5.this);

				// 初始化 OpenslEs
				int retVal = openslEs.process_opensles_playstart();
				MLog.i("audio play process_opensles_playstart");
				if (retVal == 0) {
					//音频播放已经开始了
					if (statusCallback != null) {
						statusCallback.onStatus(0, "audio player start", "");
					}

					try {
						short[] shorts = new short[audioParam.framesPerBuffer];
						while (working) {

							//获取数据
							short[] data = null;
							if (dataObtain != null) {
								//获取数据
								data = dataObtain.getData();
							}

							if (data != null && data.length > 0 && pcmPlayQueue != null) {

								// Queue a private copy so later writes into the source array do
								// not change frames already queued.
								short[] tempData = new short[data.length];
								System.arraycopy(data, 0, tempData, 0, data.length);
								pcmPlayQueue.put(tempData);
								//保持一定数据大小再播放
								int PREBUFFER_FRAME_NUM = 50;//一个预设值
								// Once more than 50 frames are queued, wake the getData() caller
								// held by the first-read wait. Each further put past 50 notifies
								// again, which does nothing when no one waits.
								if (pcmPlayQueue.size() > PREBUFFER_FRAME_NUM) {//假如队列里超过50个就不等待了，让它播放
									//notify
									synchronized (syncLock) {
										syncLock.notify();
									}
								}
							}

							Thread.sleep(5);
						}
					} catch (Exception e) {
						MLog.e("play audio error", e);
						working = false;
					}

					MLog.i("record process_opensles_playstop");
					openslEs.process_opensles_playstop();

					MLog.d("audio player impl release finish");
					if (statusCallback != null) {
						statusCallback.onStatus(1, "audio player finish", "");
					}
				} else {
					MLog.e("process_opensles_playstart return value : " + retVal);
					openslEs.process_opensles_playstop();
					working = false;
					if (errorCallback != null) {
						errorCallback.onError(2, "init audio play error");
					}


				}

				// Detach so OpenslEs holds no reference back to this player after the session.
				openslEs.setAudioDataObtain(null);
			}

		});

		playThread.setName("audio player impl Thread");
		playThread.start();

	}

	@Override
	public void stop() {

		MLog.d("Audio play Handler stop");

		working = false;

		// Wakes a getData() caller held by the first-read wait.
		MLog.i("syncLock.notifyAll() start");
		synchronized (syncLock) {
			syncLock.notifyAll();
		}
		MLog.i("syncLock.notifyAll() finish");
		//等待
		if (playThread != null) {
			// Lets the play thread out of a put() on a full queue, which nothing drains any more.
			playThread.interrupt();
			try {
				playThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (pcmPlayQueue != null) {
			pcmPlayQueue.clear();
			pcmPlayQueue = null;
		}

	}


	@Override
	public void addData(short[] data) {
		// 这个方法用不到
	}

	@Override
	public short[] getData() {
		short[] tempData = null;
		if (working && pcmPlayQueue != null) {

			try {
				// Only the first read waits, until the producer has queued more than 50 frames or
				// stop() is called. After needInitialWait is cleared, reads never wait on syncLock.
				if (pcmPlayQueue.size() < 50 && needInitialWait) {//当播放的队列小于50，需要累计一定的数据才播放的情况
					synchronized (syncLock) {
						if (working) {
							syncLock.wait();
						}
					}
					needInitialWait = false;//已经等待了，只需要等待一次就可以了
				}
				MLog.i("pcmPlayQueue.size : " + pcmPlayQueue.size());
				// Waits until a frame arrives. null is returned when not working, when the queue
				// is gone, or on interrupt.
				while (working) {
					tempData = pcmPlayQueue.poll(5, TimeUnit.MILLISECONDS);
					if (tempData != null) {
						break;
					}
				}
				return tempData;

			} catch (InterruptedException e) {
				e.printStackTrace();
				MLog.e("pcmPlayQueue.take() error", e);
			}
		}

		return null;
	}

}
