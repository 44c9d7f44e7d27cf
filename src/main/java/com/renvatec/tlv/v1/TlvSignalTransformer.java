/*
 * Transformer for fields whose values are nested signals, using metadata from the store it is
 * given. encode wraps a nested signal's encoded body as a TLV element, and decode rebuilds the
 * nested object, both through TlvCodecUtil. For List fields the metadata comes from the element
 * class read from the field's generic type, so each call handles one element. Other fields use
 * their declared type.
 */
package com.renvatec.tlv.v1;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.transform.Transformer;
import com.renvatec.tlv.util.ArrayUtils;
import com.renvatec.tlv.util.Bits;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public class TlvSignalTransformer implements Transformer<TlvSignal, byte[]> {
    @Override
    public byte[] encode(TlvSignal entity, TlvFieldMeta fieldMeta, TlvStore defaultTlvStore) throws Exception {

        if(entity == null) {
            return null;
        }

        //根据类型取对应的 TypeCache
        if (List.class.isAssignableFrom(fieldMeta.getField().getType())) //集合特殊处理风格
        {
            //获取原始类型
            Class<?> outClass =
                    (Class<?>) ((ParameterizedType) fieldMeta.getField().getGenericType()).getActualTypeArguments()[0];
            //解析复杂对象
            byte[] signalBody = TlvCodecUtil.encodeTlvSignal(entity, defaultTlvStore.getTlvFieldMeta(outClass), defaultTlvStore);

            if (null != signalBody) {
                // The element is one tag byte, a two-byte length, then the body, so tag 5 with a
                // 3-byte body gives 6 bytes; the cast keeps only the tag's low 8 bits.
                byte[] element = new byte[]{(byte)fieldMeta.getTag()};
                //采用固定的2字节
                element = ArrayUtils.addAll(element, Bits.putShort((short)signalBody.length));
                element = ArrayUtils.addAll(element, signalBody);

                return element;
            }
        } else {
            //解析复杂对象
            byte[] signalBody = TlvCodecUtil.encodeTlvSignal(entity, defaultTlvStore.getTlvFieldMeta(fieldMeta.getField().getType()), defaultTlvStore);

            if (null != signalBody) {
                byte[] element = new byte[]{(byte)fieldMeta.getTag()};
                //采用固定的2字节
                element = ArrayUtils.addAll(element, Bits.putShort((short)signalBody.length));
                element = ArrayUtils.addAll(element, signalBody);

                return element;
            }
        }


        // Reached when the nested encoder returns null, so this field yields no element bytes.
        return null;
    }

    @Override
    public TlvSignal decode(byte[] data, TlvFieldMeta fieldMeta, TlvStore defaultTlvStore) throws Exception {
        if(data == null) {
            return null;
        }

        //集合类型
        if (List.class.isAssignableFrom(fieldMeta.getField().getType())) {

            //获取原始类型
            Class<?> outClass =
                    (Class<?>) ((ParameterizedType) fieldMeta.getField().getGenericType()).getActualTypeArguments()[0];

            return TlvCodecUtil.decodeTlvSignal(data, outClass,
                    defaultTlvStore.getTlvFieldMeta(outClass), defaultTlvStore);
        }

        // Same call as the list branch, with the field's declared type in place of the element
        // class.
        return TlvCodecUtil.decodeTlvSignal(data, fieldMeta.getField().getType(),
                defaultTlvStore.getTlvFieldMeta(fieldMeta.getField().getType()), defaultTlvStore);
    }

}
