/*
 * Room login request, message code 1. It identifies the app, user and room, then describes the
 * client's OS, app build and device. Each field is bound to a body tag from 1 to 10. A value's
 * place in the message comes from those tag numbers, so renumbering a tag changes what the other
 * side reads.
 */
package com.quadatra.voice.lib.tlv.protocol;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.signal.TlvSignal;

/**
 * Code 1 must stay distinct from the other codes registered in this package: 2, 3, 4, 5, 6, 7, 9,
 * 21, 22 and 153.
 */
@TlvMsg(msgCode = 1)
public class LoginRoomReq extends TlvSignal {

    /**
     * appId, userId and roomId take tags 1 to 3 in the same order LogoutRoomReq uses, so values
     * from a login can be copied into a logout one to one.
     */
    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String userId;

    @TlvBodyField(tag = 3)
    private String roomId;

    /**
     * The OS and app fields are plain Strings with no defaults, so any left unset stays null.
     */
    @TlvBodyField(tag = 4)
    private String osType;

    @TlvBodyField(tag = 5)
    private String osVersion;

    @TlvBodyField(tag = 6)
    private String appVesion;

    /**
     * Tags 7 to 10 hold the create* device values, each as a String.
     */
    @TlvBodyField(tag = 7)
    private String createUuid;

    @TlvBodyField(tag = 8)
    private String createImei;

    @TlvBodyField(tag = 9)
    private String createModel;

    @TlvBodyField(tag = 10)
    private String createMac;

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

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVesion() {
        return appVesion;
    }

    public void setAppVesion(String appVesion) {
        this.appVesion = appVesion;
    }

    public String getCreateUuid() {
        return createUuid;
    }

    public void setCreateUuid(String createUuid) {
        this.createUuid = createUuid;
    }

    public String getCreateImei() {
        return createImei;
    }

    public void setCreateImei(String createImei) {
        this.createImei = createImei;
    }

    public String getCreateModel() {
        return createModel;
    }

    public void setCreateModel(String createModel) {
        this.createModel = createModel;
    }

    public String getCreateMac() {
        return createMac;
    }

    public void setCreateMac(String createMac) {
        this.createMac = createMac;
    }
}
