package com.smart.audio;

/**
 * Native jitter-buffer entry points. Every call after audio_buffer_init takes the handle it
 * returned.
 */
public class  Jitter {



    public native long audio_buffer_init( int step);
    public native void audio_buffer_destroy( long nativeid);
    public native void audio_buffer_put(long nativeid, JitterBufferPacket packet);
    public native int audio_buffer_get(long nativeid, JitterBufferPacket packet, int desired_span, int[] start_offset);
    public native int audio_buffer_get_pointer_timestamp(long nativeid);
    public native void audio_buffer_tick( long nativeid);
    public native int audio_buffer_ctl(long nativeid, int request, int[] value);
    public native int audio_buffer_update_delay(long nativeid, JitterBufferPacket packet, int[] start_offset);

    /**
     * SmartJitterBuffer copies these fields to and from its JitterBufferPackage argument around
     * each native call.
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
