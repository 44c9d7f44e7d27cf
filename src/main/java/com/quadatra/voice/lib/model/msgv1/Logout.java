/*
 * Leave-room request with no body beyond its id 3 and serial number.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseMessage;

/**
 * V1 message 3: leave the room.
 */
public class Logout extends BaseMessage {

    public Logout() {
        super(3);
    }
}
