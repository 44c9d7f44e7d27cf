/*
 * Holds a Long yunvaId and nine Strings on tags 1 to 10 in field order under module 8192, code 81:
 * third-party ids, device ids, the app id and OS and network details. Every field is null until
 * set, and no value is checked.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 8192, msgCode = 81)
public class ThirdAuthReq extends TlvSignal {

    /**
     * yunvaId is on tag 1 here as in AuthReq, but what follows differs; thirdId and thirdUserName
     * on tags 3 and 4 have no counterpart in AuthReq.
     */
    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String t;

    @TlvBodyField(tag = 3)
    private String thirdId;

    @TlvBodyField(tag = 4)
    private String thirdUserName;

    /**
     * imei, imsi, mac, appId and osType sit on tags 5 to 9, two higher than in AuthReq.
     */
    @TlvBodyField(tag = 5)
    private String imei;

    @TlvBodyField(tag = 6)
    private String imsi;

    @TlvBodyField(tag = 7)
    private String mac;

    @TlvBodyField(tag = 8)
    private String appId;

    @TlvBodyField(tag = 9)
    private String osType;

    /**
     * networkType is on tag 10 here and on tag 9 in AuthReq, which puts appVersion, absent here,
     * on tag 8.
     */
    @TlvBodyField(tag = 10)
    private String networkType;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getThirdId() {
        return thirdId;
    }

    public void setThirdId(String thirdId) {
        this.thirdId = thirdId;
    }

    public String getThirdUserName() {
        return thirdUserName;
    }

    public void setThirdUserName(String thirdUserName) {
        this.thirdUserName = thirdUserName;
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }
}
