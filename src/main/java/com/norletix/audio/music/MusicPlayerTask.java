package com.norletix.audio.music;

import com.lib.commonlib.task.BaseTask;
import com.lib.commonlib.utils.MLog;

/**
 * 音频播放类
 */
public abstract class MusicPlayerTask extends BaseTask implements MusicPlayer {

    /**
     * Shared state only: start and stop just set playFlag, so a subclass must run the playing
     * loop.
     */
    protected volatile boolean playFlag = false;
    //音频数据回调
    protected MusicDataCallback musicDataCallback;
    //主线程回调
    protected PlayStatusListener playStatusListener;

    protected PlayStatusListener playListener;
    protected PlayProgressCallback playProgressCallback;

    /**
     * This task's own monitor for the pause wait, woken by resume() and stop().
     */
    protected final Object pause = new Object();

    //暂停标识
    protected volatile boolean pauseFlag = false;

    protected long duration = 0;
    protected long playedDuration = 0;
    protected long remainDuration = 0;
    protected long seekPostion = 0;
    protected long seekPostionCache = 0;

    protected String filePath;

    @Override
    public boolean isPlay() {
        return playFlag;
    }

    @Override
    public void start() {
        playFlag = true;
    }

    @Override
    public void stop() {
        playFlag = false;
        synchronized (pause) {
            pause.notify();
        }
    }

    @Override
    public boolean isPause() {
        return pauseFlag;
    }

    @Override
    public void pause() {
        pauseFlag = true;
    }

    @Override
    public void resume() {
        // Cleared before notify so the woken thread sees it is no longer paused.
        pauseFlag = false;
        synchronized (pause) {
            pause.notify();
        }
    }

    /**
     * Blocks the caller until resume() or stop() notifies. Returns at once when not paused or
     * already stopped; the flags are checked under the monitor, so a notify can't fall between the
     * check and the wait. An interrupt ends the wait and is only logged.
     */
    protected void pauseAction() {
        synchronized (pause) {
            if (pauseFlag && playFlag) {
                try {
                    MLog.i("pause play music");
                    pause.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 播放从这么多开始，限制在0到总时长之间
     */
    @Override
    public void seekTo(long postion) {
        // Only records the target, clamped to [0, duration]; applying it is left to the loop.
        postion = postion < 0 ? 0 : postion;
        seekPostion = postion > duration ? duration : postion;
    }

    @Override
    public long getPlayedDuration() {
        return playedDuration;
    }

    @Override
    public long getRemainDuration() {
        return remainDuration;
    }

    @Override
    public void reset() {
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public void setDataSource(String path) {
        this.filePath = path;
    }

    @Override
    public void setStatusListener(PlayStatusListener listener) {
        this.playStatusListener = listener;
    }

    public void setListener(PlayStatusListener playListener) {
        this.playListener = playListener;
    }

    public void setMusicDataCallback(MusicDataCallback musicDataCallback) {
        this.musicDataCallback = musicDataCallback;
    }

    @Override
    public void setPlayProgressCallback(PlayProgressCallback playProgressCallback) {
        this.playProgressCallback = playProgressCallback;
    }

    public long getSeekPostionCache() {
        return seekPostionCache;
    }
}
