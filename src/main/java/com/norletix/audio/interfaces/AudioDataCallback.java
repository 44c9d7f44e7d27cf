/*
 * One method carries all three kinds of data, so receivers must check type before casting data.
 */
package com.norletix.audio.interfaces;

/**
 * 音频数据回调；type：2 PCM short[]，4 编码数据，6 音乐帧
 */
public interface AudioDataCallback {

    void onData(int type, Object data, int level);
}
