/*
 * Read-only: the fields have getters but no setters.
 */
package com.quadatra.voice.lib.model;

/**
 * A page the robot chat asks to open: skipType "1" in the in-app browser, "2" in the browser app.
 */
public class JumpParam {

    private String url;
    /**
     * A String, so compare it with "1" or "2" as text.
     */
    private String skipType;

    public String getUrl() {
        return url;
    }

    public String getSkipType() {
        return skipType;
    }
}
