/*
 * Runtime-retained marker that TlvCodec uses to pick header fields and put them in order.
 */
package com.renvatec.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A header field; headers are written in index order, each field as wide as its type.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvHeaderField {
    /**
     * Only relative order counts, so gaps such as 1, 3, 7 give the same layout as 1, 2, 3. With
     * equal indexes the order follows getDeclaredFields, which is unspecified.
     */
    int index();
}
