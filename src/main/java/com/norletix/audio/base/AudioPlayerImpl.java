/*
 * Plays PCM samples pulled from dataObtain through an AudioTrack on a dedicated urgent-audio
 * thread. start() launches the thread, which creates and starts the track and sends status 0.
 * While the shared working flag is set, the thread pulls an array, cuts it into
 * framesPerBuffer-sized chunks, reports each chunk with a level to dataCallback and writes it to
 * the track. stop() clears working, releases a pause and joins the thread, which releases the
 * track and sends status 1 before it ends.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;
import android.os.Process;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * @biref 原始的 AudioTrack 播放
 */

public class AudioPlayerImpl extends BaseAudioPlayer<short[]> {

    private AudioTrack audioTrack;
    private int bufferSize;


    @Override
    public void addData(short[] data) {

    }


    /**
     * Creates the track only once, and its buffer is fixed at 1600 bytes; the queried minimum is
     * only logged.
     */
    public void initAudioTrack() {
        if (audioTrack == null) {
            //获得构建对象的最小缓冲区大小
            int minBufSize = AudioTrack.getMinBufferSize(audioParam.sampleSizeInHz,
                    audioParam.channelConfigPlay,
                    audioParam.audioFormat);
            MLog.i("sampleSizeInHz : " + audioParam.sampleSizeInHz + ", minBufferSize : " + minBufSize);
            bufferSize = 1600;

            audioTrack = new AudioTrack(audioParam.streamType,
                    audioParam.sampleSizeInHz,
                    audioParam.channelConfigPlay,
                    audioParam.audioFormat,
                    bufferSize,
                    audioParam.mode);
        }
    }

    private Thread playThread;


    @Override
    public void start() {
        // A second start() while running returns without making a new thread.
        if (working) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
            return;
        }
        working = true;
        super.start();
        playThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                initAudioTrack();
                audioTrack.play();
                if (statusCallback != null) {
                    statusCallback.onStatus(0, "audio player start", "");
                }
                short[] data = null;
                short[] buffer = new short[audioParam.framesPerBuffer];
                while (working) {
                    data = null;
                    try {
                        if (dataObtain != null) {
                            data = dataObtain.getData();
                        }
                        //根据指定的音频流数据模式，向音频输出设备写入数据进行播放
                        if (data != null && data.length > 0) {
                            // Integer division keeps whole chunks only. With 1000 samples and
                            // framesPerBuffer 320, frameLen is 3, so 960 samples are written and
                            // the last 40 are not. An array shorter than one chunk writes nothing.
                            int frameLen = data.length / buffer.length;
                            for (int i = 0; i < frameLen; i++) {
                                System.arraycopy(data, buffer.length * i, buffer, 0, buffer.length);
                                if (dataCallback != null) {
                                    // The level is computed from the whole pulled array, so every
                                    // chunk of one pull reports the same value.
                                    dataCallback.onData(2, buffer, AudioDataUtils.computeLevel(data));
                                }

                                audioTrack.write(buffer, 0, buffer.length);
                            }
                        }

                        if (paused) waitWhilePaused();

                        Thread.sleep(5);
                    } catch (Exception e) {
                        // Errors are logged and the loop continues with the next pull instead of
                        // ending.
                        e.printStackTrace();
                        MLog.e("player error：", e);
                    }
                }

                MLog.d("audio player impl release finish");
                releaseAudioTrack();

                if (statusCallback != null) {
                    statusCallback.onStatus(1, "audio player finish", "");
                }
            }
        });
        playThread.setName("Rtv player");
        playThread.start();
    }


    private void releaseAudioTrack() {
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        MLog.i("releaseAudioTrack finish");
    }


    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        working = false;
        super.stop();
        // resume() comes before join so a loop held in waitWhilePaused can reach the working check
        // and end; join then waits until the track is released.
        resume();
        if(playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


}
