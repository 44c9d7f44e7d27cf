/*
 * Holds one code and its text; both are set once in the constructor and have no getters.
 */
package com.quadatra.voice.lib.model;

/**
 * A status or error code with its text, as the JS bridges hand it to the page.
 */
public class Info {

    private int code;
    private String info;

    public Info(int code, String info) {
        this.code = code;
        this.info = info;
    }
}
