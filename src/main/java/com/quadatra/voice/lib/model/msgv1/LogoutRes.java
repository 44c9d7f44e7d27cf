/*
 * Reply to a Logout: id 4 plus the inherited result code and text.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 4: the result of a Logout.
 */
public class LogoutRes extends BaseRevMessage {

    public LogoutRes() {
        super(4);
    }
}
