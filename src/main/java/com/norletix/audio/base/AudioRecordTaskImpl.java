/*
 * Records PCM audio from the microphone into one reusable short buffer and passes each full buffer
 * to the data callback. onStart raises the thread to urgent-audio priority, builds and starts the
 * AudioRecord from audioParam and sets runFlag. If that fails, it releases the half-built recorder
 * and reports error 2 instead. execute reads in a loop until runFlag is cleared or the thread is
 * interrupted, and onStop releases the recorder and reports status 1.
 */
package com.norletix.audio.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioRecordTask;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordTaskImpl extends AudioRecordTask<short[]> {
    private AudioRecord audioRecord = null;
    private short[] pcmBuffer;

    int bytesPerFrame;
    int framesPerBuffer;
    int callbacksPerSecond;

    @Override
    protected void onStart() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            initRecord();
            runFlag = true;
            if (audioStatusCallback != null) {
                audioStatusCallback.onStatus(0, "录音开始", "");
            }
        } catch (Exception e) {
            // Any exception from initRecord lands here, including an ArithmeticException when
            // callbackBufferSizeMs is 0. runFlag stays false, so a later execute loop exits at
            // once.
            recordErrorFlag = true;
            MLog.e("initRecord error ", e);
            runFlag = false;
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (audioErrorCallback != null) {
                audioErrorCallback.onError(2, "init audio record error, please check" +
                        " audioRecord permmission");
            }
        }
    }

    @Override
    protected void onStop() {
        releaseRecord();
        MLog.d("录音器释放");
        if (audioStatusCallback != null) {
            audioStatusCallback.onStatus(1, "录音结束", "");
        }
    }

    @Override
    protected void execute() {
        while (!Thread.currentThread().isInterrupted() && runFlag) {
            int read = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
            // Only completely filled buffers are delivered, so short reads and negative error
            // codes are dropped. The same array is passed every time and the next read overwrites
            // it, so a receiver that keeps data must copy it.
            if (read == pcmBuffer.length && audioDataCallback != null) {
                audioDataCallback.onData(2, pcmBuffer, AudioDataUtils.computeLevel(pcmBuffer));
            }
        }
    }

    private void initRecord() {
        // For example, 20 ms gives 1000 / 20 = 50 callbacks per second, and 16-bit stereo gives 2
        // * (16 / 8) = 4 bytes per frame.
        callbacksPerSecond = 1000 / audioParam.callbackBufferSizeMs;
        bytesPerFrame = audioParam.channels * (audioParam.bitsPerSample / 8);
        framesPerBuffer = audioParam.framesPerBuffer;

        int minBufferSize = AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz, audioParam.channelConfigRecord,
                audioParam.audioFormat);
        // getMinBufferSize returns a negative error code for unsupported parameters, and clamping
        // keeps the requested size from going below 0.
        int bufferSize = Math.max(audioParam.bufferSizeFactor * minBufferSize, 0);
        // The length is counted in shorts and equals framesPerBuffer, which is also the count each
        // read must fill before a callback fires.
        pcmBuffer = new short[audioParam.framesPerBuffer];
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        int source = MediaRecorder.AudioSource.DEFAULT;
        // While A2DP Bluetooth is on, the voice-communication source replaces the default one.
        if (audioManager.isBluetoothA2dpOn()) {
            source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            MLog.i("AudioRecordTaskImpl  bluetooth is connected");
        }
        audioRecord = new AudioRecord(source, audioParam.sampleSizeInHz, audioParam.channelConfigRecord,
                audioParam.audioFormat, bufferSize);
        audioRecord.startRecording();
    }

    private void releaseRecord() {

        if (audioRecord != null) {
            try {
                // stop throws IllegalStateException on a recorder that never initialized, and
                // catching it lets release still run.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                MLog.e("releaseRecord error", e);
                e.printStackTrace();
            }
            audioRecord.release();
            audioRecord = null;
        }
        pcmBuffer = null;
    }

    /**
     * With A2DP on, switches to communication mode and routes audio through Bluetooth SCO.
     * Otherwise it uses normal mode, with the speakerphone on only when no wired headset is
     * plugged in.
     */
    protected void proWiredHeadSet() {
        AudioManager audioManager = (AudioManager) CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isBluetoothA2dpOn()) {
            MLog.i("AudioRecordTaskImpl, bluetooth is connected");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            // bluetooth is not connected
            MLog.i("AudioRecordTaskImpl, bluetooth is not  connected,  WiredHeadsetOn : "
                    + audioManager.isWiredHeadsetOn());
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
        MLog.i("AudioRecordTaskImpl cur audio mode :" + audioManager.getMode());
        if (audioManager.isWiredHeadsetOn()) {
            MLog.i("耳机插拔状态： 插入");
        } else {
            MLog.i("耳机插拔状态： 拔出");
        }
    }
}
