/*
 * Adapts the CodecJni interface onto an Apm. init builds the Apm, and every non-AAC call forwards
 * its arguments to it and returns its result unchanged. Any delegated call made before a
 * successful init finds apm null and throws NullPointerException. Codec and resampler handles come
 * back to the caller, who passes each one to the matching run and close calls on this same object.
 * The callback and data-source setters end up in static fields of Apm.
 */
package com.smart.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * Delegates almost every CodecJni call to one Apm. A failed init throws, and leaves apm unset.
 */
public class SmartCodecJni implements CodecJni {

    /**
     * Assigned only by a successful init. A later init replaces it, and the replaced Apm is not
     * closed here.
     */
    private Apm  apm;

    @Override
    public void init(int audioenable, int samplemode, int channels, int samplebits, int samplelen, int reversechannels, int delay, int mode, boolean enableOpenSles) {
        // A construction failure is logged and thrown on, so the caller sees that init failed.
        try {
            apm = new Apm( audioenable, samplemode, channels, samplebits,
                    samplelen, reversechannels, delay, mode,
                    enableOpenSles);
        }
        catch (Exception e){
            e.printStackTrace();
            MLog.e("new Apm error : " + e);
            // Rethrown as an unchecked exception because init declares no throws clause. The
            // original exception is kept as the cause.
            throw new IllegalStateException("new Apm error", e);
        }
    }

    @Override
    public void close() {
        // Throws NullPointerException if init never succeeded. Otherwise repeated calls free the
        // native instance only once, because Apm guards on its own flag.
        apm.close();
    }

    @Override
    public int AGCSetAnalogLevel(int level) {
        return apm.AGCSetAnalogLevel(level);
    }

    @Override
    public int AGCAnalogLevel() {
        return apm.AGCAnalogLevel();
    }

    @Override
    public int VADActiveVoice() {
        return apm.VADActiveVoice();
    }

    /*
     * VAD 语音检测
     */
    @Override
    public int VADActiveVoiceRun(short[] buffer, int len) {
        // buffer and len go to Apm unchanged. Nothing here checks len against the array's length.
        return apm.VADActiveVoiceRun(buffer,len);
    }

    /*
     * 录音数据前处理
     * @param shortaudio 待处理的buffer
     * @param micgain mic gain
     */
    @Override
    public int ProcessCaptureData(short[] shortaudio, int len, int clientwantbuflen, int micgain) {
        return apm.ProcessCaptureData(shortaudio,len,clientwantbuflen,micgain);
    }

    /*
     * 播放前回声参考PCM处理
     * @param reverseaudio 回声对应的参考buffer
     */
    @Override
    public int ProcessRenderData(short[] reverseaudio, int len) {
        return apm.ProcessRenderData(reverseaudio, len);
    }

    @Override
    public int ProcessRenderData(short[] reverseaudio) {
        return apm.ProcessRenderData(reverseaudio);
    }

    @Override
    public long OpusEncodeCreat(int sampleRate, int channel) {
        // This class keeps none of the returned handles. The caller passes each one back to the
        // matching Run and Close calls.
        return apm.OpusEncodeCreat(sampleRate,channel);
    }

    @Override
    public void OpusEncodeInit(long  nativeid, int samplemode, int channel) {
        apm.OpusEncodeInit(nativeid,samplemode,channel);

    }

    @Override
    public int OpusEncodeRun( long encodecontext_, short[] data, byte[] out) {
        // Apm uses data.length as the frame size.
        return apm.OpusEncodeRun( encodecontext_,data,out);
    }

    @Override
    public void OpusEncodeClose(long  nativeid) {
        apm.OpusEncodeClose( nativeid);
    }

    @Override
    public long OpusDecodeCreat(int sampleRate) {
        return apm.OpusDecodeCreat(sampleRate);
    }

    @Override
    public int OpusDecodeRun(long decodecontext_, byte[] encoded, short[] data) {
        return apm.OpusDecodeRun( decodecontext_,encoded,data);
    }

    @Override
    public void OpusDecodeClose( long nativeid) {
        apm.OpusDecodeClose(nativeid);
    }
    /*
    * AMR 编码
    */
    @Override
    public long AMREncodeCreate(int encmode) {
        return  apm.AMREncodeCreate(encmode);
    }

    @Override
    public int AMREncodeRun(long encodecontext_, short[] buffer, byte[] out , int level, int voiceParam) {
        // The interface's level and voiceParam fill Apm's pcm_len and frame_size positions, in
        // that order.
        return apm.AMREncodeRun(encodecontext_, buffer, out , level, voiceParam);
    }

    @Override
    public void AMREncodeClose(long encodecontext_) {
        apm.AMREncodeClose(encodecontext_);
    }
    /*
    * AMR解码
    */
    @Override
    public long AMRDecodeCreate() {
        return apm.AMRDecodeCreate();
    }

