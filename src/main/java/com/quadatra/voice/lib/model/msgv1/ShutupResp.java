/*
 * Reply to a mute request, id 37, holding just the inherited result and text.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 37: the result of a ShutupReq.
 */
public class ShutupResp extends BaseRevMessage {

    public ShutupResp() {
        super(37);
    }
}
