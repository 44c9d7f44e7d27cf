/*
 * A process-wide singleton that wraps TlvCodecUtil around one shared DefaultTlvStore of type
 * metadata, turning TlvSignal objects into bytes and back. Codec exceptions are printed and become
 * null results. Callers register signal classes once through addTypeMetaCache, then build headers
 * whose ids come from one shared counter, encode signals, and decode raw frames. Decoding splits
 * off the ten-byte header, checks its length field against the buffer, decodes the body and
 * attaches the parsed header.
 */
package com.renvatec.tlv.vl;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TlvManagerVL {
    private static volatile TlvManagerVL instance;
    private AtomicInteger messageId = new AtomicInteger(0);
    private boolean addTypeFlag = false;

    private DefaultTlvStore defaultTlvStore;

    private TlvManagerVL() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The volatile field lets callers skip the lock once the instance is published, and the second
     * null check inside the lock stops two racing threads from each creating an instance.
     */
    public static TlvManagerVL getInstance() {
        if (instance == null) {
            synchronized (TlvManagerVL.class) {
                if (instance == null) {
                    instance = new TlvManagerVL();
                }
            }
        }
        return instance;
    }

    public void addTypeMetaCache(List<Class> types) {
        // Only the first call registers types; any later call returns at once even with a
        // different list, and a class whose registration throws is skipped while the rest
        // continue.
        if (addTypeFlag) {
            return;
        }
        addTypeFlag = true;
        for (Class type : types) {
            try {
                defaultTlvStore.addTypeMetaCache(type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 消息编解码协议头构建
     *
     * @param tlvSignal
     */
    public TlvAccessHeader buildHeader(TlvSignal tlvSignal) {
        return buildHeader(TlvSignal.getMsgCode(tlvSignal), TlvSignal.getModuleId(tlvSignal));
    }

    /**
     * 消息编解码协议头构建
     *
     * @param msgCode
     * @param moduleId
     */
    public TlvAccessHeader buildHeader(int msgCode, int moduleId) {
        int newMessageId;
        // Ids start at 0 and are shared by every header built here. After Integer.MAX_VALUE,
        // getAndIncrement hands out Integer.MIN_VALUE once; that value triggers a reset, so the
        // next id is 0 again.
        synchronized (this) {
            newMessageId = messageId.getAndIncrement();
            if (newMessageId == Integer.MIN_VALUE) {
                messageId.set(0);
            }
        }
        return TlvCodecUtil.buildHeader(newMessageId, moduleId, msgCode);
    }

    /**
     * 消息编解码协议头构建
     *
     * @param msgCode
     * @param moduleId
     * @param messageId
     */
    public TlvAccessHeader buildHeader(int msgCode, int moduleId, int messageId) {
        // Uses the caller's id and leaves the shared counter untouched.
        return TlvCodecUtil.buildHeader(messageId, moduleId, msgCode);
    }

    public byte[] encodeData(TlvSignal tlvSignal) {
        byte[] data = null;
        try {
            data = TlvCodecUtil.encodeSignal(tlvSignal, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public byte[] encodeTlvSignalBody(TlvSignal tlvSignal) {
        try {
            return TlvCodecUtil.encodeTlvSignal(tlvSignal, defaultTlvStore.getTlvFieldMeta(tlvSignal.getClass()), defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public TlvSignal decode(byte[] bytes) {
        if (bytes == null || bytes.length < TlvAccessHeader.HEADER_LENGTH) {
            return null;
        }

        int pos = 0;
        // 包头
        byte[] headerBytes = new byte[TlvAccessHeader.HEADER_LENGTH];
        System.arraycopy(bytes, pos, headerBytes, 0, headerBytes.length);
        pos += headerBytes.length;

        TlvAccessHeader header = null;

        try {
            header = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headerBytes, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        }

        // 包体
        int bodyLength = header.getLength() - TlvAccessHeader.HEADER_LENGTH;
        // The header's length counts the header too, so a length of 30 means a 20-byte body. A
        // buffer holding fewer body bytes is logged with the header and as hex, then rejected.
        // Trailing bytes after the body are ignored.
        if (bytes.length - headerBytes.length < bodyLength) {
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(header));

            MLog.e("error data : " + ByteTools.bytesToHexString(bytes));
            return null;
        }


        // A length field below 10, including one wrapped negative, gives a negative body size that
        // passes the check above and is rejected here before allocation.
        if (bodyLength < 0) return null;
        byte[] bodyBytes = new byte[bodyLength];
        System.arraycopy(bytes, pos, bodyBytes, 0, bodyBytes.length);
        pos += bodyBytes.length;

        TlvSignal tlvSignal = null;
        try {
            // 解包
            tlvSignal = TlvCodecUtil.decodeTlvSignal(header, bodyBytes, defaultTlvStore);
            // The signal gets its header only when decoding produced one, so getMsgCode works on
            // what decode returns.
            if (tlvSignal != null) {
                tlvSignal.setHeader(header);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tlvSignal;
    }

    /**
     * Decodes a bare body from the given message code and module id, with no header parsing.
     */
    public TlvSignal decode(int msgCode, int moduleId, byte[] bytes) {
        try {
            return TlvCodecUtil.decodeTlvSignal(msgCode, moduleId, bytes, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public <T extends TlvAccessHeader> T decodeHeader(Class<T> clazz, byte[] bytes) {
        try {
            return TlvCodecUtil.decodeHeader(clazz, bytes, defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    public TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] bytes) {
        TlvSignal tlvSignal = null;
        try {
            tlvSignal = TlvCodecUtil.decodeTlvSignal(header, bytes, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tlvSignal;
    }

}
