package com.renvatec.tlv;

/**
 * Marks the classes the TLV codec reads and writes: headers and signals.
 */
public interface Tlvable {
}
