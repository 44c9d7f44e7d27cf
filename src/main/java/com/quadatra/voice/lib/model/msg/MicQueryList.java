/*
 * Carries no fields, only message id 9.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * Message 9: asks for the users heard on the mic lately.
 */
public class MicQueryList extends BaseMessage {

    public MicQueryList() {
        super(9);
    }
}
