/*
 * A request with no body: only its fixed id 7 and the inherited serial number travel.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 7: asks for the room's member list (answered by GetTroopsListResp, 8).
 */
public class GetTroopsListReq extends BaseMessage {

    public GetTroopsListReq() {
        super(7);
    }
}
