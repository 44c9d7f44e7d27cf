/*
 * data is declared Object, so receivers check type before casting it.
 */
package com.norletix.audio.music;

/**
 * 播放中解码出的数据；type 6 为 ShortAudioData
 */
public interface MusicDataCallback {

    void onData(int type, Object data);
}
