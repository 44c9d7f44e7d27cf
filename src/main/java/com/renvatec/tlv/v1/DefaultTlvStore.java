/*
 * A BaseTlvStore built over TlvSignal as its base type, with a TlvSignalTransformer instance.
 */
package com.renvatec.tlv.v1;

import com.renvatec.tlv.BaseTlvStore;

/**
 * Looks classes up by (moduleId, msgCode): the v1 codes repeat across modules.
 */
public class DefaultTlvStore extends BaseTlvStore {

    public DefaultTlvStore() {
        super(TlvSignal.class, new TlvSignalTransformer());
    }
}
