/*
 * Holds an Integer result on tag 1 and a String msg on tag 2 under module 46080, code 6, the same
 * two-field layout several other classes here use, with both fields null until set.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 6)
public class LogoutResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
