/*
 * Plain bean with no validation: the strings stay null and env stays 0 until the setters are
 * called.
 */
package com.quadatra.udprealtime.u3d.api.mode;

/**
 * What the Unity bridge keeps of its init and login: app, env, room and user.
 */
public class Info {

    private String appId;
    /**
     * env is a plain int; no named values are defined for it here.
     */
    private int env;
    private String roomId;
    private String userId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public int getEnv() {
        return env;
    }

    public void setEnv(int env) {
        this.env = env;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
