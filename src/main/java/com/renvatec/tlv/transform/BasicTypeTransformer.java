/*
 * Encodes one value into a complete body element (tag byte, 2-byte length, value bytes) and
 * decodes value bytes back into the field's type, or into the item type for a List field.
 * TlvCodec's header code also uses the static toBytes, fromBytes and width, so changing them
 * changes the header layout as well.
 */
package com.renvatec.tlv.transform;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.util.ArrayUtils;
import com.renvatec.tlv.util.Bits;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plain values: String as UTF-8, byte[] as is, Byte, Short, Integer and Long as 1, 2, 4 and 8
 * big-endian bytes. Header fields use the same encodings.
 */
public class BasicTypeTransformer implements Transformer<Object, byte[]> {

    @Override
    public byte[] encode(Object value, TlvFieldMeta fieldMeta, TlvStore store) {
        // Returning null means no element, and encodeBody skips it.
        if (value == null) {
            return null;
        }
        byte[] bytes = toBytes(value);
        // The value length is cast to a short, so the length field holds it only up to 65535.
        // Example: Integer 5 under tag 1 gives 01 00 04 00 00 00 05.
        return ArrayUtils.addAll(ArrayUtils.addAll(new byte[]{(byte) fieldMeta.getTag()},
                Bits.putShort((short) bytes.length)), bytes);
    }

    @Override
    public Object decode(byte[] value, TlvFieldMeta fieldMeta, TlvStore store) {
        Field field = fieldMeta.getField();
        Class<?> type = field.getType();
        if (List.class.isAssignableFrom(type)) {
            // List fields decode one item per element, typed by the list's type argument.
            type = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        }
        return fromBytes(value, type);
    }

    public static byte[] toBytes(Object value) {
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        } else if (value instanceof byte[]) {
            // Returned as is, not copied.
            return (byte[]) value;
        } else if (value instanceof Byte) {
            return new byte[]{(Byte) value};
        } else if (value instanceof Short) {
            return Bits.putShort((Short) value);
        } else if (value instanceof Integer) {
            return ByteBuffer.allocate(4).putInt((Integer) value).array();
        } else if (value instanceof Long) {
            return ByteBuffer.allocate(8).putLong((Long) value).array();
        }
        // Any other type, such as Boolean or a nested object, ends here with an exception, and so
        // does null, through getClass.
        throw new IllegalArgumentException("no TLV encoding for " + value.getClass());
    }

    public static Object fromBytes(byte[] bytes, Class<?> type) {
        if (type == String.class) {
            return new String(bytes, StandardCharsets.UTF_8);
        } else if (type == byte[].class) {
            return bytes;
        }
        // Only the first width bytes are read, so extra bytes are ignored and too few make
        // ByteBuffer throw; for any other type, width throws first.
        ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, width(type));
        if (type == Byte.class || type == byte.class) {
            return buffer.get();
        } else if (type == Short.class || type == short.class) {
            return buffer.getShort();
        } else if (type == Integer.class || type == int.class) {
            return buffer.getInt();
        }
        // Reached only for Long or long, because width has already thrown for every type it does
        // not list.
        return buffer.getLong();
    }

    /**
     * Bytes of a fixed-width type; throws for any other type.
     */
    public static int width(Class<?> type) {
        if (type == Byte.class || type == byte.class) {
            return 1;
        } else if (type == Short.class || type == short.class) {
            return 2;
        } else if (type == Integer.class || type == int.class) {
            return 4;
        } else if (type == Long.class || type == long.class) {
            return 8;
        }
        throw new IllegalArgumentException("no fixed TLV width for " + type);
    }
}
