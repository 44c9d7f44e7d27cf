package com.quadatra.voice.lib.tlv.protocolv1;

import com.renvatec.tlv.annotation.TlvMsg;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * msgCode chosen here; nothing in the tree names it.
 */
@TlvMsg(moduleId = 46080, msgCode = 34)
public class TroopsKickOutNotify extends TlvSignal {
}
