/*
 * Declares the JNI entry points of one native audio library and wraps most of the private ones in
 * public methods. Construction creates and initializes a native processing instance, optionally
 * turning on the OpenSL ES path first, and close or finalize frees it at most once. AGC, VAD and
 * capture/render processing take no handle, so any state they use is held on the native side of
 * this object. Opus, AMR, AMR-WB, resampler and jitter-buffer calls instead take a long handle
 * returned by the matching create, open or init call. The Java code stores none of these handles,
 * so each caller owns its handle and must close it.
 */
package com.cloud.audio;

import com.lib.commonlib.utils.MLog;

public class Apm {
    /**
     * Declarations from here to process_opensles_getrecorddata are public and can be called from
     * other classes directly; the private declarations further down are reached only through this
     * class's own methods.
     */
    public native void bw_run(short[] inpcm,short[] outpcm,int size);
    public native void AmrwbEncoder_close(long handle);
    public native long AmrwbEncoder_open();
    public native int AmrwbEncoder_pcm2amr(long handle, short pcm[], byte outbuff[], int yindex, int xsize);
    public native long AmrwbDecoder_open();
    /**
     * Taking inputsize as an array lets the native side write a value back through it, which a
     * plain int parameter could not.
     */
    public native int AmrwbDecoder_amr2pcm(long handle, byte inbuff[], short outpcm[], int inputsize[]);
    public native void AmrwbDecoder_close(long handle);
    
    /**
     * The returned handle is the m_hjbuffer argument of every audio_buffer_* call below.
     */
    public native long audio_buffer_init(int step_size); 

    /**
     * Plain mutable holder handed to the native jitter-buffer calls; it has no constructor logic,
     * so each field starts at zero or null until set.
     */
    static public class JitterBufferPacket{ 
	    /** data bytes contained in the packet */
	    public byte[] data;
	    /** length of the packet in bytes */
	    public int len;
	    /** timestamp of the packet in timestamp units */
	    public int timestamp; 
	    /** time covered by the packet */
	    public int span; 
	    /** packet sequence number */ 
	    public short sequence;
	    /** user-defined value */ 
	    public int user_data; 
    }
    
    public native void audio_buffer_destroy(long m_hjbuffer); 
    public native void audio_buffer_put(long m_hjbuffer,JitterBufferPacket packet);
    /**
     * start_offset is an array so a value can be written back through it to the caller.
     */
    public native int audio_buffer_get(long m_hjbuffer,
			   JitterBufferPacket packet, int desired_span,
			   int[] start_offset);
    public native int audio_buffer_get_pointer_timestamp(long m_hjbuffer);
    public native void audio_buffer_tick(long m_hjbuffer);
    public native int audio_buffer_ctl(long m_hjbuffer, int request,
			   int[] value);
    public native int audio_buffer_update_delay(long m_hjbuffer,
			  JitterBufferPacket packet, int[] start_offset); 
    
    public native long audio_resampler_init(int in_rate, int out_rate);
    public native void audio_resampler_close(long m_hresampler);
    public native int audio_resampler_run(long m_hresampler,short[] in, int in_len, short[] out);
    
    public native void process_opensles_enable();
    public native void process_opensles_echo_disable(int value);
    public native int process_opensles_playstart();
    public native int process_opensles_playstop();
    public native int process_opensles_isplayrunning();
    public native void process_opensles_putplaydata(short[] in, int size);
    public native int process_opensles_recordstart();
    public native int process_opensles_recordstop();
    public native int process_opensles_isrecordrunning();
    public native int process_opensles_getrecorddata(short[] out);
    
	/**
	 * The constructor treats only a return value of 1 as success.
	 */
	private native int CreateApmInstance(int aec_echo_mode);
	private native void InitApmInstance(int aec_samplerate,int aec_channel, int aec_framesize, int opus_bitrate,
			int opus_complexity,int opus_loss_rate,int lsessionId);
	private native void FreeApmInstance();
	
