/*
 * Receives recording events for one voice recording.
 */
package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

/**
 * Progress of a voice recording, ending in onFinish or onError.
 */
public interface RecordCallback {

    void onStart(RecordParam recordParam);

    void onFinish(VoiceFileInfo voiceFileInfo);

    void onError(int code, String msg, RecordParam recordParam);

    /**
     * VoiceRecordTask passes the buffer level and that level divided by 10, so level 40 gives 4.0.
     */
    void onVolume(int level, float avgPower);
}
