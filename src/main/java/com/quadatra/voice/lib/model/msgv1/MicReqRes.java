/*
 * Reply to a v1 mic request, id 6. micType is a Byte here, so an unset value reads null, not the 0
 * of the msg package version.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 6: the result of a MicReq.
 */
public class MicReqRes extends BaseRevMessage {

    private Byte micType;

    public MicReqRes() {
        super(6);
    }

    public Byte getMicType() {
        return micType;
    }

    public void setMicType(Byte micType) {
        this.micType = micType;
    }
}
