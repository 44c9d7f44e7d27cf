/*
 * builder() returns the same instance on every call, so repeated builds share one object.
 */
package com.quadatra.speech.recognition.model;

/**
 * Settings for SpeechRecognitionLib.init, built with create()...builder(); it holds none yet.
 */
public class SpeechParams {

	public static Builder create() {
		return new Builder();
	}

	public static class Builder {
		private SpeechParams params = new SpeechParams();

		public SpeechParams builder() {
			return params;
		}
	}
}
