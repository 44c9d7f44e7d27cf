/*
 * Plain holder for a recognition request's settings: an integer result and app id, app key and
 * secret strings, and an audio format string, each with a getter and setter.
 */
package com.quadatra.voice.lib.http.model;

public class Recparam {
	
	/**
	 * Each of the two constants equals its own name; nothing in this class reads them.
	 */
	public static final String baiduAsrVersion1 = "baiduAsrVersion1";
	public static final String baiduAsrVersion2 = "baiduAsrVersion2";
	
	private int result; //识别结果
	private int bAppId; //应用id
	private String bAppKey;
	private String bAppSecret; //密钥
	private String format; //音频格式 pcm amr wav opus 
	public void setResult(int result) {
		this.result = result;
	}
	public int getResult() {
		return result;
	}
	public void setBAppId(int bAppId) {
		this.bAppId = bAppId;
	}
	public int getBAppId() {
		return bAppId;
	}
	public void setBAppKey(String bAppKey) {
		this.bAppKey = bAppKey;
	}
	public String getBAppKey() {
		return bAppKey;
	}
	public void setBAppSecret(String bAppSecret) {
		this.bAppSecret = bAppSecret;
	}
	public String getBAppSecret() {
		return bAppSecret;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	

}
