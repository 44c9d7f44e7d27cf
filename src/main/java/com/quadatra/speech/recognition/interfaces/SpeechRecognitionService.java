/*
 * Call order: init first, then start and stop for each recognition, then release. Each start takes
 * its own callback, so the results of a run go to the caller that started it.
 */
package com.quadatra.speech.recognition.interfaces;

import android.content.Context;

import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;

/**
 * Gender recognition: init copies the model, start runs one recognition (mic, file or URL) until
 * stop, release ends it and drops undelivered callbacks.
 */
public interface SpeechRecognitionService {

	void init(Context context, SpeechParams speechParams);

	void release();

	void startGenderRecongnition(RecongnitionParam param, RecognitionCallback callback);

	void stopGenderRecongnition();
}
