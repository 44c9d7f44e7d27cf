/*
 * Holds result, msg, yunvaId and password on tags 1 to 4 under module 8192, code 2, the code one
 * above RegisterReq's.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * msgCode chosen here; nothing in the tree names it.
 */
@TlvMsg(moduleId = 8192, msgCode = 2)
public class RegisterResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    /**
     * yunvaId and password have the same types as tags 1 and 2 of AuthReq, code 3, and tag 1 of
     * ThirdAuthReq, so values read here can be set there unchanged.
     */
    @TlvBodyField(tag = 3)
    private Long yunvaId;

    @TlvBodyField(tag = 4)
    private String password;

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

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
