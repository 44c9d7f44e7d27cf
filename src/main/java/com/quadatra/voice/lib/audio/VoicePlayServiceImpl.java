/*
 * Plays one voice file at a time on a single-thread executor. startPlayVoice first stops any
 * earlier playback. It then builds a VoicePlayTask whose stream type depends on whether
 * VoiceAudioManager reports playback, and submits it. The task is kept through a weak reference
 * next to its Future, and both must be present for isPlaying to ask the task.
 */
package com.quadatra.voice.lib.audio;

import android.media.AudioManager;

import com.quadatra.voice.lib.audio2.VoiceAudioManager;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.lib.interfaces.VoicePlayService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class VoicePlayServiceImpl implements VoicePlayService {

    /**
     * Weak, so a finished task can be collected. isPlaying then reports false.
     */
    private WeakReference<VoicePlayTask> playTaskRef;
    private Future<?> playFuture;
    /**
     * With one thread, a new task cannot run until the previous one returns from its run.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private VoiceParam voiceParam;

    public VoicePlayServiceImpl(VoiceParam voiceParam) {
        this.voiceParam = voiceParam;
    }


    @Override
    public boolean isPlaying() {
        boolean result = false;
        if (playFuture != null && playTaskRef != null && playTaskRef.get() != null) {
            VoicePlayTask task = playTaskRef.get();
            result = task.isPlay();
        }

        return result;
    }

    @Override
    public void startPlayVoice(String path, PlayCallback callback) {
        stopPlayVoice();
        VoicePlayTask task = new VoicePlayTask();

        AudioParam param = new AudioParam();
        // Uses the configured stream type while VoiceAudioManager reports playback, otherwise
        // STREAM_MUSIC.
        if (VoiceAudioManager.getInstance().isPlaying()) {
            MLog.i("is play ing ");
            param.setStreamType(voiceParam.getStreamType());
        } else {
            MLog.i("is not play, music play ");
            param.setStreamType(AudioManager.STREAM_MUSIC);
        }
        task.setAudioParam(param);


        task.setDataSource(path);
        task.setCallback(callback);
        task.start();
        playTaskRef = new WeakReference<>(task);
        playFuture = executor.submit(task);
    }

    @Override
    public void stopPlayVoice() {
        if (playTaskRef != null) {
            MLog.i("voiceFilePlayTask stop");
            VoicePlayTask task = playTaskRef.get();
            if (task != null) {
                // The callback is cleared before stop, so statuses raised by stopping or by later
                // playback no longer reach the old caller.
                task.setCallback(null);
                task.stop();
            }
            playTaskRef = null;
        }

        if (playFuture != null) {
            MLog.i("voiceFilePlayTask future cancel");
            // cancel(true) interrupts the task if it is running, or keeps it from starting if it
            // is still queued.
            playFuture.cancel(true);
            playFuture = null;
        }
    }
}
