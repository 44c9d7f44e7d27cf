/*
 * An immutable record tying a tag to its reflected field and to the transformer BaseTlvStore chose
 * for it. TlvCodec reads and sets the field through it, and BasicTypeTransformer takes the tag
 * from it when writing an element.
 */
package com.renvatec.tlv.meta;

import com.renvatec.tlv.transform.Transformer;

import java.lang.reflect.Field;

/**
 * One body field of a message class: its tag, the field and the transformer for its values.
 */
public class TlvFieldMeta {
    private final int tag;
    /**
     * Made accessible by BaseTlvStore before it is stored here.
     */
    private final Field field;
    private final Transformer transformer;

    public TlvFieldMeta(int tag, Field field, Transformer transformer) {
        this.tag = tag;
        this.field = field;
        this.transformer = transformer;
    }

    public int getTag() {
        return tag;
    }

    public Field getField() {
        return field;
    }

    public Transformer getTransformer() {
        return transformer;
    }
}
