/*
 * Plays audio through native OpenSL ES via a fresh Apm made on each start, without a thread of its
 * own. The Apm pulls samples by calling getData, which forwards to dataObtain. working turns true
 * only when native start returns 0. stop() stops playback, unregisters this object, drops the Apm
 * and sends status 1.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.smart.audio.Apm;
import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * @biref 使用 JNI 的 OpenSL ES 播放
 */

public class AudioPlayerJniImpl3 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {

    private Apm openslEs;


    @Override
    public void addData(short[] data) {

    }


    @Override
    public void start() {
        // super.start() runs before the working check, even for a call that then returns as
        // already started.
        super.start();
        if (working) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
            return;
        }
        openslEs = new Apm();
        if (openslEs != null) {
            openslEs.setAudioDataObtain(this);
            int retVal = openslEs.process_opensles_playstart();
            MLog.i("audio play process_opensles_playstart retVal ： " + retVal);
            if (retVal == 0) {
                working = true;
                if (statusCallback != null) {
                    statusCallback.onStatus(0, "audio player start", "");
                }
            } else {
                MLog.e("process_opensles_playstart return value : " + retVal);
                openslEs.process_opensles_playstop();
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
        // Without a dataObtain the Apm receives null.
        return null;
    }


    @Override
    public void stop() {
        super.stop();
        MLog.d("Audio play Handler stop");
        // Only a successful start leaves both set, so only the first stop() after it acts and
        // sends status 1.
        if (working && openslEs != null) {
            openslEs.process_opensles_playstop();
            openslEs.setAudioDataObtain(null);
            openslEs = null;
            working = false;
            if (statusCallback != null) {
                statusCallback.onStatus(1, "audio player finish", "");
            }
        }

    }


}
