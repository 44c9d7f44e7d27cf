/*
 * Holds result, msg, troopsId, token, host and port on tags 1 to 6 under module 45824, code 2.
 * Everything but result and port is a String, and every field stays null until set.
 */
package com.quadatra.voice.lib.tlv.protocolv1.info;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * msgCode chosen here; nothing in the tree names it.
 */
@TlvMsg(moduleId = 45824, msgCode = 2)
public class GetTroopsInfoResp extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer result;

    @TlvBodyField(tag = 2)
    private String msg;

    /**
     * troopsId has the same String type as the troopsId fields of LogoutReq, MicReq, ShutupReq and
     * GetTroopsListReq, so a value read here can be passed to their setters unchanged.
     */
    @TlvBodyField(tag = 3)
    private String troopsId;

    @TlvBodyField(tag = 4)
    private String token;

    @TlvBodyField(tag = 5)
    private String host;

    /**
     * port is an Integer, so nothing limits it to 0 to 65535, and when it is unset, unboxing
     * getPort() into an int throws NullPointerException.
     */
    @TlvBodyField(tag = 6)
    private Integer port;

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

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
