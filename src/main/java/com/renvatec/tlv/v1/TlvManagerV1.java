/*
 * Singleton front end for TLV signalling that owns one DefaultTlvStore and hands it to
 * TlvCodecUtil for every encode and decode. The store is filled once with field metadata for the
 * classes given to addTypeMetaCache. buildHeader draws message ids from a shared counter, and
 * decode splits a packet into an access header and a body sized by the header's length field.
 * Failures are printed and come back as null.
 */
package com.renvatec.tlv.v1;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TlvManagerV1 {
    private static volatile TlvManagerV1 instance;

    /**
     * Shared by all callers of the two-argument buildHeader, and read and reset only inside its
     * synchronized block.
     */
    private AtomicLong messageId = new AtomicLong(0);

    /**
     * Once set, later addTypeMetaCache calls return at once, so only the first list is ever
     * registered.
     */
    private boolean addTypeFlag = false;

    private DefaultTlvStore defaultTlvStore;

    private TlvManagerV1() {
        try {
            //register default
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Double-checked lazy creation, where the volatile field lets threads that skip the lock see
     * the fully built instance.
     */
    public static TlvManagerV1 getInstance() {
        if (null == instance)
            synchronized (TlvManagerV1.class) {
                if (null == instance) {
                    instance = new TlvManagerV1();
                }
            }
        return instance;
    }

    /**
     * init type,id
     * 初始化id,id对应对象
     *
     * @param list
     */
    public void addTypeMetaCache(List<Class> list) {
        if (addTypeFlag) {
            return;
        }

        addTypeFlag = true;

        // Each class is parsed on its own, so one that throws is printed and skipped while the
        // rest still register.
        for (Class type : list) {
            try {
                //解析获取field映射
                defaultTlvStore.addTypeMetaCache(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
        long headerId = 0;

        // The lock makes the increment and the reset a single step, so no thread can draw an id
        // past Integer.MAX_VALUE between them.
        synchronized (this) {
            // Ids start at 0 and rise by one per generated header, up to Integer.MAX_VALUE; then
            // the counter restarts at 0.
            headerId = messageId.getAndIncrement();

            if (headerId == Integer.MAX_VALUE) {
                messageId.set(0);
            }
        }

        return TlvCodecUtil.buildHeader(headerId, moduleId, msgCode);
    }

    /**
     * Uses the caller's id as given and leaves the shared counter untouched.
     */
    public TlvAccessHeader buildHeader(int msgCode, int moduleId, long msgId) {

        return TlvCodecUtil.buildHeader(msgId, moduleId, msgCode);
    }

    public byte[] encodeData(TlvSignal signal) {
        byte[] data = null;

        try {
            data = TlvCodecUtil.encodeSignal(signal, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Unlike encodeData, this looks up field metadata for the signal's runtime class and encodes
     * only the signal body.
     */
    public byte[] encodeTlvSignalBody(TlvSignal signal) {
        byte[] signalBody = null;

        try {
            //解析信号体内容
            signalBody = TlvCodecUtil.encodeTlvSignal(signal,
                    defaultTlvStore.getTlvFieldMeta(signal.getClass()), defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return signalBody;
    }

    public TlvSignal decode(byte[] body) {
        TlvSignal signal = null;

        if(body != null && body.length >= TlvAccessHeader.HEADER_LENGTH) {
            //控制信令
            int offset = 0;
            // fixed 14-byte access header
            byte[] headMeta = new byte[TlvAccessHeader.HEADER_LENGTH];
            System.arraycopy(body, offset, headMeta, 0, headMeta.length);
            offset += headMeta.length;
            //解析头部
            TlvAccessHeader accessHeader;
            try {
                // Only these two reflection exceptions are caught here, and anything else thrown
                // by decodeHeader reaches the caller.
                accessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headMeta, defaultTlvStore);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return null;
            }
            //验证是否大于最小包

            int headerLength = accessHeader.getLength();
            // The header's length counts the header itself, so a length of 20 leaves a 6-byte
            // body, and bytes past that are ignored.
            int signalBodyLength = headerLength - TlvAccessHeader.HEADER_LENGTH;

            if (body.length - headMeta.length < signalBodyLength)
            {
                MLog.e("error data head : " + DataJsonTranslation.objectToJson(accessHeader));
                MLog.e("error data : " + ByteTools.bytesToHexString(body));
                return null;
            }
            // A length below the header size makes this negative, which the check above misses
            // because the available count is never negative.
            if(signalBodyLength < 0) {
                return null;
            }
            byte[] signalBody = new byte[signalBodyLength];
            System.arraycopy(body, offset, signalBody, 0, signalBody.length);
            offset += signalBody.length;
            //解析tlv信令
            try {
                signal = TlvCodecUtil.decodeTlvSignal(accessHeader, signalBody, defaultTlvStore);
                // If the decoder throws, or returns null so that setHeader fails, signal stays
                // null.
                signal.setHeader(accessHeader);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return signal;
        }
        return null;
    }

    /**
     * Decodes a bare body whose moduleId and msgCode are supplied by the caller, since there is no
     * header to read; returns null on failure.
     */
    public TlvSignal decode(int moduleId, int msgCode, byte[] body) {
        TlvSignal signal;
        try {
            signal = TlvCodecUtil.decodeTlvSignal(moduleId, msgCode, body, defaultTlvStore);
        } catch (Exception e) {
            signal = null;
            e.printStackTrace();
        }
        return signal;
    }

}
