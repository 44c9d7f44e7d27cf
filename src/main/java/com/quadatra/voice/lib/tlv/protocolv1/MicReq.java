/*
 * Holds three String and Long body fields under module 46080, code 9: actionType, troopsId and
 * yunvaId on tags 1 to 3, all null until set.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 9)
public class MicReq extends TlvSignal {

    /**
     * actionType is a free String with no check, so any text set here, including null, is stored
     * and returned as given.
     */
    @TlvBodyField(tag = 1)
    private String actionType;

    @TlvBodyField(tag = 2)
    private String troopsId;

    @TlvBodyField(tag = 3)
    private Long yunvaId;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }
}
