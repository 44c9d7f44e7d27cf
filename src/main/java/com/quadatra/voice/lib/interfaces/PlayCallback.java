/*
 * Receives playback events for one voice file.
 */
package com.quadatra.voice.lib.interfaces;

/**
 * Progress of a voice file playback.
 */
public interface PlayCallback {

    void onStart();

    void onFinish();

    void onError(int code, String msg);

    void onVolume(int level, float avgPower);
}
