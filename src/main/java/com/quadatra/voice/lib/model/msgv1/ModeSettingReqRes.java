/*
 * Reply to a mode-setting request, id 23, with only the inherited result and text.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseRevMessage;

/**
 * V1 message 23: the result of a ModeSettingReq.
 */
public class ModeSettingReqRes extends BaseRevMessage {

    public ModeSettingReqRes() {
        super(23);
    }
}