	private native int agc_set_analog_level(int analog_level);
	private native int agc_analog_level(); 
	
	private native int vad_active_voice();
	private native int vad_active_voice_run(short[] data,int size);

	private native int ProcessData(short[] pdata, int index, int size, int delay);
	private native int ProcessReverseData(short[] pdata);
	private native int ProcessReverseData(short[] id, int size);
	
	//opus
	private native long opus_encode_create(int sample_rate,int channel);
	private native void opus_encode_init(long opuscodec_handle,int bitrate,int complexity);
	private native int  opus_encode_run(long opuscodec_handle,short[] pcm, byte[] pdata, int idata);
	private native void opus_encode_close(long opuscodec_handle);
	
	private native long opus_decode_create(int sample_rate);
	private native int  opus_decode_run(long opuscodec_handle,byte[] input, short[] output);
	private native void opus_decode_close(long opuscodec_handle);
	
	//AMR
	private native void AmrEncoder_close(long ahandle);
	private native long AmrEncoder_open(int Encoding_Rate);
	private native int  AmrEncoder_pcm2amr(long ahandle,short pcm[], byte outbuff[], int yindex, int xsize);
	
	private native void AmrDecoder_amr2pcm(long ahandle, byte inbuff[], short outpcm[], int inputsize[]);
	private native long AmrDecoder_open();
	private native void AmrDecoder_close(long ahandle);	
	
	private long objData; //Apm instance address
    //api
	private boolean _init = false;
	public Apm(int aec_echo_mode, int aec_samplerate, int aec_channel, int aec_framesize,
			int opus_bitrate, int opus_complexity, int opus_loss_rate, int lsessionId, boolean isPlayRecordSame) throws Exception {
		//init voice pre process	
		if(1!=CreateApmInstance(aec_echo_mode)){
			throw new Exception("create apm failed!");
		}
		// The enable call is issued before InitApmInstance, never after it.
		if(isPlayRecordSame){
			MLog.i("process_opensles_enable");
			process_opensles_enable();
		}
		InitApmInstance(aec_samplerate,aec_channel,aec_framesize,opus_bitrate, opus_complexity, opus_loss_rate, lsessionId);
		_init = true;
	}
	
    /**
     * Calls after the first do nothing because _init is cleared. Handle-based objects are not
     * touched here, so open codec, resampler and jitter handles still need their own close calls.
     */
    public void close(){
    	if(_init){
    		FreeApmInstance();
    		_init = false;
    	}
    }
    
    public int AGCSetAnalogLevel(int analog_level){
    	return agc_set_analog_level(analog_level);
    }
    
    public int AGCAnalogLevel(){
    	return agc_analog_level();
    }
    
    public int VADActiveVoice(){
    	return vad_active_voice();
    }
    
    public int VADActiveVoiceRun(short[] data,int size){
    	return vad_active_voice_run(data,size);
    }
    
    /**
     * All four arguments reach the native call unchanged; Java checks neither index nor size
     * against pdata.length.
     */
    public int ProcessCaptureData(short[] pdata, int index, int size, int delay){
    	return ProcessData(pdata,index, size, delay);
    }
    
    /**
     * Of the two overloads, this one passes an explicit size and the one below passes only the
     * array.
     */
    public int ProcessRenderData(short[] pdata,int size){
    	return ProcessReverseData(pdata,size);
    }
    
    public int ProcessRenderData(short[] pdata){
    	return ProcessReverseData(pdata);
    }
	
    public long OpusEncodeCreat(int sample_rate,int channel){
    	return opus_encode_create(sample_rate,channel);
    }
	
    public void OpusEncodeInit(long opuscodec_handle,int bitrate,int complexity){
        opus_encode_init(opuscodec_handle, bitrate, complexity);
    }
    
