/*
 * Holds shared settings in one lazily created instance, each read and written through plain
 * getters and setters. appId, accountId, token and deviceId start as empty strings, while userId,
 * secret, host and region stay null until set. getYunvaId and setYunvaId are a second pair of
 * accessors for the same field as getAccountId and setAccountId.
 */
package com.quadatra.voice.lib.common;

/**
 * 单例模式保存 appId、accountId 与 token 等信息<br/>
 */
public class AppConfig2 {

    /**
     * volatile so that, together with the double check in getInstance, another thread never sees a
     * partly built object.
     */
    private static volatile AppConfig2 instance;
    private String appId = "";
    private String accountId = "";
    /**
     * volatile so a token set on one thread is read by other threads without locking.
     */
    private volatile String token = "";
    private String userId;
    private String secret;
    private String host;
    private String region;
    private String deviceId = "";

    private AppConfig2() {

    }

    public static AppConfig2 getInstance() {

        // The outer check skips the lock once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (instance == null) {

            synchronized (AppConfig2.class) {

                if (instance == null) {
                    instance = new AppConfig2();
                }
            }
        }

        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getRegion() {

        return region;
    }

    public void setRegion(String region) {

        this.region = region;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getYunvaId() {
        return accountId;
    }

    public void setYunvaId(String yunvaId) {
        this.accountId = yunvaId;
    }

}
