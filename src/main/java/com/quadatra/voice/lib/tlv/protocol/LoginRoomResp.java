/*
 * Room login reply, message code 2. It gives a result and text, then the UDP host and port and a
 * session id.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

@TlvMsg(msgCode = 2)
public class LoginRoomResp extends TlvSignal {

    /**
     * Integer, so a missing result stays null, and comparing it to an int without a null check
     * throws NullPointerException.
     */
    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    @TlvBodyField(tag = 3)
    private String udpHost;

    /**
     * udpPort is an Integer too and is null unless set, so check it before opening a socket with
     * it.
     */
    @TlvBodyField(tag = 4)
    private Integer udpPort;

    /**
     * A String that stays null unless set.
     */
    @TlvBodyField(tag = 5)
    private String sessionId;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getUdpHost() {
        return udpHost;
    }

    public void setUdpHost(String udpHost) {
        this.udpHost = udpHost;
    }

    public Integer getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(Integer udpPort) {
        this.udpPort = udpPort;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
