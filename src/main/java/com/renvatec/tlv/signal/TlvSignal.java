/*
 * Base class giving each V2 message a header slot, which TlvManager reads on encode and sets on
 * decode.
 */
package com.renvatec.tlv.signal;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.header.TlvAccessHeader;

/**
 * Base of the V2 messages (com.quadatra.voice.lib.tlv.protocol).
 */
public abstract class TlvSignal implements Tlvable {

    /**
     * Null until set; encodeData needs it, and decode fills it whenever it returns a signal.
     */
    protected TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }
}
