/*
 * Plain error bean. Branch on errorCode, because errorInfo is free text; a new instance has code
 * 0, which is none of the listed codes.
 */
package com.quadatra.speech.recognition.model;

/**
 * A failed recognition: 1000 busy, 1001 empty path or URL, 1004 no record permission, 1005 no
 * result from the file or an unknown type, 1006 download failed; ext as the request set it.
 */
public class RecognitionError {

	private int errorCode;
	private String errorInfo;
	private String ext;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}
}
