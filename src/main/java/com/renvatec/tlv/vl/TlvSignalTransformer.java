/*
 * Encodes and decodes a field that holds a nested TlvSignal, taking the nested class's metadata
 * from the store. For a List field the class is the list's element type argument, otherwise the
 * field's declared type. Encoding frames the nested bytes with the field's tag and length;
 * decoding hands the content straight to TlvCodecUtil.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.transform.Transformer;
import com.renvatec.tlv.util.ArrayUtils;
import com.renvatec.tlv.util.Bits;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class TlvSignalTransformer implements Transformer<TlvSignal, byte[]> {


	@Override
	public byte[] encode(TlvSignal object, TlvFieldMeta fieldMeta, TlvStore store) throws Exception {
		if (null == object)
			return null;
		byte[] bytes;
		// For List<X> the element class X is used; a raw List fails the ParameterizedType cast,
		// and a wildcard or type variable fails the Class cast.
		if (List.class.isAssignableFrom(fieldMeta.getField().getType())) {
			Type type = fieldMeta.getField().getGenericType();
			ParameterizedType params = (ParameterizedType) type;
			Type paramType = params.getActualTypeArguments()[0];
			bytes = TlvCodecUtil.encodeTlvSignal(object, store.getTlvFieldMeta((Class<?>) paramType), store);
			if (null != bytes)
				return ArrayUtils.addAll(ArrayUtils.addAll(new byte[]{(byte)fieldMeta.getTag()}, Bits.putShort((short) bytes.length)), bytes);
			else
				return null;
		} else {
			bytes =  TlvCodecUtil.encodeTlvSignal(object, store.getTlvFieldMeta(fieldMeta.getField().getType()), store);
			if (null != bytes)
				return ArrayUtils.addAll(ArrayUtils.addAll(new byte[]{(byte)fieldMeta.getTag()}, Bits.putShort((short) bytes.length)), bytes);
			else
				return null;

		}
	}

	@Override
	public TlvSignal decode(byte[] content, TlvFieldMeta fieldMeta, TlvStore store) throws Exception {
		if (null == content)
			return null;
		if (List.class.isAssignableFrom(fieldMeta.getField().getType())) {
			Type type = fieldMeta.getField().getGenericType();
			ParameterizedType params = (ParameterizedType) type;
			Type paramType = params.getActualTypeArguments()[0];
			Class<?> clazz = (Class<?>) paramType;
			// No tag or length is stripped here; content goes to decodeTlvSignal as given.
			return TlvCodecUtil.decodeTlvSignal(content, clazz, store.getTlvFieldMeta(clazz), store);

		} else
			return TlvCodecUtil.decodeTlvSignal(content, fieldMeta.getField().getType(), store.getTlvFieldMeta(fieldMeta.getField().getType()), store);
	}
}
