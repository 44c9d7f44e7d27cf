/*
 * Holds nine String body fields on tags 1 to 9 in field order under module 45824, code 1: appId,
 * seq, SDK ids, device ids and OS details. All are null until set, and none is checked for format.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 45824, msgCode = 1)
public class GetTroopsInfoReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String appId;

    /**
     * seq is a String, not a number, so this class does no ordering or incrementing; any value
     * given is stored as is.
     */
    @TlvBodyField(tag = 2)
    private String seq;

    @TlvBodyField(tag = 3)
    private String sdkAppId;

    @TlvBodyField(tag = 4)
    private String sdkAppVersion;

    /**
     * imei, imsi and mac sit on tags 5 to 7 here, while GetGmgcUserInfoReq puts them on 3 to 5 and
     * RegisterReq on 7 to 9.
     */
    @TlvBodyField(tag = 5)
    private String imei;

    @TlvBodyField(tag = 6)
    private String imsi;

    @TlvBodyField(tag = 7)
    private String mac;

    @TlvBodyField(tag = 8)
    private String osType;

    @TlvBodyField(tag = 9)
    private String osVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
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
}
