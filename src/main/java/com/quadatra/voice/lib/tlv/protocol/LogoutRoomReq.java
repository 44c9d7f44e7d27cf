/*
 * Room logout request, message code 3, naming the app, user and room under tags 1 to 3.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

@TlvMsg(msgCode = 3)
public class LogoutRoomReq extends TlvSignal {

    /**
     * Same three tags, in the same order, as the first three of LoginRoomReq.
     */
    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String userId;

    @TlvBodyField(tag = 3)
    private String roomId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
