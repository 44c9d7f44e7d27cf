/*
 * Base for recording jobs run on an executor. Callers fill in the parameters and callbacks through
 * the setters before submitting the task, and subclasses implement the BaseTask hooks using these
 * protected fields.
 */
package com.norletix.audio.interfaces;

import com.lib.commonlib.task.BaseTask;
import com.norletix.audio.model.AudioParam;

/**
 * 录音任务：参数、回调和运行标志；runFlag 为 false 时录音循环结束
 */
public abstract class AudioRecordTask<T> extends BaseTask {
    protected AudioParam audioParam;
    /**
     * volatile so that setRunFlag(false), called from a controlling thread, is seen by the loop
     * running in execute.
     */
    protected volatile boolean runFlag;
    protected boolean recordErrorFlag;
    protected AudioDataCallback audioDataCallback;
    protected AudioStatusCallback audioStatusCallback;
    protected AudioErrorCallback audioErrorCallback;
    /**
     * Storage and transform have no setters here; subclasses assign them.
     */
    protected IAudioStrorage audioStrorage;
    protected AudioDataTransform<short[], byte[]> audioDataTransform;

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public AudioParam getAudioParam() {
        return audioParam;
    }

    public void setRunFlag(boolean runFlag) {
        this.runFlag = runFlag;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }

    public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
        this.audioStatusCallback = audioStatusCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }
}
