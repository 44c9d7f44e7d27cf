/*
 * Holds fourteen String body fields on tags 1 to 14 in field order under module 8192, code 1: app
 * and channel ids, then device hardware details, device ids, OS details and SDK ids. Every field
 * is a String, so no length or format is checked, and any field never set stays null.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 8192, msgCode = 1)
public class RegisterReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String appVersion;

    @TlvBodyField(tag = 3)
    private String channelId;

    /**
     * cpuType, display, factory and model are carried only by this class among those here.
     */
    @TlvBodyField(tag = 4)
    private String cpuType;

    @TlvBodyField(tag = 5)
    private String display;

    @TlvBodyField(tag = 6)
    private String factory;

    /**
     * imei, imsi and mac are on tags 7 to 9 here but on other tags in AuthReq, ThirdAuthReq and
     * the info requests of modules 10496 and 45824, so they must be set by name, not by tag.
     */
    @TlvBodyField(tag = 7)
    private String imei;

    @TlvBodyField(tag = 8)
    private String imsi;

    @TlvBodyField(tag = 9)
    private String mac;

    @TlvBodyField(tag = 10)
    private String model;

    /**
     * osType and osVersion are on tags 11 and 12 here, while GetTroopsInfoReq and
     * GetGmgcUserInfoReq use 8 and 9 for them.
     */
    @TlvBodyField(tag = 11)
    private String osType;

    @TlvBodyField(tag = 12)
    private String osVersion;

    @TlvBodyField(tag = 13)
    private String sdkAppId;

    /**
     * This field is sdkVersion, while GetTroopsInfoReq and GetGmgcUserInfoReq name theirs
     * sdkAppVersion; code copying between them must map the names by hand.
     */
    @TlvBodyField(tag = 14)
    private String sdkVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getCpuType() {
        return cpuType;
    }

    public void setCpuType(String cpuType) {
        this.cpuType = cpuType;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getFactory() {
        return factory;
    }

    public void setFactory(String factory) {
        this.factory = factory;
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

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }
}
