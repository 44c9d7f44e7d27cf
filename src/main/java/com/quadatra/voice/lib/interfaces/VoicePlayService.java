/*
 * Plays a local voice file and reports progress through a PlayCallback.
 */
package com.quadatra.voice.lib.interfaces;

public interface VoicePlayService {

    boolean isPlaying();

    void startPlayVoice(String filePath, PlayCallback callback);

    void stopPlayVoice();
}
