/*
 * Starts and stops voice recordings, reporting through a RecordCallback.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;

public interface VoiceRecordService {

    boolean isRecording();

    void startVoiceRecord(RecordParam recordParam, RecordCallback callback);

    void stopVoiceRecord();
}
