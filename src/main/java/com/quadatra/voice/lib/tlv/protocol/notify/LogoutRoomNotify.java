/*
 * Notice, message code 9, that a user left a room, naming the app, room and user.
 */
package com.quadatra.voice.lib.tlv.protocol.notify;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

@TlvMsg(msgCode = 9)
public class LogoutRoomNotify extends TlvSignal {

    /**
     * Tags 1 to 3 run appId, roomId, userId, the order of OnMicReq and SendMessageReq, not
     * LogoutRoomReq's appId, userId, roomId.
     */
    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String roomId;

    @TlvBodyField(tag = 3)
    private String userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
