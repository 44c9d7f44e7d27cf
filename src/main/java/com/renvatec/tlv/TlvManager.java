/*
 * A process-wide V2 codec over one BaseTlvStore built with no signal type, so every body field
 * gets the plain transformer. Callers register the message classes once with addTypeMetaCache,
 * then build a header with buildHeader and attach it to a signal before calling encodeData. decode
 * reads the header, finds the class by msgCode under module 0 and fills in the body. Errors on
 * either path are logged and turned into null.
 */
package com.renvatec.tlv;

import com.lib.commonlib.utils.MLog;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.util.ArrayUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The V2 codec: a 13-byte header (header.TlvAccessHeader) and the shared TLV body. Message
 * classes are looked up by msgCode alone (module 0).
 */
public class TlvManager {
    private static volatile TlvManager instance;

    /**
     * Atomic, so concurrent buildHeader calls each get a distinct id.
     */
    private final AtomicLong messageId = new AtomicLong(0);

    /**
     * Set before the loop runs, so a class that fails to register is not retried by a later call.
     */
    private boolean addTypeFlag = false;

    private final BaseTlvStore store = new BaseTlvStore(null, null);

    private TlvManager() {
    }

    public static TlvManager getInstance() {
        if (instance == null) {
            synchronized (TlvManager.class) {
                if (instance == null) {
                    instance = new TlvManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call registers.
     */
    public void addTypeMetaCache(List<Class> types) {
        if (addTypeFlag) {
            return;
        }
        addTypeFlag = true;
        // Each class is registered on its own; if one fails, it is logged and the rest still go
        // in.
        for (Class type : types) {
            try {
                store.addTypeMetaCache(type);
            } catch (Exception e) {
                MLog.e("tlv register " + type, e);
            }
        }
    }

    /**
     * A header with the next message id (from 0) and msgType 0.
     */
    public TlvAccessHeader buildHeader(int msgCode) {
        TlvAccessHeader header = new TlvAccessHeader();
        header.setMsgCode(msgCode);
        // msgType keeps its default of 0, and length stays 0 until encodeData fills it in.
        header.setMsgId(messageId.getAndIncrement());
        return header;
    }

    /**
     * Header plus body, or null on error.
     */
    public byte[] encodeData(TlvSignal signal) {
        try {
            byte[] body = TlvCodec.encodeBody(signal, store.getTlvFieldMeta(signal.getClass()), store);
            // The length must be set before the header is encoded, because the header bytes carry
            // it: a 20-byte body gives 33. Above 65535 only the low 16 bits are kept. A signal
            // without a header ends in the catch and returns null.
            signal.getHeader().setLength(TlvAccessHeader.HEADER_LENGTH + body.length);
            return ArrayUtils.addAll(TlvCodec.encodeHeader(signal.getHeader()), body);
        } catch (Exception e) {
            MLog.e("tlv encode", e);
            return null;
        }
    }

    /**
     * One whole packet (trailing bytes are ignored); null when it is short, malformed or of an
     * unregistered msgCode.
     */
    public TlvSignal decode(byte[] bytes) {
        // Checked before decodeHeader, whose zero padding would otherwise turn a short array into
        // a header of zeros.
        if (bytes == null || bytes.length < TlvAccessHeader.HEADER_LENGTH) {
            return null;
        }
        try {
            TlvAccessHeader header = TlvCodec.decodeHeader(TlvAccessHeader.class, bytes);
            int length = header.getLength();
            // Uses the key for module 0, so it matches classes whose @TlvMsg leaves moduleId at
            // its default.
            Class<?> type = store.getTlvClass(0, header.getMsgCode());
            // The header's length bounds the body: a 40-byte array whose header says 33 decodes
            // bytes 13 to 32 and ignores the rest.
            if (length < TlvAccessHeader.HEADER_LENGTH || length > bytes.length || type == null) {
                MLog.e("tlv decode: bad length " + length + " or unknown code " + header.getMsgCode());
                return null;
            }
            TlvSignal signal = (TlvSignal) TlvCodec.decodeBody(Arrays.copyOfRange(bytes, TlvAccessHeader.HEADER_LENGTH, length),
                    type, store.getTlvFieldMeta(type), store);
            signal.setHeader(header);
            return signal;
        } catch (Exception e) {
            MLog.e("tlv decode", e);
            return null;
        }
    }
}
