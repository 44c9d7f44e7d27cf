/*
 * Holds type, targetYunvaId, timeout and msgType on tags 1 to 4 under module 46080, code 4117.
 * These match tags 3 to 6 of ShutupReq, code 36, in name, type and order, each two lower because
 * appId and troopsId are absent here.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 4117)
public class ShutupNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Integer type;

    @TlvBodyField(tag = 2)
    private Long targetYunvaId;

    /**
     * timeout is an Integer with no unit or range enforced here; zero and negative values are
     * stored as given.
     */
    @TlvBodyField(tag = 3)
    private Integer timeout;

    @TlvBodyField(tag = 4)
    private Integer msgType;

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getTargetYunvaId() {
        return targetYunvaId;
    }

    public void setTargetYunvaId(Long targetYunvaId) {
        this.targetYunvaId = targetYunvaId;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }
}
