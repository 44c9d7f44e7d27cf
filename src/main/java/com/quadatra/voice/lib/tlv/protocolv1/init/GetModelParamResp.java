/*
 * A reply with an Integer result, a String msg and a list of Param entries under tag 3, registered
 * under (45824, 20).
 */
package com.quadatra.voice.lib.tlv.protocolv1.init;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.List;

/**
 * msgCode chosen here; nothing in the tree names it.
 */
@TlvMsg(moduleId = 45824, msgCode = 20)
public class GetModelParamResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    /**
     * Each Param goes out as its own tag-3 element in list order. On decode each tag-3 element is
     * appended, so the list stays null when none arrive. BaseTlvStore gives Param the signal
     * transformer only when its signal type is a supertype of Param.
     */
    @TlvBodyField(tag = 3)
    private List<Param> params;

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

    public List<Param> getParams() {
        return params;
    }

    public void setParams(List<Param> params) {
        this.params = params;
    }
}
