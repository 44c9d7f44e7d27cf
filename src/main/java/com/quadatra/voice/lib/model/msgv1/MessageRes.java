/*
 * Reply to a room message, id 19, holding only the inherited result and text.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 19: the server's reply to a MultiMessage.
 */
public class MessageRes extends BaseRevMessage {

    public MessageRes() {
        super(19);
    }
}
