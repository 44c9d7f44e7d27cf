/*
 * Process-wide entry point that passes every call to one SpeechRecognitionServiceImpl, created
 * together with the singleton. init first stores the context in CommonLib, which the service reads
 * later.
 */
package com.quadatra.speech.recognition;

import android.content.Context;

import com.quadatra.speech.recognition.business.SpeechRecognitionServiceImpl;
import com.quadatra.speech.recognition.interfaces.RecognitionCallback;
import com.quadatra.speech.recognition.interfaces.SpeechRecognitionService;
import com.quadatra.speech.recognition.model.RecongnitionParam;
import com.quadatra.speech.recognition.model.SpeechParams;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;

public class SpeechRecognitionLib implements SpeechRecognitionService {

	/**
	 * volatile lets the double-checked creation in getInstance hand a fully built object to other
	 * threads.
	 */
	private static volatile  SpeechRecognitionLib instance;
	
	private  SpeechRecognitionService  speechRecognitionService;
	
	private SpeechRecognitionLib(){
		MLog.setLogTag("SpeechRecognition");
		speechRecognitionService = new SpeechRecognitionServiceImpl();
	}
	
	public static SpeechRecognitionLib getInstance(){
		if(instance == null){
			synchronized (SpeechRecognitionLib.class) {
				if(instance == null){
					instance = new SpeechRecognitionLib();
				}
			}
		}
		return instance;
	}

	@Override
	public void init(Context context,SpeechParams speechParams) {
		// The service's background work takes the context from CommonLib, not from its argument,
		// so it must be stored here before delegating.
		CommonLib.getInstance().setContext(context);
		// A null argument is replaced by the builder's defaults, so the service never receives
		// null.
		if(speechParams == null){
			speechParams = SpeechParams.create().builder();
		}
		
		speechRecognitionService.init(context, speechParams);
		
	}
	
	@Override
	public void release() {
		speechRecognitionService.release();
	}
	
	@Override
	public void startGenderRecongnition(RecongnitionParam param,
			RecognitionCallback callback) {
		speechRecognitionService.startGenderRecongnition(param, callback);
	}

	@Override
	public void stopGenderRecongnition() {
		speechRecognitionService.stopGenderRecongnition();
	}

}
