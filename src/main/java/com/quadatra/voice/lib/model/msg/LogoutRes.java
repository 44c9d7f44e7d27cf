/*
 * Holds a logout result from BaseRevMessage.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * Message 4: the result of a Logout.
 */
public class LogoutRes extends BaseRevMessage {

    public LogoutRes() {
        super(4);
    }
}
