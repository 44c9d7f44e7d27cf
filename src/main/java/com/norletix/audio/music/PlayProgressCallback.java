/*
 * All three values are in microseconds; divide by 1000 for milliseconds.
 */
package com.norletix.audio.music;

/**
 * 播放进度，单位微秒us
 */
public interface PlayProgressCallback {

    void onProgress(long durationUs, long playedUs, long remainUs);
}
