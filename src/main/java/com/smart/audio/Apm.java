/*
 * Wraps one native audio library behind Java methods for capture and render-reference processing,
 * gain and voice-activity queries, Opus, AMR and AMR-WB codecs, a resampler, a jitter buffer, and
 * an OpenSL ES player and recorder. Most public methods forward their arguments unchanged to a
 * native method. Each codec, resampler and jitter-buffer call takes a long handle returned by its
 * own create, open or init method, and the caller must keep it and pass it to the matching run and
 * close calls. The full constructor creates and initialises the processing instance, and close
 * frees it once. The audio callback and data source sit in static fields shared by every instance.
 */
package com.smart.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public class Apm {
    private long objData;
    /**
     * Set true only by the full constructor, after native creation returned 1. close checks it, so
     * the native free happens at most once. The no-argument constructor leaves it false, so close
     * then does nothing.
     */
    private boolean _init = false;

    private native int CreateApmInstance(int audioenable);
    private native void FreeApmInstance();
    private native void InitApmInstance(int samplemode, int channels, int samplebits, int samplelen, int reversechannels, int delay, int mode);
    private native int InitApmInstancex(int samplemode, int channels, int samplebits, int samplelen, int reversechannels, int delay, int mode);
    private native int agc_set_analog_level( int level);
    private native int agc_analog_level();

    private native int vad_active_voice();
    private native int vad_active_voice_run( short[] vadperiods, int len);

    private native int ProcessData(short[] audiobuffer, int len, int clientwantbuflen, int micgain);
    private native int ProcessReverseData(short[] reverseaudio, int len);
    private native int ProcessReverseData(short[] reverseaudio);


    /**
     * Public with no wrapper, so the codec adapter calls it directly. It takes no handle.
     */
    public native void bw_run( short[] input, short[] output, int length);

    private native long opus_encode_create(int sample_rate, int channel_count);

    private native void opus_encode_init(long nativeid, final int sample_rate,final int num_channels);

    private native int opus_encode_run(long nativeid, short[]pcm_buffer, byte[]opus_buffer, int frame_size);
    private native void opus_encode_close(long nativeid);

    private native long opus_decode_create( int sample_rate);
    private native int opus_decode_run(long nativeid, byte[]encoded_data_buffer, short[]pcm_buffer);
    private native void opus_decode_close(long nativeid);

    private native long AmrEncoder_open( int enc_mode);
    private native int AmrEncoder_pcm2amr( long nativeid, short[]speech, byte[]out, int pcm_len, int frame_size);
    private native void AmrEncoder_close( long nativeid);

    private native long AmrDecoder_open();
    private native void AmrDecoder_amr2pcm( long nativeid, byte[]encoded_data_buffer, short[]pcm_buffer, int[] len);
    private native void AmrDecoder_close( long nativeid);

    /**
     * From here down, the resampler, jitter-buffer, AMR-WB and OpenSL ES natives are public and
     * can be called directly. Of these, only the resampler and jitter buffer also get wrapper
     * methods further below.
     */
    public native long audio_resampler_init( int input_rate, int output_rate);
    public native void audio_resampler_close(long nativeid);
    public native int audio_resampler_run( long nativeid, short[]input, int inFrame, short[]output);

    public native long audio_buffer_init( int step);
    public native void audio_buffer_destroy( long nativeid);
    public native void audio_buffer_put(long nativeid, JitterBufferPacket packet);
    public native int audio_buffer_get(long nativeid, JitterBufferPacket packet, int desired_span, int[] start_offset);
    public native int audio_buffer_get_pointer_timestamp(long nativeid);
    public native void audio_buffer_tick( long nativeid);
    public native int audio_buffer_ctl(long nativeid, int request, int[] value);
    public native int audio_buffer_update_delay(long nativeid, JitterBufferPacket packet, int[] start_offset);
    public native long AmrwbEncoder_open( );
    public native int
    AmrwbEncoder_pcm2amr( long nativeid,   short[]speech,   byte[]out,   int pcm_len,   int frame_size);
    public native void AmrwbEncoder_close(long nativeid);

    public native long AmrwbDecoder_open();
    public native int AmrwbDecoder_amr2pcm( long nativeid, byte[]encoded_data_buffer, short[]pcm_buffer,int[] len);
    public native void AmrwbDecoder_close(long nativeid);


    public native void process_opensles_enable();
    public native void process_opensles_echo_disable(int disable);
    //OpenSLES 播放器
    public native int process_opensles_playstart();
    public native int process_opensles_playstop();
    public native int process_opensles_isplayrunning();
    public native void process_opensles_putplaydata(short[]short_data, int length);
    public native void process_opensles_setvolume(int playervolume);
    public native void process_opensles_setmute(boolean ismute);
    //OpenSLES 录音器
    public native int process_opensles_recordstart();
    public native int process_opensles_recordstop();
    public native int process_opensles_isrecordrunning();
    public native int process_opensles_getrecorddata(short[] short_data);


    /**
     * Static even though instance setters assign them. The last value set on any Apm is what every
     * instance and the static play and record methods see.
     */
    private static AudioDataObtain<short[]> audioDataObtain;
    protected  static AudioDataCallback audioDataCallback;
    public  void setAudioDataCallback(final AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }
    public void setAudioDataObtain(final AudioDataObtain<short[]> audioDataObtain){
        this.audioDataObtain = audioDataObtain;
    }

    //OpenSLES 播放PCM 回调
    public static int process_opensles_getPlayData(short[] short_data) {
        // Stays 0 when no source is set, the source returns null, or the destination is null or
        // shorter than the data.
        int dataLength = 0;
        if(null != audioDataObtain){
            short[] data = audioDataObtain.getData();
            // Copies only when the whole chunk fits. For example, 160 samples into a 320-slot
            // array copies 160 and returns 160. Into an 80-slot array nothing is copied and 0 is
            // returned, so the array must be sized for the largest chunk.
            if(null != data && null != short_data && short_data.length >= data.length){
                dataLength = data.length;
                System.arraycopy(data,0,short_data,0,dataLength);
            }
        }

        return dataLength;
    }


    //OpenSLES 播放PCM 获取
    public static short[] process_opensles_getPlayShortData() {
        // Unlike the array-filling variant, this allocates a new array sized to the chunk, so no
        // length limit applies. It returns null when there is no source or the source returns
        // null.
        short[] short_data = null;
        if(null != audioDataObtain){
            short[] data = audioDataObtain.getData();
            if (null != data){
                short_data = new short[data.length];
                System.arraycopy(data,0,short_data,0,short_data.length);
            }
        }

        return short_data;
    }

    /**
     * Hands recorded samples to the static callback with a fixed first argument of 2, and passes
     * the length before the array. Does nothing when no callback is set.
     */
    public static void process_opensles_callback_recorddata(int length,short[] short_data) {
        //record data callback
        if(null != audioDataCallback){
            audioDataCallback.onData(2,short_data,length);
        }
    }



    /**
     * Only the OpenSL ES player and recorder entry points; no native instance is created.
     */
    public Apm() {
    }

    /**
     * Creates the native instance first and initialises it only if creation returned 1. Any other
     * result throws before init, which leaves _init false.
     */
    public Apm(int audioenable, int samplemode, int channels, int samplebits,
               int samplelen, int reversechannels, int delay, int mode,
               boolean enableOpenSLES) throws Exception {
        int apmok = CreateApmInstance( audioenable);

        if (apmok == 1) {
            // With OpenSL ES enabled, the native OpenSL path is switched on before init, and the
            // caller's mode is replaced by 100.
            if(enableOpenSLES){
                MLog.i("process_opensles_enable");
                process_opensles_enable();
                mode = 100;
            }

            // The init result is only logged. _init becomes true whatever it returns, so close
            // still frees the instance.
            int rt = InitApmInstancex( samplemode, channels, samplebits,
                    samplelen, reversechannels, delay, mode);
            MLog.i("InitApmInstancex  retVal : " + rt);
            _init = true;
        } else {
            throw new Exception("create apm failed!");
        }
    }

    public void close() {
        if (_init) {
            FreeApmInstance();
            _init = false;
        }
    }

    public int AGCSetAnalogLevel(int level) {
        return agc_set_analog_level( level);
    }

    public int AGCAnalogLevel() {
        return agc_analog_level();
    }

    public int VADActiveVoice() {
        return vad_active_voice();
    }

    public int VADActiveVoiceRun( short[] vadperiods, int len) {
        return vad_active_voice_run(vadperiods, len);
    }

    /**
     * Capture and render calls do not check _init, so after close, or with the no-argument
     * constructor, they still go to the native side.
     */
    public int ProcessCaptureData( short[] audiobuffer, int len, int clientwantbuflen, int micgain) {
        return ProcessData(audiobuffer, len, clientwantbuflen, micgain);
    }

    public int ProcessRenderData( short[] reverseaudio, int len) {
        return ProcessReverseData(reverseaudio, len);
    }

    public int ProcessRenderData( short[] reverseaudio) {
        return ProcessReverseData(reverseaudio);
    }

    public long OpusEncodeCreat( int sample_rate, int channel_count) {
        return opus_encode_create(sample_rate, channel_count);
    }

    public void OpusEncodeInit(long nativeid, int sample_rate, int num_channels) {
        opus_encode_init(nativeid, sample_rate, num_channels);
    }

    /**
     * Derives the frame size from the array, so the whole pcm_buffer is one frame: a 960-sample
     * array is encoded with frame_size 960. A null array throws NullPointerException here, before
     * the native call.
     */
    public int OpusEncodeRun( long nativeid, short[] pcm_buffer, byte[]opus_buffer) {
        return opus_encode_run(nativeid, pcm_buffer, opus_buffer, pcm_buffer.length);
    }

    public void OpusEncodeClose( long nativeid) {
        opus_encode_close(nativeid);
    }

    public long OpusDecodeCreat( int sample_rate) {
        return opus_decode_create(sample_rate);
    }

    public int OpusDecodeRun( long nativeid, byte[]encoded_data_buffer, short[]pcm_buffer) {
        return opus_decode_run(nativeid, encoded_data_buffer, pcm_buffer);
    }

    public void OpusDecodeClose( long nativeid) {
        opus_decode_close(nativeid);
    }

    public long AMREncodeCreate(int enc_mode) {
        return AmrEncoder_open(enc_mode);
    }

    public int AMREncodeRun( long nativeid, short[] speech, byte[] out, int pcm_len, int frame_size) {
        return AmrEncoder_pcm2amr( nativeid, speech, out, pcm_len, frame_size);
    }

    public void AMREncodeClose(long nativeid) {
        AmrEncoder_close( nativeid);
    }

    public long AMRDecodeCreate() {
        return AmrDecoder_open();
    }

    public void AMRDecodeRun(long nativeid, byte[] encoded_data_buffer, short[] pcm_buffer, int[] len) {
        AmrDecoder_amr2pcm(nativeid, encoded_data_buffer, pcm_buffer, len);
    }

    public void AMRDecodeClose(long nativeid) {
        AmrDecoder_close( nativeid);
    }

    public long ResampleCreate( int input_rate, int output_rate) {
        return audio_resampler_init(input_rate, output_rate);
    }

    public void ResampleClose( long nativeid) {
        audio_resampler_close( nativeid);
    }

    public int ResampleRun( long nativeid, short[] input, int inFrame, short[] output) {
        return audio_resampler_run(nativeid,input,inFrame,output);
    }

    public long JitterInit( int step) {
        return audio_buffer_init(step);
    }

    public void JitterClose( long nativeid) {
        audio_buffer_destroy( nativeid);
    }

    public void JitterPut(long nativeid, JitterBufferPacket packet) {
        audio_buffer_put(nativeid,packet);
    }

    public int JitterGet(long nativeid, JitterBufferPacket packet, int desired_span, int[] start_offset) {
        return audio_buffer_get(nativeid,packet,desired_span,start_offset);
    }

    public int JitterGetPointerTimestamp(long nativeid) {
        return audio_buffer_get_pointer_timestamp(nativeid);
    }

    public void JitterTick( long nativeid) {
        audio_buffer_tick(nativeid);
    }

    public int JitterCtl(long nativeid, int request, int[] value) {
        return audio_buffer_ctl(nativeid,request,value);
    }

    public int JitterUpdateDelay(long nativeid, JitterBufferPacket packet, int[] start_offset) {
        return audio_buffer_update_delay(nativeid,packet,start_offset);
    }

    /**
     * Frees the native instance at finalization if close was not called. Because close clears
     * _init, an earlier explicit close makes this do nothing.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        close();
    }

    /**
     * Field-for-field the same as Jitter.JitterBufferPacket but a separate type. The Apm jitter
     * methods take this one, while SmartJitterBuffer works through Jitter and its nested type.
     */
    public static class JitterBufferPacket {
        /** Data bytes contained in the packet */
        public byte[] data;
        /** Length of the packet in bytes */
        public int len;
        /** Timestamp for the packet */
        public int timestamp;
        /** Time covered by the packet (same units as timestamp) */
        public int span;
        /** Sequence number for the packet */
        public short sequence;
        /** User data attached to the packet */
        public int user_data;

    }

}
