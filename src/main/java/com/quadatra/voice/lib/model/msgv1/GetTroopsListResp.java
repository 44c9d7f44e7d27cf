package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

import java.util.List;

public class GetTroopsListResp extends BaseRevMessage{

    private List<UserMicInfo> userMicInfos;

    public GetTroopsListResp(){
        super(8);
    }

    /**
     * The list stays null until it is set.
     */
    public List<UserMicInfo> getUserMicInfos() {
        return userMicInfos;
    }

    public void setUserMicInfos(List<UserMicInfo> userMicInfos) {
        this.userMicInfos = userMicInfos;
    }
}
