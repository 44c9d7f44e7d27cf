/*
 * Frames and unframes messages for a type-length-value protocol in which each frame is a 4-byte
 * big-endian type, a 4-byte big-endian payload length, then the payload. The upload helpers wrap
 * parameter JSON, audio chunks and an empty finish marker. decode splits a received buffer into
 * consecutive Result frames and stops once fewer than 8 bytes remain.
 */
package com.quadatra.voice.lib.common.baidu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class ElvUtil {
    public static final int TYPE_UPLOAD_PARAM = 0x10;
    public static final int TYPE_UPLOAD_DATA = 0x11;
    public static final int TYPE_UPLOAD_FINISH = 0x12;

    public static final int TYPE_DOWNLOAD_RESULT = 0x50;
    public static final int TYPE_DOWNLOAD_FINISH = 0x51;


    public static byte[] paramUpload(String paramJson) {
        return encode(TYPE_UPLOAD_PARAM, paramJson.getBytes(),-1);
    }

    /**
     * length must not exceed pieceData.length, because encode copies exactly length bytes from the
     * array.
     */
    public static byte[] dataUpload(byte[] pieceData, int length) {
        return encode(TYPE_UPLOAD_DATA, pieceData,length);
    }

    public static byte[] dataFinish() {
        return encode(TYPE_UPLOAD_FINISH, new byte[0],0);
    }

    /**
     * Each frame starts at the previous frame's byteEnd. Trailing bytes shorter than a header end
     * the loop and are ignored.
     */
    public static ArrayList<Result> decode(byte[] pack) {
        if (pack.length < 8) {
            throw new RuntimeException("bytes length is :" + pack.length);
        }
        ArrayList<Result> list=new ArrayList<>();
        Result r=null;
        int begin=0;
        do {
            r= decodeOne(pack,begin);
            if(r!=null){
                begin=r.byteEnd;
                list.add(r);
            }
        }while (r!=null);

        return list;
    }
    private static Result decodeOne(byte[] pack,int begin){
        if(pack.length-begin<8){
            return null;
        }
        int type = ByteBuffer.wrap(pack, begin, 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer().get();
        int len = ByteBuffer.wrap(pack, begin+4, 4).order(ByteOrder.BIG_ENDIAN).asIntBuffer().get();
        // Rejects a length that would run past the buffer; with 20 bytes left from begin, len may
        // be at most 12.
        if (len < 0 || len > pack.length - begin - 8) {
            throw new RuntimeException("invalid pack length :" + len);
        }

        String str = null;
        if (len > 0) {
            str = new String(pack, 8+begin, len);
        }
        Result r=new Result();
        r.type=type;
        r.byteEnd=begin+8+len;
        r.result=str;
        return r;
    }

    /**
     * A negative len means the whole array. ByteBuffer is big-endian by default, so a 320-byte
     * chunk of type 0x11 becomes 328 bytes: 00 00 00 11, 00 00 01 40, then the data.
     */
    private static byte[] encode(int type, byte[] data,int len) {
        if(len<0){
            len=data.length;
        }
        ByteBuffer bb = ByteBuffer.allocate(8 + len);
        bb.asIntBuffer().put(type).put(len);
        bb.position(8);
        bb.put(data, 0, len);
        bb.position(0);
        return bb.array();
    }

    public static class Result{
        public int byteBegin;
        public int byteEnd;
        public int type;
        public String result;
        @Override
        public String toString() {
            return "type:"+Integer.toHexString(type)+" ; str :"+ result;
        }
    }

}
