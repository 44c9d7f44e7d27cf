/*
 * Runtime-retained class marker that BaseTlvStore.addTypeMetaCache reads to map this pair to the
 * class.
 */
package com.renvatec.tlv.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The codes a received message class is looked up by.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TlvMsg {
    /**
     * Only its low 16 bits take part in the lookup key.
     */
    int moduleId() default 0;

    int msgCode();
}
