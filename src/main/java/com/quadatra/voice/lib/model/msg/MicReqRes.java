/*
 * Reply to a mic request, id 6: the inherited result and text plus the micType granted.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * Message 6: the result of a MicReq.
 */
public class MicReqRes extends BaseRevMessage {

    /**
     * A primitive byte, so it reads 0 until it is set.
     */
    private byte micType;

    public MicReqRes() {
        super(6);
    }

    public byte getMicType() {
        return micType;
    }

    public void setMicType(byte micType) {
        this.micType = micType;
    }
}
