package com.quadatra.voice.lib.tlv.protocolv1.message;

import com.renvatec.tlv.v1.TlvSignal;

/**
 * Registered only; nothing in the tree sends or reads it.
 */
public class MixVoiceMessage extends TlvSignal {
}
