/*
 * Implements the CodecJni interface by forwarding calls to one Apm created in init. Until init
 * succeeds apm is null, so each method that uses it throws NullPointerException; init is the first
 * call needed and close the last. Handles returned by the Opus, AMR, AMR-WB and resampler create
 * or open methods pass through untouched, and the caller closes each with its matching method. The
 * OpenSL ES and bw_run methods reach the Apm's public native declarations directly.
 */
package com.cloud.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public class CloudCodecJni implements CodecJni {

    /**
     * Assigned only in init; a second init replaces the reference with a fresh instance and leaves
     * the earlier one to its finalize.
     */
    private Apm apm;
    @Override
    public void init(int aec_echo_mode, /* set aec echo mode */
                     int aec_samplerate, /* init aec samplerate */
                     int aec_channel, /* init aec channel */
                     int aec_framesize, /* init aec framesize */
                     int opus_bitrate, /* opus encode bitrate */
                     int opus_complexity, /* opus encode complexity */
                     int opus_loss_rate, /* set opus loss rate */
                     int lsessionId, /* set session id */
                     boolean isPlayRecordSame /* enable opensles processing */) {
       // A failing Apm constructor is logged and thrown on, so the caller sees that init failed.
       try {
            // The constructor runs native create, the optional OpenSL ES enable and native init;
            // if it throws, apm keeps its previous value, null on the first call.
            apm = new Apm(aec_echo_mode, aec_samplerate, aec_channel, aec_framesize,
                    opus_bitrate, opus_complexity, opus_loss_rate, lsessionId, isPlayRecordSame);
        } catch (Exception e) {
            // Wrapping in the unchecked IllegalStateException is needed because init declares no
            // throws clause while the Apm constructor throws a checked Exception.
            e.printStackTrace();
            MLog.e("new Apm error : " + e);
            throw new IllegalStateException("new Apm error", e);
        }
    }

    @Override
    public void close() {
        // Apm.close ignores repeat calls; the apm reference is not cleared here, so later calls
        // still go to the same Apm.
        apm.close();
    }

    @Override
    public int AGCSetAnalogLevel( int analog_level ) {
        return apm.AGCSetAnalogLevel(analog_level);
    }

    @Override
    public int AGCAnalogLevel() {
        return apm.AGCAnalogLevel();
    }

    @Override
    public int VADActiveVoice() {
        return apm.VADActiveVoice();
    }

    @Override
    public int VADActiveVoiceRun( short[] data,int size ){
        return apm.VADActiveVoiceRun(data, size);
    }

    @Override
    public int ProcessCaptureData( short[] pdata, int index, int size, int delay ){
        return apm.ProcessCaptureData(pdata, index, size, delay);
    }

    @Override
    public int ProcessRenderData(short[] pdata,int size){
        // The two ProcessRenderData overloads map one-to-one onto the two Apm overloads.
        return apm.ProcessRenderData(pdata, size);
    }

    @Override
    public int ProcessRenderData( short[] pdata ){
        return apm.ProcessRenderData(pdata);
    }

    @Override
    public long OpusEncodeCreat( int sample_rate,int channel ){
        return apm.OpusEncodeCreat(sample_rate, channel);
    }

    @Override
    public void OpusEncodeInit( long codec_handle,int bitrate,int complexity ){
        apm.OpusEncodeInit(codec_handle, bitrate, complexity);
    }

    @Override
    public int OpusEncodeRun( long codec_handle,short[] pcm, byte[] pdata ){
        // Apm adds pcm.length as the size argument, so the whole pcm array is submitted to the
        // encoder.
        return apm.OpusEncodeRun(codec_handle, pcm, pdata);
    }

    @Override
    public void OpusEncodeClose( long codec_handle ){
        apm.OpusEncodeClose(codec_handle);
    }

    @Override
    public long OpusDecodeCreat( int sample_rate ){
        return apm.OpusDecodeCreat(sample_rate);
    }

    @Override
    public int OpusDecodeRun( long codec_handle,byte[] input, short[] output ){
        return apm.OpusDecodeRun(codec_handle, input, output);
    }

    @Override
    public void OpusDecodeClose( long codec_handle ){
        apm.OpusDecodeClose(codec_handle);
    }

    @Override
    public long AMREncodeCreate( int Encoding_Rate ){
        return apm.AMREncodeCreate(Encoding_Rate);
    }

    @Override
    public int AMREncodeRun( long codec_handle,short pcm[], byte outbuff[], int yindex, int xsize ){
        return apm.AMREncodeRun(codec_handle, pcm, outbuff, yindex, xsize);
    }

    @Override
    public void AMREncodeClose( long codec_handle ){
        apm.AMREncodeClose(codec_handle);
    }

    @Override
    public long AMRDecodeCreate(){
        return apm.AMRDecodeCreate();
    }

    @Override
    public void AMRDecodeRun(long codec_handle,byte[] input,short[] output,int[] info){
        // Results come back only through output and info, since the underlying AMR decode returns
        // nothing.
        apm.AMRDecodeRun(codec_handle, input, output, info);
    }

    @Override
    public void AMRDecodeClose( long codec_handle ){
        apm.AMRDecodeClose(codec_handle);
    }

    @Override
    public long ResampleCreate( int inRate, int outRate ){
        // The returned value is a resampler handle; ResampleRun and ResampleClose take it under
        // the parameter name codec_handle.
        return apm.ResampleCreate(inRate, outRate);
    }

    @Override
    public void ResampleClose( long codec_handle ){
        apm.ResampleClose(codec_handle);
    }

    @Override
    public int ResampleRun( long codec_handle,short[] in, int in_len, short[] out ){
        return apm.ResampleRun(codec_handle, in, in_len, out);
    }
    @Override
    public void bw_run(short[] in, short[] out, int size) {
    	// Goes straight to Apm's public native, with size passed unchanged.
    	apm.bw_run(in, out, size);
    }
    
	@Override
	public void AACDecoder_close(long hcodecAAC) {
		
	}

	@Override
	public long AACDecoder_open() {
		return 0;
	}

	@Override
	public int AACDecoder_run(long hcodecAAC, byte[] in, int in_len, int size,
			short[] out, int[] info) {
		return 0;
	}

	@Override
	public void AACEncoder_close(long hcodecAAC) {
		
	}

	@Override
	public long AACEncoder_open(int sample_rate, int bitrate, int channel,
			int outSampleSize[]) {
		return 0;
	}

	@Override
	public int AACEncoder_run(long hcodecAAC, short[] in, int in_len,
			byte[] out, int out_len) {
		return 0;
	}
	 @Override
	 public long AmrwbEncoder_open(){
		return apm.AmrwbEncoder_open();
	 }
	 
	 @Override
	 public int AmrwbEncoder_pcm2amr(long hcodecAmrwb,short pcm[], byte outbuff[], int yindex, int xsize){
		 return apm.AmrwbEncoder_pcm2amr(hcodecAmrwb, pcm, outbuff, yindex, xsize);
	 }
	 
	 @Override
	 public void AmrwbEncoder_close(long hcodecAmrwb){
		 apm.AmrwbEncoder_close(hcodecAmrwb);
	 }
	 
	 @Override
	 public long AmrwbDecoder_open(){
		 return apm.AmrwbDecoder_open();
	 }
	 
	 @Override
	 public int AmrwbDecoder_amr2pcm(long hcondecAmrwb, byte inbuff[], short outpcm[], int inputsize[]){
		 // Unlike AMRDecodeRun, the AMR-WB decode returns the native int result to the caller.
		 return apm.AmrwbDecoder_amr2pcm(hcondecAmrwb, inbuff, outpcm, inputsize);
	 }
	 
	 @Override
	 public void AmrwbDecoder_close(long hcondecAmrwb){
		 apm.AmrwbDecoder_close(hcondecAmrwb);
	 }
	 
	 @Override
	 public void process_opensles_enable(){
		 // The Apm constructor already makes this call when isPlayRecordSame is true, so calling
		 // it after such an init repeats it.
		 apm.process_opensles_enable();
	 }
	 
	 @Override
	 public void process_opensles_echo_disable(int value){
		 apm.process_opensles_echo_disable(value);
	 }
	 
	 /**
	  * Start, stop and is-running calls return the native int unchanged; nothing here tracks
	  * whether playback is running.
	  */
	 @Override
	 public int process_opensles_playstart(){
		 return apm.process_opensles_playstart();
	 }
	 
	 @Override
	 public int process_opensles_playstop(){
		 return apm.process_opensles_playstop();
	 }
	 
	 @Override
	 public int process_opensles_isplayrunning(){
		 return apm.process_opensles_isplayrunning();
	 }
	 
	 @Override
	 public void process_opensles_putplaydata(short[] in, int size){
		 // size passes unchanged; Java does not check it against in.length.
		 apm.process_opensles_putplaydata(in,size);
	 }
	 
	 @Override
	 public int process_opensles_recordstart(){
		 // As with playback, the record calls return the native result unchanged and keep no state
		 // here.
		 return apm.process_opensles_recordstart();
	 }
	 
	 @Override
	 public int process_opensles_recordstop(){
		 return apm.process_opensles_recordstop();
	 }
	 
	 @Override
	 public int process_opensles_isrecordrunning(){
		 return apm.process_opensles_isrecordrunning();
	 }
	 
	 @Override
	 public int process_opensles_getrecorddata(short[] out){
		 // out is passed as the same array, so samples the native side writes into it reach the
		 // caller.
		 return apm.process_opensles_getrecorddata(out);
	 }
	 
	@Override
	public void process_opensles_setvolume(int value) {
		
	}

	@Override
	public void process_opensles_setmute(boolean isMute) {
		
	}

	@Override
	public void setAudioDataCallback(AudioDataCallback callback) {
		
	}

	@Override
	public void setAudioDataObtain(AudioDataObtain<short[]> obtain) {
		
	}
}
