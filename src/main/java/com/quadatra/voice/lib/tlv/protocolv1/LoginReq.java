/*
 * Login request for the v1 codec, moduleId 46080 and code 3. It names the user by a numeric
 * yunvaId and identifies the app and SDK, the client OS and versions, the troopsId, a token and
 * userInfo. Every field is a wrapper or String, so anything not set stays null.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Shares moduleId 46080 with the v1 heartbeats, so msgCode alone tells them apart: 1 and 2 for the
 * heartbeat pair and 3 here.
 */
@TlvMsg(moduleId = 46080, msgCode = 3)
public class LoginReq extends TlvSignal {

    /**
     * A Long here, while the v1 Login model keeps userId as a String, so the value must be parsed
     * when copied across, and a non-numeric id cannot go into this field.
     */
    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String appId;

    @TlvBodyField(tag = 3)
    private String sdkAppId;

    @TlvBodyField(tag = 4)
    private String sdkAppVersion;

    @TlvBodyField(tag = 5)
    private String remark;

    @TlvBodyField(tag = 6)
    private String seq;

    @TlvBodyField(tag = 7)
    private String osType;

    @TlvBodyField(tag = 8)
    private String osVersion;

    /**
     * appVersion is an Integer, while sdkAppVersion and osVersion are Strings, so a dotted version
     * text can only go in the String fields.
     */
    @TlvBodyField(tag = 9)
    private Integer appVersion;

    @TlvBodyField(tag = 10)
    private String troopsId;

    @TlvBodyField(tag = 11)
    private String token;

    /**
     * userInfo is a single String, so structured account data such as a ThirdUser's uid and
     * nickname must be turned into text before it is set here.
     */
    @TlvBodyField(tag = 12)
    private String userInfo;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSdkAppId() {
        return sdkAppId;
    }

    public void setSdkAppId(String sdkAppId) {
        this.sdkAppId = sdkAppId;
    }

    public String getSdkAppVersion() {
        return sdkAppVersion;
    }

    public void setSdkAppVersion(String sdkAppVersion) {
        this.sdkAppVersion = sdkAppVersion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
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

    public Integer getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(Integer appVersion) {
        this.appVersion = appVersion;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
    }
}
