/*
 * Wraps the SpeechRecognition native binding and owns one engine handle for its caller. init loads
 * the "gender" library and creates the handle. release closes it. The other methods forward to the
 * native calls. A handle of -1 means not initialized, and the -1 checks let init and release be
 * called again without harm. The instance methods need init to have succeeded first, since
 * speechRecognition stays null until initRecognition runs.
 */
package com.quadatra.speech.recognition.task;

import com.quadatra.speech.jni.SpeechRecognition;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.model.AudioParam;

public class RecognitonJniManager {

    private SpeechRecognition speechRecognition;
    /**
     * -1 is the marker for no live engine, and volatile makes a reset on one thread visible to
     * others.
     */
    private volatile long speechRecognitionHandle = -1;
    private boolean loadSoFlag = false;

    public boolean isRecognitionValid(){
        return loadSoFlag;
    }

    public void init(String filesDirPath,int frameSize) {
        try {
            System.loadLibrary("gender");
            // The flag is set before the engine is created. An UnsatisfiedLinkError from
            // initRecognition is caught below as well and sets it back to false.
            loadSoFlag = true;
            initRecognition(filesDirPath,frameSize);
        }catch (UnsatisfiedLinkError e){
            loadSoFlag = false;
            e.printStackTrace();
            MLog.e("loadSo erro ",e);
        }
    }
    public void release() {
        releaseRecognition();
    }

    private void initRecognition(String filesDirPath,int frameSize) {
        if (speechRecognition == null) {
            speechRecognition = new SpeechRecognition();
        }
        if (speechRecognitionHandle == -1) {
            // The sample rate is fixed at 16000 Hz, so all audio fed to this handle must be at
            // that rate.
            speechRecognitionHandle = speechRecognition.gender_recognition_init(AudioParam.SAMPLE_SIZE_IN_HZ_16000, frameSize, filesDirPath);
            MLog.i("initRecognition  handle :" + speechRecognitionHandle);
        }
    }

    private void releaseRecognition() {
        if (speechRecognition != null && speechRecognitionHandle != -1) {
            MLog.i("releaseRecognition  handle :" + speechRecognitionHandle);
            speechRecognition.gender_recognition_close(speechRecognitionHandle);
            // Resetting to -1 lets a later init create a fresh handle while reusing the same
            // SpeechRecognition object.
            speechRecognitionHandle = -1;
        }
    }

    /**
     * The argument is ignored. The result is the current handle, or -1 before init and after
     * release.
     */
    public long getHandle(String filesDirPath) {
        return speechRecognitionHandle;
    }

    public int gender_recognition_frame_vad(short[] pcm, short[] outDate) {
        // Uses the stored handle, so init must have run.
        return speechRecognition.gender_recognition_frame_vad(speechRecognitionHandle, pcm, outDate);
    }


    public int gender_recognition_wave_write(short[] pcm, int start, short[] outDate, int pcmNumChannels) {
        // Unlike the VAD and stream calls, this and the header and file calls take no engine
        // handle.
        return speechRecognition.gender_recognition_wave_write(pcm, start, outDate, pcmNumChannels);
    }

    public int gender_wave_readheader(String wavFile, int[] params) {
        return speechRecognition.gender_wave_readheader(wavFile, params);
    }

    public int gender_wave_writeheader(String wavFilePath, int sampleRateInHz, int numChannels, int bits) {
        return speechRecognition.gender_wave_writeheader(wavFilePath, sampleRateInHz, numChannels, bits);
    }

    public int gender_recognition_file(String filePath) {
        return speechRecognition.gender_recognition_file(filePath);
    }

    public int gender_recognition_stream(long handle, short[] pcm, int length, int sampleSizeInHz) {
        // sampleSizeInHz is accepted but not passed to the native call.
        return speechRecognition.gender_recognition_stream(handle, pcm, length);
    }

    public long gender_resample_init(int srcSampleRateInHz, int dstSampleRateInHz) {
        // Returns a separate resampler handle, which the caller must free with
        // gender_resample_close.
        return speechRecognition.gender_resample_init(srcSampleRateInHz, dstSampleRateInHz);
    }

    public void gender_resample_close(long handle) {
        speechRecognition.gender_resample_close(handle);
    }

    public int gender_resample_run(long handle, short[] pcm, int buffer_size_read, short[] buffer_out) {
        return speechRecognition.gender_resample_do(handle, pcm, buffer_size_read, buffer_out);
    }

}
