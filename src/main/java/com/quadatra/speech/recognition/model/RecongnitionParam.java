/*
 * Plain request bean. recognitionType starts at 0, so a request without setRecognitionType selects
 * the microphone, and filePath holds either a local path or a URL depending on the type.
 */
package com.quadatra.speech.recognition.model;

/**
 * One recognition request: type 0 records from the microphone, 1 reads the local file at
 * filePath, 2 downloads the URL in filePath; ext comes back in every result and error.
 */
public class RecongnitionParam {

	private int recognitionType;
	private String filePath;
	private String ext;

	public int getRecognitionType() {
		return recognitionType;
	}

	public void setRecognitionType(int recognitionType) {
		this.recognitionType = recognitionType;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}
}
