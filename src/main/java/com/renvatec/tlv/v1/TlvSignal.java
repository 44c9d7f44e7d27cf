/*
 * Base for v1 messages that carry their own header and read the module and code from it.
 */
package com.renvatec.tlv.v1;

import com.renvatec.tlv.Tlvable;

/**
 * Base of the v1 messages; the codes are read from the header the message carries.
 */
public abstract class TlvSignal implements Tlvable {

    protected TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }

    public int getMsgCode() {
        // Needs a header set first; without one this throws NullPointerException.
        return header.getMsgCode();
    }

    public int getModuleId() {
        return header.getModuleId();
    }
}
