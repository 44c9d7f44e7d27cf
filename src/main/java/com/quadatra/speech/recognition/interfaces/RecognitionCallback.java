/*
 * Every call carries the request's ext, so one callback can tell several requests apart; both
 * methods run on the main thread, so keep them short.
 */
package com.quadatra.speech.recognition.interfaces;

import com.quadatra.speech.recognition.model.GenderRecognitionResult;
import com.quadatra.speech.recognition.model.RecognitionError;

/**
 * Results and errors of a recognition, called on the main thread.
 */
public interface RecognitionCallback {

	void onResult(GenderRecognitionResult result);

	void onError(RecognitionError error);
}
