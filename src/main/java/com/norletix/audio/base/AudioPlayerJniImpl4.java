/*
 * Plays PCM samples through native OpenSL ES via an Apm created on a dedicated urgent-audio
 * thread. start() sets working and launches the thread, which starts native playback. If that
 * start returns 0, the thread sends status 0 and pushes each non-empty array pulled from
 * dataObtain to the Apm while working stays set. After the loop, native playback is stopped and
 * status 1 is sent; a nonzero start result clears working and sends error 2 instead. stop() clears
 * working, releases a pause and joins the thread.
 */
package com.norletix.audio.base;

import android.os.Process;

import com.lib.commonlib.utils.MLog;
import com.smart.audio.Apm;

/**
 * @biref 使用 JNI 的 OpenSL ES 播放
 */

public class AudioPlayerJniImpl4 extends BaseAudioPlayer<short[]> {


    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {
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
                // A new Apm is made on each run and lives only in this thread, so stop() reaches
                // it only through the working flag.
                Apm openslEs = new Apm();
                int retVal = openslEs.process_opensles_playstart();
                MLog.i("audio play process_opensles_playstart");
                if (retVal == 0) {
                    if (statusCallback != null) {
                        statusCallback.onStatus(0, "audio player start", "");
                    }
                    try {
                        short[] data = null;
                        short[] buffer = new short[audioParam.framesPerBuffer];
                        // Unlike AudioPlayerJniImpl, there is no sleep between pulls, so the loop
                        // runs as fast as getData and process_opensles_putplaydata return.
                        while (working) {
                            data = null;
                            if (dataObtain != null) {
                                data = dataObtain.getData();
                            }
                            if (data != null && data.length > 0) {

                                openslEs.process_opensles_putplaydata(data, data.length);
                            }
                            if (paused) waitWhilePaused();
                        }
                    } catch (Exception e) {
                        // Any exception ends the loop, but native playback is still stopped,
                        // status 1 is still sent, and start() may be called again.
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
                    // Clearing working after a failed native start lets a later start() launch a
                    // new thread.
                    working = false;
                    if (errorCallback != null) {
                        errorCallback.onError(2, "init audio play error");
                    }
                }

            }
        });
        playThread.setName("audio player impl Thread");
        playThread.start();
    }


    private Thread playThread;

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        working = false;
        super.stop();
        // resume() comes before join so a loop held by the pause can reach the working check; join
        // then returns after the native stop and status 1.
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
