/*
 * Declares the control surface of an audio file player: set a path, start and stop, pause and
 * resume, seek and read positions in microseconds, and register status and progress callbacks.
 */
package com.norletix.audio.music;

/**
 * 音乐播放器
 */
public interface MusicPlayer {

    void setDataSource(String path);

    void start();

    void stop();

    boolean isPlay();

    boolean isPause();

    void pause();

    void resume();

    void setStatusListener(PlayStatusListener listener);

    /**
     * 播放从这么多开始，单位微秒us
     */
    void seekTo(long postion);

    long getDuration();

    /**
     * 已经播放的时长，单位微秒us
     */
    long getPlayedDuration();

    /**
     * 剩余的播放时长，单位微秒us
     */
    long getRemainDuration();

    void setPlayProgressCallback(PlayProgressCallback callback);

    void reset();

}
