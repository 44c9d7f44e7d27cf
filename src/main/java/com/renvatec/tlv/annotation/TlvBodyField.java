/*
 * Marks a field as part of a message body; runtime retention lets BaseTlvStore find it by
 * reflection.
 */
package com.renvatec.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A body field and its tag (1 to 255, unique within the class). Fields without it are not sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TlvBodyField {
    /**
     * Written as one byte, so a tag above 255 keeps only its low 8 bits: 257 goes out as 1.
     */
    int tag();
}
