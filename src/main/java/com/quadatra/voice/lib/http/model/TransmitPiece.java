/*
 * Mutable holder for one piece of transferred audio: its bytes and length, a tag and total,
 * success and end flags, a file id, a format and a sample rate. The format defaults to FORMAT_AMR
 * and the sample rate to 8000.
 */
package com.quadatra.voice.lib.http.model;

/**
 * 传输的数据
 */

public class TransmitPiece {
	
	public static final String FORMAT_AMR = "amr";
	public static final String FORMAT_PCM = "pcm";
	public static final String FORMAT_WAV = "wav";
	public static final String FORMAT_OPUS = "opus";
	
	/**
	 * These values pair with the int isEnd field; the setters do not check them.
	 */
	public static final int END_PIECE = 1;
	public static final int NOT_END_PIECE = 0;
	
	private int tag; 
	private int total;
	private byte[] piece;
	private boolean Success;
	/**
	 * Stored apart from the byte array, so setting one does not update the other.
	 */
	private int length;
	private int isDiscern;// 是否识别
	
	private int isEnd;    //每段是否是结束
	private String mFileId;
	private String format = FORMAT_AMR;//默认是amr格式
	/**
	 * Set only by this initializer in this class.
	 */
	private int uploadAudioSample = 8000;
	public int getTag() {
		return tag;
	}
	public void setTag(int tag) {
		this.tag = tag;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	/**
	 * The getter and the setter pass the array itself, not a copy.
	 */
	public byte[] getPiece() {
		return piece;
	}
	public boolean isSuccess() {
		return Success;
	}
	public void setSuccess(boolean success) {
		Success = success;
	}
	public void setPiece(byte[] piece) {
		this.piece = piece;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public int getIsDiscern() {
		return isDiscern;
	}
	public void setIsDiscern(int isDiscern) {
		this.isDiscern = isDiscern;
	}
	public int getIsEnd() {
		return isEnd;
	}
	public void setIsEnd(int isEnd) {
		this.isEnd = isEnd;
	}
	public String getFileId() {
		return mFileId;
	}
	public void setFileId(String mFileId) {
		this.mFileId = mFileId;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}

}
