/*
 * Member record filled through setters only, holding every value, including actionType, as a
 * String.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * A room member as the server lists it: yunva id, the game's uid and nickname, mic action.
 */
public class UserMicInfo {

    /**
     * actionType is a String here, while MicStateNotify keeps its actionType as an Integer, so a
     * value copied between them must be converted.
     */
    private String actionType;
    private String yunvaId;
    private String uid;
    private String nickname;

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setYunvaId(String yunvaId) {
        this.yunvaId = yunvaId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
