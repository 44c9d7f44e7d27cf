/*
 * Static helpers over 16-bit PCM. Each loop stops at the shorter usable length, so mismatched
 * arrays never go out of bounds.
 */
package com.norletix.audio.utils;

/**
 * PCM 16bit 工具：音量等级、音量调节、字节转短整型、双声道转单声道
 */
public class AudioDataUtils {

    /**
     * 音量等级：平均能量的分贝值 10*log10(mean(x^2))，16bit 满幅约 90，静音为 0
     */
    public static int computeLevel(short[] data) {
        if (data == null || data.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short s : data) {
            // s * s is computed in int; the largest value, 32768 squared, still fits below
            // Integer.MAX_VALUE.
            sum += s * s;
        }
        double mean = sum / data.length;
        // The mean < 1 guard avoids log10(0). Example: every sample equal to 100 gives a mean of
        // 10000 and a level of 40.
        return mean < 1 ? 0 : (int) (10 * Math.log10(mean));
    }

    /**
     * out = in * gain，超出 16bit 范围时削波；gain 为 0 即静音
     */
    public static void adjustVolume(short[] in, short[] out, float gain) {
        int len = Math.min(in.length, out.length);
        for (int i = 0; i < len; i++) {
            int v = (int) (in[i] * gain);
            // Example: 20000 at gain 2 gives 40000, which is clipped to 32767. in and out may be
            // the same array.
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
    }

    /**
     * 每 2 个字节组成一个 short；MediaCodec 输出的 PCM 为设备字节序（低字节在前）
     */
    public static void toShortBigArray(byte[] in, short[] out) {
        int len = Math.min(in.length / 2, out.length);
        for (int i = 0; i < len; i++) {
            // The low byte is masked and the high byte is sign-extended: bytes 0x34 and 0x12 give
            // 0x1234; an odd trailing byte is ignored.
            out[i] = (short) ((in[2 * i] & 0xff) | (in[2 * i + 1] << 8));
        }
    }

    /**
     * 交错的双声道 (L,R,L,R...) 取左右平均为单声道，out 长度为 in 的一半
     */
    public static void twoChannelToOne(short[] in, short[] out) {
        int len = Math.min(in.length / 2, out.length);
        for (int i = 0; i < len; i++) {
            out[i] = (short) ((in[2 * i] + in[2 * i + 1]) / 2);
        }
    }
}
