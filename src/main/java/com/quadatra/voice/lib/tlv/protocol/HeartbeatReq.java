/*
 * Keep-alive request body for the TLV protocol: a send time under tag 1 and a session id under tag
 * 2.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Sent only (no @TlvMsg): an incoming 153 decodes as HeartbeatResp.
 */
public class HeartbeatReq extends TlvSignal {

    /**
     * Uses the same tag 1 as HeartbeatResp's timestamp, so the echoed value can be compared with
     * the one sent.
     */
    @TlvBodyField(tag = 1)
    private long timestamp;

    /**
     * A String, so it stays null unless set before sending.
     */
    @TlvBodyField(tag = 2)
    private String sessionId;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
