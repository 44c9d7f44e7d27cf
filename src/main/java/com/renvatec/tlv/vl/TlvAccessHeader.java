/*
 * Holds the fixed ten-byte message header: version and encryption flag take one byte each, total
 * length and message code two-byte shorts, and message id a four-byte int, ordered by their
 * @TlvHeaderField index (1+1+2+2+4 = 10, matching HEADER_LENGTH). The int accessors for length and
 * message code narrow to short on write and widen on read, returning 0 when the field is null.
 * moduleId carries no header index.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;

import java.io.Serializable;

public class TlvAccessHeader implements Tlvable, Serializable {

	/**
	 * 通信包头字段占用的字节数
	 */
	public static final byte HEADER_LENGTH = 10;

	public static final byte CLIENT_VERSION = 1;

	public static final byte COMPRESS_FLAG = 0;

	public static final byte ENCRYPT_FLAG = 0;

	@TlvHeaderField(index = 1) private Byte version = -1;// 版本号

	@TlvHeaderField(index = 2) private Byte encrypted = -1;// 是否加密标志

	@TlvHeaderField(index = 3) private Short length = -1;// 总长（头+包体）

	@TlvHeaderField(index = 4) private Short msgCode = -1;// 消息代码

	@TlvHeaderField(index = 5) private Integer msgId = -1;// 消息Id

	private Integer moduleId = 0 ;

	public Integer getModuleId() {
		return moduleId;
	}

	public void setModuleId(Integer moduleId) {
		this.moduleId = moduleId;
	}

	public Byte getVersion() {
		return version;
	}

	public void setVersion(Byte version) {
		this.version = version;
	}

	public Byte getEncrypted() {
		return encrypted;
	}

	public void setEncrypted(Byte encrypted) {
		this.encrypted = encrypted;
	}

	public Integer getLength() {
		if (length == null){
			return 0 ;
		}
		return length.intValue();
	}

	/**
	 * Narrowing keeps only the low 16 bits, so setLength(40000) stores -25536 and getLength then
	 * returns -25536; a null argument throws NullPointerException when unboxed.
	 */
	public void setLength(Integer length) {
		this.length = (short) length.intValue();
	}

	public Integer getMsgCode() {
		if (msgCode == null){
			return 0 ;
		}
		return msgCode.intValue();
	}

	public void setMsgCode(Integer msgCode) {
		this.msgCode = (short) msgCode.intValue();
	}

	public Integer getMsgId() {
		return msgId;
	}

	public void setMsgId(Integer msgId) {
		this.msgId = msgId;
	}

	@Override
	public String toString() {
		return "TlvAccessHeader{" +
				"version=" + version +
				", encrypted=" + encrypted +
				", length=" + length +
				", msgCode=" + msgCode +
				", msgId=" + msgId +
				", moduleId=" + moduleId +
				'}';
	}
}
