package com.quadatra.voice.lib.common.baiduAsrV2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Rebuilds packs that carry a 4-byte length prefix from arbitrary read chunks. A partly received
 * pack, its length prefix included, stays buffered across readAll calls.
 */
public class ByteParser {
    private static final Logger logger= Logger.getLogger("main");
    private ByteBuffer respPack;
    private int packRemain;
    private final byte[] prefix=new byte[4];
    private int prefixLen;

    private static class Result{
        public int readLen=0;
        public byte[] result=null;
    }

    public List<byte[]> readAll(byte[] data,int begin,int len){
        List<byte[]> packArr=new ArrayList<>();
        while (len>0){
            Result r=read(data,begin,len);
            if(r.result!=null){
                packArr.add(r.result);
            }else{
                logger.info("remaining:"+packRemain);
            }
            begin+=r.readLen;
            len-=r.readLen;
        }
        return packArr;
    }
    // Each pack is a 4-byte length prefix followed by the payload; a pack may span several reads.
    private Result read(byte[] data,int begin,int len){
        if(data.length<4){
            throw new RuntimeException("Pack size too small, len:"+data.length);
        }
        Result result=new Result();
        int remain;
        if(respPack==null){
            // A read may end inside the prefix; its bytes wait here for the rest.
            int n=Math.min(len,4-prefixLen);
            System.arraycopy(data,begin,prefix,prefixLen,n);
            prefixLen+=n;
            result.readLen+=n;
            if(prefixLen<4){
                return result;
            }
            prefixLen=0;
            remain=Util.bytesToInt(prefix,0);
            logger.info("new package:"+remain);
            if(remain<0){
                throw new RuntimeException("Invalid pack size:"+remain);
            }
            begin+=n;
            len-=n;
            // Starts no larger than the bytes at hand. For example, a declared 10000 with 2044
            // bytes left after the prefix allocates 2044.
            respPack= ByteBuffer.allocate(Math.min(remain, Math.max(len, 0)));
            packRemain=remain;
        }else{
            remain=packRemain;
        }
        // Stops at this pack's end, so the following bytes start the next pack.
        if(len>remain){
            len=remain;
        }

        if(respPack.remaining()<len){
            // Grows by at most what the pack still needs, so capacity never exceeds the declared
            // size. For example, position 2044, capacity 2044, remain 7956, len 2048 gives 4092.
            int newCapacity=respPack.position()+Math.min(remain, Math.max(len, respPack.capacity()));
            ByteBuffer grown=ByteBuffer.allocate(newCapacity);
            respPack.flip();
            grown.put(respPack);
            respPack=grown;
        }
        respPack.put(data,begin,len);
        packRemain-=len;
        result.readLen+=len;
        if(packRemain==0){
            // The pack is complete and capacity never exceeds its declared size, so the backing
            // array is exactly the payload. A declared size of 0 yields an empty array.
            result.result=respPack.array();
            respPack=null;
        }

        return result;
    }
}
