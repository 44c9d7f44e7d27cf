/*
 * Mic request, id 5. micType is a nullable Byte with only a getter.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 5: mic up (micType 1) or down (0).
 */
public class MicReq extends BaseMessage {

    private Byte micType;

    public MicReq() {
        super(5);
    }

    public Byte getMicType() {
        return micType;
    }
}
