/*
 * Set up the same way as the v1 store, but over the vl TlvSignal base type and the vl
 * TlvSignalTransformer.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.BaseTlvStore;

/**
 * Looks classes up by (moduleId, msgCode); the 10-byte header carries no moduleId, so a whole
 * packet is looked up under the header's moduleId, 0 unless set.
 */
public class DefaultTlvStore extends BaseTlvStore {

    public DefaultTlvStore() {
        super(TlvSignal.class, new TlvSignalTransformer());
    }
}