    /**
     * The native call's last argument is always pcm.length, so the whole array is submitted: a
     * 960-sample array passes 960, and a shorter frame needs an array of that length. A null pcm
     * throws NullPointerException here before any native call.
     */
    public int OpusEncodeRun(long opuscodec_handle,short[] pcm, byte[] pdata){
    	return opus_encode_run(opuscodec_handle, pcm, pdata, pcm.length);
    }
    
    public void OpusEncodeClose(long opuscodec_handle){
    	opus_encode_close(opuscodec_handle);
    }
    
    public long OpusDecodeCreat(int sample_rate){
    	return opus_decode_create(sample_rate);
    }
    
    public int OpusDecodeRun(long opuscodec_handle,byte[] input, short[] output){
    	return opus_decode_run(opuscodec_handle, input, output);
    }
    
    public void OpusDecodeClose(long opuscodec_handle){
    	opus_decode_close(opuscodec_handle);
    }
    
    public long AMREncodeCreate(int Encoding_Rate){
    	return AmrEncoder_open(Encoding_Rate);
    }
    
    public int AMREncodeRun(long handle,short pcm[], byte outbuff[], int yindex, int xsize){
    	return AmrEncoder_pcm2amr(handle,pcm, outbuff, yindex, xsize);
    }
    
    public void  AMREncodeClose(long handle){
    	AmrEncoder_close(handle);
    }
    
    public long AMRDecodeCreate(){
    	return AmrDecoder_open();
    }
    
    /**
     * Returns nothing because the native decode returns nothing; results come back only through
     * the output and info arrays.
     */
    public void AMRDecodeRun(long handle,byte[] input,short[] output,int[] info){
    	AmrDecoder_amr2pcm(handle,input,output,info);
    }
    
    public void  AMRDecodeClose(long handle){
    	AmrDecoder_close(handle);
    }
    
    /**
     * The returned handle is used by ResampleRun and released by ResampleClose.
     */
    public long ResampleCreate(int inRate, int outRate){
    	return audio_resampler_init(inRate,outRate);
    }
    
    public void ResampleClose(long resamplehandle){
    	audio_resampler_close(resamplehandle);
    }
    
    public int ResampleRun(long resamplehandle,short[] in, int in_len, short[] out){
    	return audio_resampler_run(resamplehandle,in,in_len,out);
    }
    
    /**
     * estimate is passed as the native step_size; the returned handle is the hjbuffer argument of
     * each Jitter method below and is released by JitterClose.
     */
    public long JitterInit(int estimate){
    	return audio_buffer_init(estimate);
    }
    
    public void JitterClose(long hjbuffer){
    	audio_buffer_destroy(hjbuffer);
    }
    
    public void JitterPut(long hjbuffer,JitterBufferPacket packet){
    	audio_buffer_put(hjbuffer,packet);
    }
    
    /**
     * duration becomes desired_span; packet and outstart_offset are passed as the same objects, so
     * whatever the native side writes into them is what the caller sees.
     */
    public int JitterGet(long hjbuffer,JitterBufferPacket packet,int duration,int[] outstart_offset){
    	return audio_buffer_get(hjbuffer,packet,duration,outstart_offset);
    }
    
    public int JitterGetPointerTimestamp(long hjbuffer){
    	return audio_buffer_get_pointer_timestamp(hjbuffer);
    }
    
    public void JitterTick(long hjbuffer){
    	audio_buffer_tick(hjbuffer);
    }
    
    public int JitterCtl(long hjbuffer, int request, int[] info){
    	return audio_buffer_ctl(hjbuffer,request,info);
    }
    
    public int JitterUpdateDelay(long hjbuffer, JitterBufferPacket packet, int[] startOffset ){
    	return audio_buffer_update_delay(hjbuffer,packet,startOffset);
    }
    
    /**
     * Runs close when the collector reclaims the object, so an instance that was never closed
     * still reaches FreeApmInstance. No handle-based resources are released here.
     */
    @Override
    protected void finalize() throws Throwable {
    	super.finalize();
    	close();
    }
}
