/*
 * Holds yunvaId, nickname, mode and leaderMode under module 46080, code 23. ModeSettingReq, code
 * 21, carries the same four names with the same types but in another tag order, so copying between
 * the two must go by field name, not by tag.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvBodyField;
import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 23)
public class ModeChangeNotify extends TlvSignal {

    @TlvBodyField(tag = 1)
    private Long yunvaId;

    @TlvBodyField(tag = 2)
    private String nickname;

    /**
     * mode is tag 3 and leaderMode tag 4 here, while ModeSettingReq puts them on tags 1 and 2.
     */
    @TlvBodyField(tag = 3)
    private Byte mode;

    @TlvBodyField(tag = 4)
    private Byte leaderMode;

    public Long getYunvaId() {
        return yunvaId;
    }

    public void setYunvaId(Long yunvaId) {
        this.yunvaId = yunvaId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Byte getMode() {
        return mode;
    }

    public void setMode(Byte mode) {
        this.mode = mode;
    }

    public Byte getLeaderMode() {
        return leaderMode;
    }

    public void setLeaderMode(Byte leaderMode) {
        this.leaderMode = leaderMode;
    }
}
