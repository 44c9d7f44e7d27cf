/*
 * Encodes and decodes vl signals the same way the v1 utility does: the header length is set from
 * the encoded body, then header and body are joined. Decoding picks the class from the store by
 * module and code. The differences from v1 are an int message id, the version and encryption
 * fields set in every built header, and the argument order of the code-based decode.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.TlvCodec;
import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.util.ArrayUtils;

import java.util.Map;

public class TlvCodecUtil {

    public static TlvAccessHeader buildHeader(int msgId, int moduleId, int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        // Every header built here gets the header class's version and encrypted constants.
        header.setVersion(TlvAccessHeader.CLIENT_VERSION);
        header.setEncrypted(TlvAccessHeader.ENCRYPT_FLAG);
        header.setMsgId(msgId);
        header.setModuleId(moduleId);
        header.setMsgCode(msgCode);
        return header;
    }

    /**
     * Header plus body; sets the header's length.
     */
    public static byte[] encodeSignal(TlvSignal signal, TlvStore store) throws Exception {
        byte[] body = encodeTlvSignal(signal, store.getTlvFieldMeta(signal.getClass()), store);
        // Set before the header is encoded so that the written length counts both header and body.
        signal.getHeader().setLength(TlvAccessHeader.HEADER_LENGTH + body.length);
        return ArrayUtils.addAll(TlvCodec.encodeHeader(signal.getHeader()), body);
    }

    public static byte[] encodeTlvSignal(TlvSignal signal, Map<Integer, TlvFieldMeta> metas, TlvStore store) throws Exception {
        return TlvCodec.encodeBody(signal, metas, store);
    }

    public static <T extends TlvAccessHeader> T decodeHeader(Class<T> type, byte[] bytes, TlvStore store) throws IllegalAccessException, InstantiationException {
        return TlvCodec.decodeHeader(type, bytes);
    }

    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, TlvStore store) throws Exception {
        // Passes msgCode first to match the next overload's parameter order; swapping the two
        // would look up the wrong class.
        return decodeTlvSignal(header.getMsgCode(), header.getModuleId(), body, store);
    }

    /**
     * msgCode first, the reverse of v1.
     */
    public static TlvSignal decodeTlvSignal(int msgCode, int moduleId, byte[] body, TlvStore store) throws Exception {
        // The store is still keyed module first, whatever order the caller used.
        Class<?> type = store.getTlvClass(moduleId, msgCode);
        if (type == null) {
            throw new IllegalArgumentException("no vl signal for module " + moduleId + " code " + msgCode);
        }
        return decodeTlvSignal(body, type, store.getTlvFieldMeta(type), store);
    }

    public static TlvSignal decodeTlvSignal(byte[] value, Class<?> type, Map<Integer, TlvFieldMeta> metas, TlvStore store) throws Exception {
        return (TlvSignal) TlvCodec.decodeBody(value, type, metas, store);
    }
}
