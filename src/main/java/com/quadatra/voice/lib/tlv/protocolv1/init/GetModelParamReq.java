/*
 * A request carrying six String fields under tags 1 to 6, registered under (moduleId 45824,
 * msgCode 19). With BaseTlvStore and TlvCodec, each set field becomes one element in tag order,
 * with its value as UTF-8 behind a 1-byte tag and a 2-byte length. Fields left null are not sent,
 * and on decode a missing tag leaves its field null.
 */
package com.quadatra.voice.lib.tlv.protocolv1.init;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 45824, msgCode = 19)
public class GetModelParamReq extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String appId;

    @TlvBodyField(tag = 2)
    private String factory;

    @TlvBodyField(tag = 3)
    private String model;

    @TlvBodyField(tag = 4)
    private String sdkAppId;

    /**
     * A three-character ASCII value takes six bytes: tag 5, a length of 3 in two bytes, then the
     * text.
     */
    @TlvBodyField(tag = 5)
    private String sdkVersion;

    @TlvBodyField(tag = 6)
    private String osVersion;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getFactory() {
        return factory;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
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

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
}
