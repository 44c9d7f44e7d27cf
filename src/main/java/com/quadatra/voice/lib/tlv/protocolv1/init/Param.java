/*
 * One name/value pair of strings under tags 1 and 2, with no @TlvMsg, so no store maps a code to
 * it; it travels as an item in another message's list.
 */
package com.quadatra.voice.lib.tlv.protocolv1.init;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * One voice parameter, nested in GetModelParamResp.
 */
public class Param extends TlvSignal {

    @TlvBodyField(tag = 1)
    private String name;

    @TlvBodyField(tag = 2)
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
