/*
 * Handle-based jitter buffer API. audio_buffer_init returns a long handle that every other call
 * takes, and audio_buffer_destroy ends that handle, so it must not be used after destroy.
 */
package com.norletix.audio.interfaces;

/**
 * 抖动缓冲；各操作使用 audio_buffer_init 返回的句柄
 */
public interface JitterBuffer {

    long audio_buffer_init(int step_size);

    void audio_buffer_destroy(long m_hjbuffer);

    void audio_buffer_put(long m_hjbuffer, JitterBufferPackage jbp);

    int audio_buffer_get(long m_hjbuffer, JitterBufferPackage jbp, int desired_span, int[] start_offset);

    int audio_buffer_get_pointer_timestamp(long m_hjbuffer);

    void audio_buffer_tick(long m_hjbuffer);

    int audio_buffer_ctl(long m_hjbuffer, int request, int[] value);

    int audio_buffer_update_delay(long m_hjbuffer, JitterBufferPackage jbp, int[] start_offset);

    class JitterBufferPackage {
        public byte[] data;
        public int len;
        public int timestamp;
        public int span;
        /**
         * A short, so sequence numbers wrap from 32767 to -32768.
         */
        public short sequence;
        public int user_data;
    }
}
