/*
 * Carries the mic list that answers a query.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import java.util.List;

/**
 * Message 16: the answer to MicQueryList.
 */
public class MicQueryListRes extends BaseMessage {

    /**
     * Null until set; the list is kept as given, not copied.
     */
    private List<MicInfo> micInfoList;

    public MicQueryListRes() {
        // Message id 16 goes to BaseMessage.
        super(16);
    }

    public List<MicInfo> getMicInfoList() {
        return micInfoList;
    }

    public void setMicInfoList(List<MicInfo> micInfoList) {
        this.micInfoList = micInfoList;
    }
}
