/*
 * Lets the codec and transformers ask for a class's tag-to-field map and for the class behind a
 * received code, without knowing how either was collected.
 */
package com.renvatec.tlv;

import com.renvatec.tlv.meta.TlvFieldMeta;

import java.util.Map;

/**
 * What the codec knows about the message classes: the body fields of each class, keyed by tag,
 * and the class registered for a (moduleId, msgCode) pair.
 */
public interface TlvStore {

    /**
     * TlvCodec iterates and queries the result directly, so an implementation must return a map,
     * possibly empty, never null.
     */
    Map<Integer, TlvFieldMeta> getTlvFieldMeta(Class<?> type);

    /**
     * Returns null when no class is registered for the pair.
     */
    Class<?> getTlvClass(int moduleId, int msgCode);
}
