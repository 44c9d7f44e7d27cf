/*
 * Declares the two-way converter for a single body-field value. Both directions receive the
 * field's metadata and the store along with the value.
 */
package com.renvatec.tlv.transform;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;

/**
 * Converts one value of a body field. encode returns the whole element (tag, 2-byte length,
 * value) or null to leave it out; decode gets the value bytes only. A List field is handled one
 * item at a time.
 */
public interface Transformer<S, T> {

    T encode(S value, TlvFieldMeta fieldMeta, TlvStore store) throws Exception;

    S decode(T value, TlvFieldMeta fieldMeta, TlvStore store) throws Exception;
}
