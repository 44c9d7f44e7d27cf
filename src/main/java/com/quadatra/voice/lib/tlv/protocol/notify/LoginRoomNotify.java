/*
 * Notice, message code 7, about a user's room login, with a type code and the app, room and user
 * ids.
 */
package com.quadatra.voice.lib.tlv.protocol.notify;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

@TlvMsg(msgCode = 7)
public class LoginRoomNotify extends TlvSignal {

    /**
     * type takes tag 1, which moves appId, roomId and userId to tags 2 to 4, one higher than in
     * LogoutRoomNotify.
     */
    @TlvBodyField(tag = 1)
    private Integer type;

    @TlvBodyField(tag = 2)
    private String appId;

    @TlvBodyField(tag = 3)
    private String roomId;

    @TlvBodyField(tag = 4)
    private String userId;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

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
