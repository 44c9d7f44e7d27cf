/*
 * Records PCM with the platform AudioRecord on a dedicated urgent-audio-priority thread. start
 * marks the recorder working and launches the thread. The thread builds and starts the
 * AudioRecord, reports status 0, then reads full buffers in a loop and hands each to the data
 * callback as type 2 with its level. When working turns false the loop ends, the recorder is
 * stopped and released, and status 1 is reported. stop clears working and joins the thread, so it
 * returns only after release and the finish status.
 */
package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制PCM数据，使用了AudioRecord类
 */
public class AudioRecordImpl extends BaseAudioRecord<short[]> {

    private long firstFrameFlag;
    int callbacksPerSecond;
    // 一帧的字节数 = 声道数（单/双） * 采样大小8bit / 16bit
    int bytesPerFrame;
    // 一次回调需要的帧数
    int bufferFrames;
    // 录制源
    private AudioRecord audioRecord = null;
    private List<byte[]> pendingFrames = new ArrayList<byte[]>();
    /**
     * One buffer of framesPerBuffer samples, reused for every read; callbacks see the same array
     * each time and must copy the data before the next read overwrites it.
     */
    private short[] readBuffer;
    private Thread recordThread;

    public AudioRecordImpl() {
    }

    /**
     * 开始录制PCM数据
     *
     */
    @Override
    public void start() {
        // A second start while working only logs and returns, so no second record thread is
        // launched.
        if (working) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }

        working = true;

        super.start();

        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //设置为紧急音频线程优先级
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                MLog.d("AudioRecorderHandler start run() tid=" + Thread.currentThread().getId());
                // If creation or startRecording throws, the recorder is released, working is
                // cleared so start can be called again, and error code 2 is reported without any
                // start status.
                try {
                    initRecord();
                } catch (Exception e) {
                    MLog.e("initRecord error ", e);
                    working = false;

                    e.printStackTrace();
                    //释放audioRecord
                    if (audioRecord != null) {
                        audioRecord.release();
                        audioRecord = null;
                    }
                    if (errorCallback != null) {
                        errorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                    }
                    return;
                }

                if (statusCallback != null) {
                    statusCallback.onStatus(0, "录音开始", filePath);
                }

                firstFrameFlag = 1;
                while (working) {
                    int ret = audioRecord.read(readBuffer, 0, readBuffer.length);
                    // read returns the number of shorts read or a negative error code; short or
                    // failed reads are skipped and the loop keeps reading.
                    if (ret == readBuffer.length) {
                        if (dataCallback != null) {
                            dataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                        }
                    }
                }

                releaseRecord();

                if (statusCallback != null) {
                    statusCallback.onStatus(1, "录音结束", filePath);
                }

                MLog.d("录音器释放");

            }
        });

        recordThread.setName("Rtv Record");
        recordThread.start();

    }

    /**
     * 录制设置的准备工作
     */
    private void initRecord() {
        callbacksPerSecond = 1000 / audioParam.callbackBufferSizeMs;
        bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);// 一帧的字节数 = 声道数（单/双） * 采样大小8bit / 16bit
        bufferFrames = audioParam.framesPerBuffer;

        // Get the minimum buffer size required for the successful creation of an AudioRecord object.
        //依设置的系统，的最小的缓冲区大小
        int byteBufferSize = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord, audioParam.audioFormat);
        // Use a larger buffer size than the minimum required when creating the AudioRecord instance.
        byteBufferSize = Math.max(audioParam.bufferSizeFactor * byteBufferSize, 0);

        // Above, the buffer given to AudioRecord is bufferSizeFactor times the platform minimum,
        // clamped at 0 in case getMinBufferSize returned a negative error code. The read buffer
        // holds one callback's worth of framesPerBuffer samples.
        readBuffer = new short[audioParam.framesPerBuffer];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, audioParam.sampleSizeInHz, //音频源，采样率
                audioParam.channelConfigRecord, audioParam.audioFormat, byteBufferSize);//配置，输入的编码格式，缓冲区大小

        audioRecord.startRecording();

    }

    private void releaseRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                MLog.e("releaseRecord error", e);
                e.printStackTrace();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 结束录制
     */
    @Override
    public void stop() {
        // working is cleared before joining so the record loop exits after its current read; the
        // join waits until the recorder has been released and status 1 sent.
        working = false;
        super.stop();
        MLog.d("Audio record  stop");

        resume();
        //等待
        if (recordThread != null) {
            try {
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MLog.d("Audio record  stop finish ");

    }

    @Override
    public void addData(short[] data) {


    }

}
