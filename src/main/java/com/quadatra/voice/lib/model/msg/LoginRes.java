/*
 * Holds a login result, with its fields coming from BaseRevMessage.
 */
package com.quadatra.voice.lib.model.msg;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * Message 2: the result of a Login.
 */
public class LoginRes extends BaseRevMessage {

    public LoginRes() {
        super(2);
    }
}
