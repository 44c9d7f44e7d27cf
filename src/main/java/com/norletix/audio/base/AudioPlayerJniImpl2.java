/*
 * Plays audio through native OpenSL ES via CodecJni without a thread of its own. start() registers
 * this object as the native side's data source, so the native player pulls samples through
 * getData, which forwards to dataObtain. working becomes true only when native start returns 0.
 * stop() stops playback, removes the registration and sends status 1, and does nothing unless a
 * start succeeded.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * @biref 使用 JNI 的 OpenSL ES 播放
 */

public class AudioPlayerJniImpl2 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {

    private CodecJni codecJni;


    @Override
    public void addData(short[] data) {

    }


    @Override
    public void start() {
        // super.start() runs before the working check, so it runs even when the call then returns
        // as already started.
        super.start();
        if (working) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
            return;
        }
        codecJni = CodecManager.getInstance().getCodecJni();
        if (codecJni != null) {
            // The native player pulls its samples through getData.
            codecJni.setAudioDataObtain(this);
            int retVal = codecJni.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + retVal);
            if (retVal == 0) {
                working = true;
                if (statusCallback != null) {
                    statusCallback.onStatus(0, "audio player start", "");
                }

            } else {
                MLog.e("process_opensles_playstart return value : " + retVal);
                codecJni.process_opensles_playstop();
                if (errorCallback != null) {
                    errorCallback.onError(2, "init audio play error");
                }
            }

        } else {
            MLog.e("record  codecJni is null");
            if (errorCallback != null) {
                errorCallback.onError(2, "play  codecJni is null");
            }

        }
    }


    @Override
    public short[] getData() {
        if (dataObtain != null) {
            return dataObtain.getData();
        }
        // Without a dataObtain the native side receives null.
        return null;
    }

    @Override
    public void stop() {
        super.stop();
        MLog.d("Audio play Handler stop");
        // Both conditions hold only after a successful start, and both are cleared below, so
        // repeated stop() calls send status 1 once.
        if (working && codecJni != null) {
            codecJni.process_opensles_playstop();
            codecJni.setAudioDataObtain(null);
            codecJni = null;
            working = false;
            if (statusCallback != null) {
                statusCallback.onStatus(1, "audio player finish", "");
            }
        }

    }


}
