/*
 * Holds the shared state of a player: its parameters, callbacks, data source and the running,
 * working and paused flags. The flags are volatile because they are written and read from
 * different threads. pause only raises the flag, so a subclass's playback loop must call
 * waitWhilePaused to actually block, and resume clears the flag and wakes that thread. start and
 * stop do nothing here and are left to subclasses.
 */
package com.norletix.audio.base;

import com.lib.commonlib.broadcast.AudioStatusReceiver;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.interfaces.IAudioPlayer;
import com.norletix.audio.model.AudioParam;

public abstract class BaseAudioPlayer<T> implements IAudioPlayer<T> {
    protected AudioParam audioParam;
    protected AudioDataCallback dataCallback;
    protected AudioDataObtain<T> dataObtain;
    protected AudioStatusCallback statusCallback;
    protected AudioErrorCallback errorCallback;
    /**
     * Volatile, so a source set on one thread is seen by another thread that reads it.
     */
    protected volatile String dataSource;
    protected volatile boolean running = false;
    protected volatile boolean working = false;
    protected volatile boolean paused = false;
    private final Object pauseLockKey = new Object();
    /**
     * On by default, and only stored and returned here.
     */
    private volatile boolean trumpetEnabled = true;

    private AudioStatusReceiver statusReceiver = new AudioStatusReceiver();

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
    public void setAudioErrorCallback(AudioErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    @Override
    public void pause() {
        // This is set without the lock because a waiter rechecks the flag under the lock before
        // each wait, and resume clears it under the same lock.
        paused = true;
    }

    @Override
    public void resume() {
        // Cleared under the lock, so a thread between its paused check and its wait can't miss it.
        synchronized (pauseLockKey) {
            paused = false;
            // notify wakes this player's own waiting thread.
            pauseLockKey.notify();
        }
    }

    /**
     * Waits until resume clears paused; returns at once if it is already clear.
     * InterruptedException clears the thread's interrupt flag, and it is not set again here.
     */
    protected void waitWhilePaused() {
        try {
            synchronized (pauseLockKey) {
                // A loop instead of a single check, so a wakeup that comes while still paused goes
                // back to waiting.
                while (paused) {
                    pauseLockKey.wait();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isTrumpetEnable() {
        return trumpetEnabled;
    }

    @Override
    public void setTrumpetEnable(boolean enable) {
        trumpetEnabled = enable;
    }

    @Override
    public void setDataSource(String dataSouce) {
        this.dataSource = dataSouce;
    }

    /**
     * Empty, so calling start on this base class does nothing.
     */
    @Override
    public void start() {

    }
    @Override
    public void stop() {

    }
}
