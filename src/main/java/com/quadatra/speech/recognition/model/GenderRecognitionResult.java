/*
 * Plain result bean with no validation: a new instance reads gender 0 and result 0 until its
 * setters run, and neither value is one of those listed above.
 */
package com.quadatra.speech.recognition.model;

/**
 * One recognition result: gender 1 (low voice) or 2 (high voice) with result 0, or gender -1
 * with result -1 when the block gave no answer; ext as the request set it.
 */
public class GenderRecognitionResult {

	private int gender;
	private int result;
	private String ext;

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}
}
