/*
 * File sink for audio bytes: set the path and the error callback, open, write arrays or buffers,
 * then close.
 */
package com.norletix.audio.interfaces;

import java.nio.ByteBuffer;

/**
 * 音频文件存储
 */
public interface IAudioStrorage {

    void setFilePath(String filePath);

    String getFilePath();

    void enable(boolean enabled);

    void open();

    boolean isWorking();

    void close();

    void write(byte[] data);

    void write(ByteBuffer buffer);

    void setAudioErrorCallback(AudioErrorCallback errorCallback);
}