    @Override
    public void AMRDecodeRun(long decodecontext_, byte[] data, short[] buffer, int[] len) {
        // Returns void both here and in Apm, so the AMR decoder reports nothing through a return
        // value. The int array is passed through as it is.
        apm.AMRDecodeRun( decodecontext_, data, buffer, len);
    }

    @Override
    public void AMRDecodeClose(long decodecontext_) {
        apm.AMRDecodeClose(decodecontext_);
    }

    /*
    * 16bit pcm 重采样
    * @param input 输入采样率
    * @param output 输出采样率
    * @return resample实例
    */
    @Override
    public long ResampleCreate(int input, int output) {
        return apm.ResampleCreate(input, output);
    }

    @Override
    public void ResampleClose( long resample_) {
        apm.ResampleClose(resample_);
    }

    @Override
    public int ResampleRun(long resample_, short[] in, int len, short[] out) {
        return apm.ResampleRun( resample_, in, len, out);
    }

    @Override
    public void bw_run(short[] coded, short[] processedCoded, int lengthSamples) {
        // Goes straight to Apm's public native, with no handle involved.
        apm.bw_run(coded,processedCoded,lengthSamples);
    }

    @Override
    public long AmrwbEncoder_open(){
        return apm.AmrwbEncoder_open();
    }

    @Override
    public int AmrwbEncoder_pcm2amr(long nativeid, short[] pcm,  byte[] out,  int mode,  int voiceParam){
        // mode and voiceParam are passed by position as the native pcm_len and frame_size
        // arguments.
        return apm.AmrwbEncoder_pcm2amr(nativeid,pcm,out,mode,voiceParam);
    }

    @Override
    public void AmrwbEncoder_close(long nativeid){
        apm.AmrwbEncoder_close(nativeid);
    }

    @Override
    public long AmrwbDecoder_open(){
        return apm.AmrwbDecoder_open();
    }

    @Override
    public int AmrwbDecoder_amr2pcm(long nativeid  , byte[] in , short[] pcm,  int[] len){
        return apm.AmrwbDecoder_amr2pcm(nativeid,in,pcm,len);
    }

    @Override
    public void AmrwbDecoder_close(long nativeid){

        apm.AmrwbDecoder_close(nativeid);
    }

    @Override
    public int AACEncoder_run(long encodecontext_, short[] in, int len, byte[] out, int outLen) {
        // The AAC methods never use apm. Opens return a 0 handle, runs return 0 and closes do
        // nothing, so these return normally even before init.
        return 0;
    }

    @Override
    public long AACEncoder_open(int sampleRate, int bitrate, int channels, int[] conflen) {
        return 0;
    }

    @Override
    public void AACEncoder_close(long encodecontext_) {

    }

    @Override
    public long AACDecoder_open() {
        return 0;
    }

    @Override
    public int AACDecoder_run(long decodecontext_, byte[] data, int inLen, int type, short[] buffer, int[] count) {
        return 0;
    }

    @Override
    public void AACDecoder_close(long decodecontext_) {

    }

    @Override
    public void process_opensles_enable() {
        // Switches on the native OpenSL path separately from init's enableOpenSles flag. Only that
        // flag also replaces the init mode.
        apm.process_opensles_enable();
    }

    @Override
    public void process_opensles_echo_disable(int disable) {
        apm.process_opensles_echo_disable(disable);
    }

    @Override
    public int process_opensles_playstart() {
        return apm.process_opensles_playstart();
    }

    @Override
    public int process_opensles_playstop() {
        return apm.process_opensles_playstop();
    }

    @Override
    public int process_opensles_isplayrunning() {
        return apm.process_opensles_isplayrunning();
    }

    @Override
    public void process_opensles_putplaydata(short[] playerdata, int length) {
        apm.process_opensles_putplaydata(playerdata, length);
    }

    @Override
    public int process_opensles_recordstart() {
        return apm.process_opensles_recordstart();
    }

    @Override
    public int process_opensles_recordstop() {
        return apm.process_opensles_recordstop();
    }

    @Override
    public int process_opensles_isrecordrunning() {
        return apm.process_opensles_isrecordrunning();
    }

    @Override
    public int process_opensles_getrecorddata(short[] recorddata) {
        return apm.process_opensles_getrecorddata(recorddata);
    }

    @Override
    public void process_opensles_setvolume(int playervolume) {
        apm.process_opensles_setvolume(playervolume);
    }

    @Override
    public void process_opensles_setmute(boolean ismute) {
        apm.process_opensles_setmute(ismute);
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        // Stored in a static field of Apm, so the callback is shared with every other Apm
        // instance.
        apm.setAudioDataCallback(audioDataCallback);
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain) {
        // The data source is also static; Apm's static play-data methods read it.
        apm.setAudioDataObtain(audioDataObtain);
    }

}
