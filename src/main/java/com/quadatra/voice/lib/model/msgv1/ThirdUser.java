package com.quadatra.voice.lib.model.msgv1;

/**
 * The game's own user: its uid and nickname.
 */
public class ThirdUser {

    private String uid;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
