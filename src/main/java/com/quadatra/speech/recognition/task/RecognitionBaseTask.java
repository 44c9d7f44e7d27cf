/*
 * Base for the gender recognition tasks, managing one native engine and delivering results.
 * onStart loads the engine with the model file "model.dat" from the files directory and a frame
 * size of 16384, and onStop releases it. Subclasses report through callBackResult and
 * callbackError. Both post to a main-looper Handler, so the callbacks run on the UI thread. The
 * parameter and callback are set through setters before results are delivered.
 */
package com.quadatra.speech.recognition.task;

import android.os.Handler;
import android.os.Looper;

import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.task.BaseTask;

public abstract class RecognitionBaseTask extends BaseTask {
    /**
     * Bound to the main looper, so every posted callback runs on the UI thread whichever thread
     * produced the result.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected RecognitonJniManager recognitonJniManager = new RecognitonJniManager();

    protected RecongnitionParam recongnitionParam;
    protected RecognitionCallback recognitionCallback;


    @Override
    protected void onStart() {
        String modelPath = CommonLib.getInstance().getContext().getFilesDir().getPath() + "/model.dat";
        int frameSize = 16384;
        recognitonJniManager.init(modelPath, frameSize);
    }

    @Override
    protected void onStop() {
        recognitonJniManager.release();
    }

    public RecognitionCallback getRecognitionCallback() {
        return recognitionCallback;
    }

    public void setRecognitionCallback(RecognitionCallback recognitionCallback) {
        this.recognitionCallback = recognitionCallback;
    }

    public RecongnitionParam getRecongnitionParam() {
        return recongnitionParam;
    }
    public void setRecongnitionParam(RecongnitionParam recongnitionParam) {
        this.recongnitionParam = recongnitionParam;
    }
    /**
     * Maps the native return value. 1 and 2 become that gender with result 0, and any other value,
     * such as 0 or a negative code, becomes gender -1 with result -1. recongnitionParam must be
     * set here, because it is read without a null check.
     */
    protected void callBackResult(int returnValue) {
        final GenderRecognitionResult result = new GenderRecognitionResult();
        result.setExt(recongnitionParam.getExt());
        switch (returnValue) {
            case 1:
                result.setGender(1);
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
                // The field is read when the runnable runs, not when it is posted, so a callback
                // replaced in between gets the result.
                if (recognitionCallback != null) {
                    recognitionCallback.onResult(result);
                }
            }
        });
    }

    /**
     * The callback is passed in explicitly, and ext is attached only when a parameter has been
     * set.
     */
    protected void callbackError(final int errorCode, final String errorInfo, final RecognitionCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(callback != null){
                    RecognitionError recognitionError = new RecognitionError();
                    recognitionError.setErrorCode(errorCode);
                    recognitionError.setErrorInfo(errorInfo);
                    if(recongnitionParam != null){
                        recognitionError.setExt(recongnitionParam.getExt());
                    }
                    callback.onError(recognitionError);
                }
            }
        });
    }
}
