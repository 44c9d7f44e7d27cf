/*
 * A received message that carries a list of UserMicInfo entries and passes the value 8 to the
 * BaseRevMessage constructor.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

import java.util.List;

public class GetTroopsListResp extends BaseRevMessage{

    private List<UserMicInfo> userMicInfos;

    public GetTroopsListResp(){
        super(8);
    }

    public List<UserMicInfo> getThirdUsers() {
        // Returns the stored list reference itself, which is null until setThirdUsers has been
        // called.
        return userMicInfos;
    }

    public void setThirdUsers(List<UserMicInfo> userMicInfos) {
        this.userMicInfos = userMicInfos;
    }
}
