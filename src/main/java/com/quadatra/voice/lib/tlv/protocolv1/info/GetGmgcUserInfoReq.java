/*
 * Holds eleven String body fields on tags 1 to 11 in field order under module 10496, code 25.
 * Since every value, versions and ids included, is a String, no format is checked, and a field
 * never set stays null.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 10496, msgCode = 25)
public class GetGmgcUserInfoReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String tt;

    @TlvBodyField(tag = 2)
    private String appId;

    /**
     * imei, imsi and mac are on tags 3 to 5 here but on 5 to 7 in GetTroopsInfoReq, so the same
     * names do not share tags across classes.
     */
    @TlvBodyField(tag = 3)
    private String imei;

    @TlvBodyField(tag = 4)
    private String imsi;

    @TlvBodyField(tag = 5)
    private String mac;

    @TlvBodyField(tag = 6)
    private String channelId;

    @TlvBodyField(tag = 7)
    private String appVersion;

    /**
     * osType and osVersion use tags 8 and 9, the same tag numbers GetTroopsInfoReq gives them.
     */
    @TlvBodyField(tag = 8)
    private String osType;

    @TlvBodyField(tag = 9)
    private String osVersion;

    /**
     * sdkAppId and sdkAppVersion are on tags 10 and 11 here but on 3 and 4 in GetTroopsInfoReq;
     * RegisterReq has sdkAppId on tag 13 and names its version field sdkVersion instead.
     */
    @TlvBodyField(tag = 10)
    private String sdkAppId;

    @TlvBodyField(tag = 11)
    private String sdkAppVersion;

    public String getTt() {
        return tt;
    }

    public void setTt(String tt) {
        this.tt = tt;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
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
}
