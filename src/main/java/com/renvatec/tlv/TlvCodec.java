/*
 * Turns a message object into bytes and back by reflection. The body uses the tag map a TlvStore
 * supplies, and the header uses @TlvHeaderField indexes. encodeBody walks the map in its iteration
 * order and hands each value, or each list item, to the field's transformer, which returns the
 * whole element. decodeBody walks the bytes one element at a time and sets or appends field
 * values. Header coding needs no store, because the field types alone fix the widths.
 */
package com.renvatec.tlv;

import com.renvatec.tlv.annotation.TlvHeaderField;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.transform.BasicTypeTransformer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The wire rules the v1, vl and root (V2) codecs share; every number is big-endian.
 * Header: the @TlvHeaderField fields in index order, each as wide as its type.
 * Body: one element per set field, tag (1 byte), length (2 bytes, unsigned), value; a List
 * field gives one element per item under its tag. Unknown tags are skipped on decode.
 */
public class TlvCodec {

    public static byte[] encodeBody(Object signal, Map<Integer, TlvFieldMeta> metas, TlvStore store) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvFieldMeta meta : metas.values()) {
            // Needs the field to be accessible already, as BaseTlvStore makes it.
            Object value = meta.getField().get(signal);
            if (value == null) {
                continue;
            }
            // A single value is treated as a one-item list so both shapes share the loop; an empty
            // list writes nothing.
            for (Object item : value instanceof List ? (List<?>) value : Collections.singletonList(value)) {
                // The transformer writes tag, length and value together; a null result adds no
                // element.
                byte[] element = (byte[]) meta.getTransformer().encode(item, meta, store);
                if (element != null) {
                    out.write(element);
                }
            }
        }
        return out.toByteArray();
    }

    @SuppressWarnings("unchecked")
    public static <T> T decodeBody(byte[] body, Class<T> type, Map<Integer, TlvFieldMeta> metas, TlvStore store) throws Exception {
        // The message class needs a no-argument constructor.
        T signal = type.getDeclaredConstructor().newInstance();
        int pos = 0;
        while (pos < body.length) {
            // Fewer than three remaining bytes cannot hold a tag and a length. For example, after
            // a length-0 element in a 4-byte body, one byte is left and this throws.
            if (pos + 3 > body.length) {
                throw new IllegalArgumentException("TLV element cut short at " + pos);
            }
            int tag = body[pos] & 0xFF;
            // Read as unsigned: bytes 0x01 0x00 give 256.
            int length = ((body[pos + 1] & 0xFF) << 8) | (body[pos + 2] & 0xFF);
            pos += 3;
            // A declared length that runs past the end throws instead of yielding a short value.
            if (pos + length > body.length) {
                throw new IllegalArgumentException("TLV element " + tag + " runs past the body");
            }
            byte[] value = Arrays.copyOfRange(body, pos, pos + length);
            pos += length;
            TlvFieldMeta meta = metas.get(tag);
            if (meta == null) {
                // The unknown element's bytes were already stepped over, so decoding carries on
                // with the next tag.
                continue;
            }
            Object decoded = meta.getTransformer().decode(value, meta, store);
            Field field = meta.getField();
            // A List field collects every element with its tag in arrival order; any other field
            // keeps the last value when a tag repeats.
            if (List.class.isAssignableFrom(field.getType())) {
                List<Object> list = (List<Object>) field.get(signal);
                if (list == null) {
                    list = new ArrayList<>();
                    field.set(signal, list);
                }
                list.add(decoded);
            } else {
                field.set(signal, decoded);
            }
        }
        return signal;
    }

    public static byte[] encodeHeader(Object header) throws IllegalAccessException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field field : headerFields(header.getClass())) {
            // Each field's width comes from its value's type; a header field must not be null.
            byte[] bytes = BasicTypeTransformer.toBytes(field.get(header));
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    @SuppressWarnings("deprecation")
    public static <T> T decodeHeader(Class<T> type, byte[] bytes) throws IllegalAccessException, InstantiationException {
        // The header class needs a no-argument constructor.
        T header = type.newInstance();
        int pos = 0;
        for (Field field : headerFields(type)) {
            int width = BasicTypeTransformer.width(field.getType());
            // If bytes is shorter than the header, copyOfRange pads with zeros, so the missing
            // fields read as 0 rather than throwing.
            field.set(header, BasicTypeTransformer.fromBytes(Arrays.copyOfRange(bytes, pos, pos + width), field.getType()));
            pos += width;
        }
        return header;
    }

    private static List<Field> headerFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        // Only the class's own declared fields count; inherited header fields are not written.
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(TlvHeaderField.class)) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        Collections.sort(fields, new Comparator<Field>() {
            @Override
            public int compare(Field a, Field b) {
                // Ascending index sets the byte order; in TlvAccessHeader, indexes 1 to 4 give
                // length, msgType, msgCode, msgId.
                return a.getAnnotation(TlvHeaderField.class).index() - b.getAnnotation(TlvHeaderField.class).index();
            }
        });
        return fields;
    }
}
