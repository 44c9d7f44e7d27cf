/*
 * Records audio through the base record task and, when recognition is enabled and a model file
 * exists, guesses the speaker's gender from the recorded speech. onStart swaps in this class's own
 * data and status handlers. It then loads the recognizer from model.dat and opens a resampler when
 * the rate is not 16 kHz, and onStop closes both. Each data chunk is brought to 16 kHz, cut into
 * 160-sample frames and passed through voice detection. Voiced frames fill a fixed buffer, and
 * every full buffer is recognized into recognitionResult. Every event is still forwarded to the
 * caller's callbacks. The flag is read in onStart, so turning it on later does not load the model.
 */
package com.quadatra.voice.lib.audio;

import com.quadatra.speech.recognition.task.RecognitonJniManager;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.FileUtil;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordFileTaskImpl;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.ShortBuffer;

public class GenderRecognitionTask extends AudioRecordFileTaskImpl {

    private RecognitonJniManager recognitionManager = new RecognitonJniManager();

    /**
     * Kept here rather than passed to the base task, because onStart hands the base task this
     * class's own handlers and those forward to these.
     */
    private AudioStatusCallback callerStatusCallback;
    private AudioDataCallback callerDataCallback;


    private ShortBuffer resultBuffer;
    /**
     * 32768 samples, which is about 2.05 seconds at 16 kHz, make up one recognition window. The
     * same value is passed to the recognizer's init.
     */
    private int bufferSize = 2 * 16384;
    /**
     * One 10 ms frame at 16 kHz. It is reused for every frame and serves as both input and output
     * of the voice detection call.
     */
    private short vadFrame[];
    /**
     * Stays -1 until the first full buffer has been recognized.
     */
    protected int recognitionResult = -1;
    /**
     * -1 means no resampler is open, which onStop checks before closing it.
     */
    private long resampleHandle = -1;
    protected boolean genderRecognitionFlag = false;

    private AudioDataCallback audioDataHandler = new AudioDataCallback() {

        private short[] resampleInput;
        private short[] resampleOutput;

        @Override
        public void onData(int type, Object audioData, int level) {

            // type 2 carries short[] samples
            if (genderRecognitionFlag && recognitionManager.isRecognitionValid() && type == 2) {
                short[] shortAudioData = (short[]) audioData;

                if (resultBuffer == null) {
                    resultBuffer = ShortBuffer.allocate(bufferSize);
                }

                if (vadFrame == null) {
                    vadFrame = new short[160];
                }

                // The recognizer is fed 16 kHz audio. Any other rate goes through the resampler in
                // 10 ms blocks.
                if (audioParam.sampleSizeInHz == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                    processFrames(shortAudioData);
                } else {
                    if (resampleInput == null) {
                        // 10 ms at the recording rate (80 samples at 8 kHz) and 160 samples at
                        // 16 kHz are the same time, so one input block fills one output frame.
                        resampleInput = new short[audioParam.sampleSizeInHz / 100];
                    }

                    if (resampleOutput == null) {
                        resampleOutput = new short[160];
                    }
                    // Example at 8 kHz: the block is 80 samples, so a 1000-sample chunk gives 12
                    // blocks and the last 40 samples are skipped.
                    int count = 0;
                    // Trailing samples that do not fill a whole block are dropped.
                    while (count < shortAudioData.length / resampleInput.length) {
                        System.arraycopy(shortAudioData, count * resampleInput.length,
                                resampleInput, 0, resampleInput.length);
                        recognitionManager.gender_resample_run(
                                resampleHandle, resampleInput, resampleInput.length, resampleOutput);
                        processFrames(resampleOutput);
                        count++;
                    }
                }
            }

            // Forwarding happens for every type and whether or not recognition ran.
            if (callerDataCallback != null) {
                callerDataCallback.onData(type, audioData, level);
            }
        }

        private void processFrames(short[] data) {
            int count = 0;
            int startIndex = 0;
            // Only whole 160-sample frames are used. A resampled block yields exactly one frame.
            while (count < data.length / 160) {
                System.arraycopy(data, startIndex, vadFrame, 0, vadFrame.length);
                startIndex += vadFrame.length;
                int result = recognitionManager.gender_recognition_frame_vad(vadFrame, vadFrame);
                if (result == 1) {

                    // 32768 is not a multiple of 160, so the 205th voiced frame only partly fits:
                    // 128 samples go in and the other 32 are discarded.
                    int remain = resultBuffer.remaining();
                    if (remain < vadFrame.length) {
                        resultBuffer.put(vadFrame, 0, remain);
                    } else {
                        resultBuffer.put(vadFrame);
                    }

                    if (resultBuffer.remaining() == 0) {
                        // flip and clear only reset the position. The whole backing array, 32768
                        // samples, is what gets recognized.
                        resultBuffer.flip();
                        recognitionResult = recognitionManager.gender_recognition_stream(
                                recognitionManager.getHandle(null),
                                resultBuffer.array(), resultBuffer.capacity(), AudioParam.SAMPLE_SIZE_IN_HZ_16000);
                        MLog.i("recognitionResult : " + recognitionResult);
                        resultBuffer.clear();
                    }

                }

                count++;
            }

        }
    };


    private AudioStatusCallback audioStatusHandler = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String info, String extra) {
            MLog.i("AudioRecordRecognitonTask onStatus :" + status + " statusInfo : " + info);
            if (callerStatusCallback != null) {
                callerStatusCallback.onStatus(status, info, extra);
            }
        }
    };


    @Override
    protected void onStart() {
        super.setAudioDataCallback(audioDataHandler);
        super.setAudioStatusCallback(audioStatusHandler);

        // This is the path that VoiceRecordServiceImpl copies model.dat to from the assets.
        if (genderRecognitionFlag && FileUtil.isFileExists(
                CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat")) {

            recognitionManager.init(
                    CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat",
                    bufferSize);

            // A resampler is opened for any rate but the recognizer's 16 kHz.
            if (audioParam.sampleSizeInHz != AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
                resampleHandle = recognitionManager.gender_resample_init(audioParam.sampleSizeInHz,
                        AudioParam.SAMPLE_SIZE_IN_HZ_16000);
            }
        } else {

            MLog.i("genderRecognitionFlag : " + genderRecognitionFlag);
        }


        // Runs after the recognizer and resampler are set up.
        super.onStart();
    }

    @Override
    protected void onStop() {
        // The base task is stopped first, and only then are the resampler and recognizer released.
        super.onStop();

        if (genderRecognitionFlag) {
            if (resampleHandle != -1) {
                recognitionManager.gender_resample_close(resampleHandle);
                resampleHandle = -1;
            }
            recognitionManager.release();
        }
    }

    /**
     * Neither setter calls super, so the handlers installed in onStart stay in place.
     */
    @Override
    public void setAudioStatusCallback(AudioStatusCallback callback) {
        this.callerStatusCallback = callback;
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback callback) {
        this.callerDataCallback = callback;
    }

    public void setGenderRecognitionFlag(boolean flag) {
        genderRecognitionFlag = flag;
    }
}
