/*
 * Plays a file through the base music player task and turns its events into PlayCallback calls.
 * The constructor registers the task as its own status listener and data callback. Volume updates
 * are posted to the handler, while status changes call the callback directly. The callback may be
 * cleared at any time, so each delivery checks it for null.
 */
package com.quadatra.voice.lib.audio;

import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.norletix.audio.model.ShortAudioData;
import com.norletix.audio.music.MusicDataCallback;
import com.norletix.audio.music.MusicPlayerTaskImpl;
import com.norletix.audio.music.PlayStatusListener;

/**
 * 播放录音任务
 *
 */

public class VoicePlayTask extends MusicPlayerTaskImpl
        implements MusicDataCallback, PlayStatusListener {

    private PlayCallback callback;

    public VoicePlayTask() {
        super();
        setStatusListener(this);
        setMusicDataCallback(this);
    }

    public void setCallback(PlayCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onData(int type, Object audioData) {
        // The type is ignored, and every payload is treated as ShortAudioData.
        ShortAudioData data = (ShortAudioData) audioData;
        postVolume(data.getLevel(), data.getAgvPower());
    }

    private void postVolume(final int level, final float avgPower) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check runs when the posted runnable executes, so clearing the callback also
                // silences updates already queued.
                if (callback != null) {
                    callback.onVolume(level, avgPower);
                }

            }
        });
    }

    @Override
    public void onStatus(int status, String statusInfo) {
        // Only start, finish and error are forwarded. Errors use code 10012 with the player's
        // status text, and other statuses are ignored.
        switch (status) {
            case STATUS_START:
                if (callback != null) {
                    callback.onStart();
                }
                break;
            case STATUS_FINISH:
                if (callback != null) {
                    callback.onFinish();
                }
                break;
            case STATUS_PLAY_ERROR:
                if (callback != null) {
                    callback.onError(10012, statusInfo);
                }
                break;
        }
    }


}
