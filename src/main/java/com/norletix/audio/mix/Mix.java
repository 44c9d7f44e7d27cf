/*
 * Mixes 16-bit PCM frames by adding the samples at each index in an int and clamping the sum to
 * -32768..32767. The fixed-arity overloads take two to six arrays. The list overloads take any
 * number of arrays: one returns a new array, and the other writes into a buffer the caller
 * supplies.
 */
package com.norletix.audio.mix;

import java.util.ArrayList;

public class Mix {

    /**
     * The sum is computed in int, so it cannot wrap before clamping; e.g. 30000 + 10000 = 40000 is
     * stored as 32767. len must not exceed any input's length, or ArrayIndexOutOfBoundsException
     * is thrown.
     */
    public static short[] mixAudio(short[] data1,short[] data2,int len){
        short[] mixData = new short[len];
        int tmp;
        for(int i = 0;i < len; i++){
            tmp = data1[i] + data2[i];
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }
    /**
     * Three shorts sum to at most 98301 in magnitude, which still fits an int before the clamp.
     */
    public static short[] mixAudio(short[] data1,short[] data2,short[] data3,int len){
        short[] mixData = new short[len];
        int tmp;
        for(int i = 0;i < len; i++){
            tmp = data1[i] + data2[i] + data3[i];
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }
    public static short[] mixAudio(short[] data1,short[] data2,short[] data3,short[] data4,int len){
        short[] mixData = new short[len];
        int tmp;
        for(int i = 0;i < len; i++){
            tmp = data1[i] + data2[i] + data3[i] + data4[i];
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }
    /**
     * Five inputs of -20000 sum to -100000, which becomes -32768.
     */
    public static short[] mixAudio(short[] data1,short[] data2,short[] data3,short[] data4,short[] data5,int len){
        short[] mixData = new short[len];
        int tmp;
        for(int i = 0;i < len; i++){
            tmp = data1[i] + data2[i] + data3[i] + data4[i] + data5[i];
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }
    /**
     * Even six full-scale samples (6 × 32767 = 196602) fit in int, so one clamp per index
     * suffices.
     */
    public static short[] mixAudio(short[] data1,short[] data2,short[] data3,short[] data4,short[] data5,short[] data6,int len){
        short[] mixData = new short[len];
        int tmp;
        for(int i = 0;i < len; i++){
            tmp = data1[i] + data2[i] + data3[i] + data4[i] + data5[i] + data6[i];
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }
    public static short[] mixAudio(ArrayList<short[]> data,int len){
        // Returns null for a null or empty list instead of an empty frame.
        if(data == null || data.size() == 0){
            return null;
        }
        // The output takes the first array's length, so len must not exceed it and every array
        // must hold at least len samples; indices from len up stay 0.
        short[] mixData = new short[data.get(0).length];
        int tmp;

        for(int i = 0;i < len; i++){
            tmp = 0;
            // Inputs are summed in list order; order does not affect the result because the clamp
            // is applied only after the full sum.
            for(int j = 0; j < data.size(); j++){
                tmp += data.get(j)[i];
            }
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            mixData[i] = (short)tmp;
        }

        return mixData;
    }

    /**
     * 融合
     */
    public static short[] mixAudio(ArrayList<short[]> data,int len,short[] desBufer){

        int tmp;
        // Overwrites desBufer[0..len) and returns that same array, so one output buffer can be
        // reused across calls. An empty list writes zeros, and a null list throws when len > 0.
        for(int i = 0;i < len; i++){
            tmp = 0;
            for(int j = 0; j < data.size(); j++){
                tmp += data.get(j)[i];
            }
            if(tmp > 32767) {
                tmp = 32767;
            }
            if(tmp < -32768) {
                tmp = -32768;
            }
            desBufer[i] = (short)tmp;
        }

        return desBufer;
    }
}
