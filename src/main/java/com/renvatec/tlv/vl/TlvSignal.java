/*
 * Base class for messages, carrying a result code and message plus the header that
 * TlvManagerVL.decode attaches. The static helpers read message code and module id from the
 * subclass's @TlvMsg annotation, which buildHeader(TlvSignal) uses to build an outgoing header.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvMsg;

public abstract class TlvSignal implements Tlvable {

    /**
     * 响应错误码
     */
    private int resultCode = 0;

    private String resultMsg = "";

    protected TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /**
     * Reads the attached header, so it throws NullPointerException until setHeader has been
     * called.
     */
    public int getMsgCode() {
        return header.getMsgCode();
    }

    public static Integer getModuleId(TlvSignal tlvSignal) {
        return tlvSignal.getClass().getAnnotation(TlvMsg.class).moduleId();
    }

    public static Integer getMsgCode(TlvSignal tlvSignal) {
        return tlvSignal.getClass().getAnnotation(TlvMsg.class).msgCode();
    }
}
