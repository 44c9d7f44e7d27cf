/*
 * Game account attached to a login. uid and nickname have getters but no setters or constructor
 * that assigns them.
 */
package com.quadatra.voice.lib.model.msgv1;

/**
 * A third-party account of the Login message, parsed from the page's JSON ("uid", "nickname").
 */
public class ThirdUser {
    private String uid;
    private String nickname;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }
}
