/*
 * Bodiless v1 keep-alive reply, with the same moduleId and code 2.
 */
package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

@TlvMsg(moduleId = 46080, msgCode = 2)
public class HeartbeatResp extends TlvSignal {
}
