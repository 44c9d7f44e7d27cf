/*
 * Recording contract: configure parameters, callbacks, file path, storage and transform, then
 * control it with start, pause, resume and stop; addData accepts pushed input.
 */
package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

/**
 * 录音器
 */
public interface IAudioRecord<T> {

    boolean isWorking();

    void setParam(AudioParam audioParam);

    AudioParam getParam();

    void setAudioDataCallback(AudioDataCallback dataCallback);

    void setAudioStatusCallback(AudioStatusCallback statusCallback);

    void setAudioDataObtain(AudioDataObtain dataObtain);

    void start();

    void stop();

    void pause();

    void resume();

    void setFilePath(String filePath);

    String getFilePath();

    /**
     * Raw types here and in setAudioDataObtain skip the compile-time check of element types.
     */
    void setAudioDataTransform(AudioDataTransform transform);

    void setAudioStrorage(IAudioStrorage storage);

    void setAudioErrorCallback(AudioErrorCallback errorCallback);

    void addData(T data);
}
