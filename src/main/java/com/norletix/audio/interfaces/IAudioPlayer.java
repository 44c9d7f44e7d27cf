/*
 * Playback contract: configure it, feed data through addData, an AudioDataObtain or setDataSource,
 * then control it with start, pause, resume and stop.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

/**
 * 播放器
 */
public interface IAudioPlayer<T> {

    boolean isWorking();

    void setParam(AudioParam audioParam);

    AudioParam getParam();

    void setAudioDataCallback(AudioDataCallback dataCallback);

    void setAudioStatusCallback(AudioStatusCallback statusCallback);

    /**
     * Takes the raw AudioDataObtain type, so the compiler does not check its item type against T.
     */
    void setAudioDataObtain(AudioDataObtain dataObtain);

    void setAudioErrorCallback(AudioErrorCallback errorCallback);

    void pause();

    void resume();

    boolean isTrumpetEnable();

    void setTrumpetEnable(boolean enable);

    void setDataSource(String dataSource);

    void start();

    void stop();

    void addData(T data);
}
