/*
 * Plays PCM samples pulled from dataObtain through native OpenSL ES playback reached via CodecJni,
 * on a dedicated urgent-audio thread. start() sets working and launches the thread, which starts
 * native playback. Only if that start returns 0 does the thread send status 0 and loop while
 * working is set, pushing a copy of each pulled array to the native side and, if a track exists,
 * to an AudioTrack. When the loop ends, native playback is stopped and status 1 is sent. A failed
 * start or a missing CodecJni clears working and sends error 2 instead. stop() clears working,
 * releases a pause and joins the thread.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;
import android.os.Process;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;

/**
 * @biref 使用 JNI 的 AudioTrack
 */

public class AudioPlayerJniImpl extends BaseAudioPlayer<short[]> {

    private AudioTrack audioTrack;
    private int bufferSize;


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
                CodecJni codecJni = CodecManager.getInstance().getCodecJni();
                if (codecJni != null) {
                    // Only a return of 0 counts as success; any other value takes the error branch
                    // below.
                    int retVal = codecJni.process_opensles_playstart();
                    MLog.i("audio play process_opensles_playstart");
                    if (retVal == 0) {
                        if (statusCallback != null) {
                            statusCallback.onStatus(0, "audio player start", "");
                        }
                        try {
                            short[] data = null;
                            short[] buffer = new short[audioParam.framesPerBuffer];
                            while (working) {
                                data = null;
                                if (dataObtain != null) {
                                    data = dataObtain.getData();
                                }
                                if (data != null && data.length > 0) {
                                    // The copy, not the array returned by getData, is what goes to
                                    // both the native side and the track.
                                    short[] copy = new short[data.length];
                                    System.arraycopy(data, 0, copy, 0, data.length);
                                    codecJni.process_opensles_putplaydata(copy, copy.length);

                                    // start() never creates the track, so it exists only if
                                    // initAudioTrack was called; otherwise samples go to the
                                    // native side alone.
                                    if (audioTrack != null) {
                                        audioTrack.write(copy, 0, copy.length);
                                    }
                                }
                                if (paused) waitWhilePaused();

                                Thread.sleep(5);
                            }
                        } catch (Exception e) {
                            // Any exception ends the loop, unlike in AudioPlayerImpl. Native
                            // playback is still stopped, status 1 is still sent, and start() may
                            // be called again.
                            MLog.e("play audio error", e);
                            working = false;
                        }

                        MLog.i("record process_opensles_playstop");
                        codecJni.process_opensles_playstop();

                        MLog.d("audio player impl release finish");
                        if (statusCallback != null) {
                            statusCallback.onStatus(1, "audio player finish", "");
                        }
                    } else {
                        MLog.e("process_opensles_playstart return value : " + retVal);
                        // Native playback is stopped and working is cleared, so a later start()
                        // can run again.
                        codecJni.process_opensles_playstop();
                        working = false;
                        if (errorCallback != null) {
                            errorCallback.onError(2, "init audio play error");
                        }
                    }

                } else {
                    MLog.e("record  codecJni is null");
                    working = false;
                    if (errorCallback != null) {
                        errorCallback.onError(2, "play  codecJni is null");
                    }
                    // releaseAudioTrack checks for null, so this is harmless when no track was
                    // made.
                    releaseAudioTrack();

                }
            }
        });
        playThread.setName("Rtv player");
        playThread.start();
    }


    private Thread playThread;

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        working = false;
        super.stop();
        // resume() comes before join so a loop held by the pause can reach the working check; join
        // then returns after native playback is stopped and status 1 is sent.
        resume();
        if(playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Builds the track once with a fixed 1600-byte buffer and starts it at once, so later writes
     * from the play loop go straight to output.
     */
    public void initAudioTrack() {
        if (audioTrack == null) {
            //获得构建对象的最小缓冲区大小
            AudioTrack.getMinBufferSize(audioParam.sampleSizeInHz,
                    audioParam.channelConfigPlay,
                    audioParam.audioFormat);
            bufferSize = 1600;
            audioTrack = new AudioTrack(audioParam.streamType,
                    audioParam.sampleSizeInHz,
                    audioParam.channelConfigPlay,
                    audioParam.audioFormat,
                    bufferSize,
                    audioParam.mode);

            audioTrack.play();
        }
    }

    /**
     * Checks for null, so it may run whether or not initAudioTrack was ever called.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }



}
