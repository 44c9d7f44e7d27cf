/*
 * Reads the frame-type field (bits 3–6 of an AMR frame's header byte) and looks it up in a fixed
 * narrowband or wideband table. The table entry plus one is the byte length of the whole frame, so
 * a caller can step from offset to offset plus that length. Other methods give lengths by mode
 * number and a frame time by sample rate.
 */
package com.norletix.audio.codec.utils;

import com.norletix.audio.model.AudioParam;

public class Pcm2AmrRateLevel {
    public static final float LEVEL_0 =      4.75f;
    public static final float LEVEL_1 =     5.15f;
    public static final float LEVEL_2 =     5.9f;
    public static final float LEVEL_3 =     6.7f;
    public static final float LEVEL_4 =    7.4f;
    public static final float LEVEL_5 =   7.95f;
    public static final float LEVEL_6 =   10.2f ;
    public static final float LEVEL_7 =   12.2f;
    // 计算单位：byte
    private static int[] encodeFrameLens = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    public static int[] amrWbMode = {0, 1, 2,3,4,5,6,7,8};
    // AMRWB每种模式对应的编码帧长
    private static int[] encodeFrameLensWb = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

    /**
     * 截取一帧AMR编码数据
     */
    public static byte[] getEncodeAudio(byte[] frame, int offset){

        // The mask keeps the index in 0–15 even when the signed byte is negative, so the 16-entry
        // table is never overrun; e.g. header 0x3C gives 7, and 31 + 1 = 32 bytes.
        int enFrameLen = (frame[offset]>>3) & 0x0f;
        enFrameLen = encodeFrameLens[enFrameLen]+1;
        byte[] returnFrame = null;
        if (enFrameLen >0) {
            returnFrame = new byte[enFrameLen];
            // Throws IndexOutOfBoundsException when fewer bytes than the frame length remain after
            // offset.
            System.arraycopy(frame, offset, returnFrame, 0, returnFrame.length);
        }
        return returnFrame;
    }

    public static int getEncodeAudioLen(byte[] frame, int offset){
        int enFrameLen = (frame[offset]>>3) & 0x0f;
        enFrameLen = encodeFrameLens[enFrameLen]+1;
        return enFrameLen;
    }

    public static int getEncodeAudioAmrwbLen(byte[] frame, int offset){
        int enFrameLen = (frame[offset]>>3) & 0x0f;
        enFrameLen = encodeFrameLensWb[enFrameLen]+1;
        return enFrameLen;
    }

    public static int getAmrwbBytesPerFrame(int mode){

        // Modes outside 0–8 return -1; e.g. mode 2 gives 32 + 1 = 33 bytes.
        if(mode < 0 || mode > 8){
            return -1;
        }

        return encodeFrameLensWb[mode]+1;
    }

    /**
     * For modes 0–7 this matches the narrowband table entry plus one (e.g. mode 0 gives 13); other
     * modes return -1.
     */
    public static int getBytesPerFrame(int mode) {

        if (mode == 7) {
            return 32;
        } else if (mode == 6) {
            return 27;
        } else if(mode == 5) {
            return 21;
        } else if(mode == 4) {
            return 20;
        } else if(mode == 3) {
            return 18;
        } else if(mode == 2) {
            return 16;
        } else if(mode == 1) {
            return 14;
        } else if (mode == 0) {
            return 13;
        }
        return -1;
    }

    /**
     * 获取音频每帧时长
     */
    public static long getPerFrameTime(int sampleSize) {
        // Returns 10 for 16 kHz, and 20 for 8 kHz or any other rate.
        if (sampleSize == AudioParam.SAMPLE_SIZE_IN_HZ_8000) {
            return 20;
        } else if (sampleSize == AudioParam.SAMPLE_SIZE_IN_HZ_16000) {
            return 10;
        }
        return 20;
    }


}
