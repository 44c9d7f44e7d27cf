/*
 * Holds an Integer result, a String msg and a List of Strings on tags 1 to 3 under module 46080,
 * code 32.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

import java.util.List;

/**
 * Each of thirdUsers is a JSON string.
 */
@TlvMsg(moduleId = 46080, msgCode = 32)
public class GetTroopsListResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    @TlvBodyField(tag = 3)
    private List<String> thirdUsers;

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

    /**
     * Returns the stored list reference itself, not a copy, so changes a caller makes to it show
     * in this object.
     */
    public List<String> getThirdUsers() {
        return thirdUsers;
    }

    /**
     * Stores the given list reference as is; null and empty lists are both accepted, and later
     * changes to the caller's list show here.
     */
    public void setThirdUsers(List<String> thirdUsers) {
        this.thirdUsers = thirdUsers;
    }
}
