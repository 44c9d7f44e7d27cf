/*
 * Holds the shared configuration of a recorder: its parameters, data source, callbacks, an
 * optional transform and storage, the output path, and volatile working and paused flags. pause
 * and resume only change the paused flag, and resume also notifies any thread waiting on the
 * private lock. start and stop are empty and left to subclasses.
 */
package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioDataTransform;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioRecord;
import com.norletix.audio.interfaces.IAudioStrorage;
import com.norletix.audio.model.AudioParam;

public abstract class BaseAudioRecord<T> implements IAudioRecord<T> {
    protected AudioParam audioParam;
    protected AudioDataObtain<T> dataObtain;

    protected AudioDataCallback dataCallback;
    protected AudioStatusCallback statusCallback;
    protected AudioErrorCallback errorCallback;
    /**
     * The transform and storage are only stored here, and whether they are applied is left to
     * subclasses.
     */
    protected AudioDataTransform dataTransform;
    protected IAudioStrorage storage;

    /**
     * Volatile, so a path set from one thread is seen by another thread that reads it.
     */
    protected volatile String filePath;
    protected volatile boolean working = false;
    protected volatile boolean paused = false;
    private final Object pauseLockKey = new Object();


    @Override
    public boolean isWorking() {
        return working;
    }

    @Override
    public void setParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    @Override
    public AudioParam getParam() {
        return audioParam;
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback dataCallback) {
        this.dataCallback = dataCallback;
    }

    @Override
    public void setAudioStatusCallback(AudioStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain dataObtain) {
        this.dataObtain = dataObtain;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {
        // This only raises the flag without taking the lock, and nothing in this class waits on
        // it.
        paused = true;
    }

    @Override
    public void resume() {
        // Cleared under the monitor that this recorder's paused thread would wait on.
        synchronized (pauseLockKey) {
            paused = false;
            // notify wakes at most one thread waiting on this lock.
            pauseLockKey.notify();
        }
    }

    @Override
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setAudioDataTransform(AudioDataTransform transform) {
        this.dataTransform = transform;
    }

    @Override
    public void setAudioStrorage(IAudioStrorage storage) {
        this.storage = storage;
    }

    @Override
    public void setAudioErrorCallback(AudioErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

}
