/*
 * Combines recording and playback in one service.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;

/**
 * Records voice files and plays them from a path or a url (QuadaTraLib.getVoiceFileService).
 */
public interface VoiceFileService {

    boolean isRecording();

    void startVoiceRecord(RecordParam recordParam, RecordCallback callback);

    void stopVoiceRecord();

    boolean isPlaying();

    void startPlayVoice(String filePath, PlayCallback callback);

    /**
     * Plays a voice file from a url; fileId is passed along with the url.
     */
    void startPlayVoiceByUrl(String url, String fileId, PlayCallback callback);

    void stopPlayVoice();
}
