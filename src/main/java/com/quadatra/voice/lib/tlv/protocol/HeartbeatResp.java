/*
 * Decoded reply to a heartbeat, registered under message code 153.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Echoes the timestamp of the HeartbeatReq it answers.
 */
@TlvMsg(msgCode = 153)
public class HeartbeatResp extends TlvSignal {

    /**
     * Primitive long, so it reads 0 until a value is assigned.
     */
    @TlvBodyField(tag = 1)
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
