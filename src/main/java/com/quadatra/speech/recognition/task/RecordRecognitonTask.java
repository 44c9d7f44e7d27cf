/*
 * Records audio at 16 kHz through the audio record base class and classifies speaker gender in
 * fixed windows of samples. onStart creates the native engine, sets the recorder parameters and
 * registers itself for data and status before the base start runs. Each PCM chunk in onData passes
 * through the native VAD, and voiced output builds up in a buffer of frameSize samples. When the
 * buffer is full, the whole window goes to the stream recognizer. The buffer is then cleared, and
 * the result is mapped to a gender and posted to the main thread.
 */
package com.quadatra.speech.recognition.task;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.AudioRecordTaskImpl;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

import java.nio.ShortBuffer;

public class RecordRecognitonTask extends AudioRecordTaskImpl implements AudioDataCallback, AudioStatusCallback {
    private Handler handler = new Handler(Looper.getMainLooper());
    private ShortBuffer recognitionDataBuffer;
    private short[] tmpPcm;
    /**
     * 32768 samples, about 2.048 seconds of audio at 16000 Hz.
     */
    private int frameSize = 1024 * 32;
    private RecognitonJniManager recognitonJniManager = new RecognitonJniManager();

    private RecognitionCallback recognitionCallback;
    private RecongnitionParam recongnitionParam;

    public RecordRecognitonTask(RecongnitionParam recongnitionParam, RecognitionCallback recognitionCallback) {
        this.recongnitionParam = recongnitionParam;
        this.recognitionCallback = recognitionCallback;
    }

    @Override
    protected void onStart() {
        // The engine is set up with the same frameSize as the window that onData collects.
        recognitonJniManager.init(CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat", frameSize);
        AudioParam audioParam = new AudioParam();
        audioParam.setSampleSizeInHz(AudioParam.SAMPLE_SIZE_IN_HZ_16000);
        setAudioParam(audioParam);
        setAudioStatusCallback(this);
        setAudioDataCallback(this);
        // Called last, so the parameter and both callbacks are in place before the base start
        // runs.
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The base stop runs before the native handle is released.
        recognitonJniManager.release();
    }

    @Override
    public void onData(int dataType, Object dataArray, int level) {
        // data type 2 carries recorded PCM samples
        if (dataType == 2) {
            short[] pcm = (short[]) dataArray;
            // Allocated on the first chunk and reused for every later window.
            if (recognitionDataBuffer == null) {
                recognitionDataBuffer = ShortBuffer.allocate(frameSize);
            }
            if (tmpPcm == null) {
                // Sized from the first chunk, so later chunks are expected to be the same length.
                tmpPcm = new short[pcm.length];
            }
            // Only chunks the VAD marks with 1 are added, and tmpPcm holds its output, so unvoiced
            // audio never reaches the window.
            if (recognitonJniManager.gender_recognition_frame_vad(pcm, tmpPcm) == 1) {
                int available = recognitionDataBuffer.remaining();
                // When room is short, only the remaining space is filled and the rest of the chunk
                // is dropped. For example, with chunks of 1000 samples, 32 chunks give 32000
                // samples, and the next chunk adds 768 of its 1000 to fill 32768 exactly.
                if (available < tmpPcm.length) {
                    recognitionDataBuffer.put(tmpPcm, 0, available);
                } else {
                    recognitionDataBuffer.put(tmpPcm);
                }
                if (recognitionDataBuffer.remaining() == 0) {
                    // flip sets the limit to the full capacity. The native call reads the backing
                    // array directly in any case.
                    recognitionDataBuffer.flip();

                    // array() returns the whole backing array, and capacity equals frameSize
                    // because the buffer is full. The getHandle argument is ignored.
                    int recognitionResult = recognitonJniManager.gender_recognition_stream(recognitonJniManager.getHandle(null), recognitionDataBuffer.array(),recognitionDataBuffer.capacity(), getAudioParam().sampleSizeInHz);
                    MLog.i("recognitionResult : " + recognitionResult);

                    // Resets the position so the next window starts empty.
                    recognitionDataBuffer.clear();
                    final GenderRecognitionResult result = new GenderRecognitionResult();
                    // recongnitionParam comes from the constructor and must not be null here.
                    result.setExt(recongnitionParam.getExt());
                    switch (recognitionResult) {
                        case 1:
                            result.setGender(1);
                            // Same mapping as the base class: 1 or 2 is a gender with result 0,
                            // and anything else is -1 for both.
                            result.setResult(0);
                            break;
                        case 2:
                            result.setGender(2);
                            result.setResult(0);
                            break;
                        default:
                            result.setGender(-1);
                            result.setResult(-1);
                            break;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (recognitionCallback != null) {
                                recognitionCallback.onResult(result);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onStatus(int status, String statusInfo, String extra) {
        MLog.i("status : " + status + ", statusInfo : " + statusInfo + " extra : " + extra);
        // Every status is only logged. The switch has just a default case, which returns.
        switch (status) {
            default:
                return;
        }
    }

    /**
     * A callback swapped here still gets results already posted, because the runnable reads the
     * field when it runs.
     */
    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

}
