/*
 * Adapts the JitterBuffer interface to Jitter's native methods by copying the six fields of a
 * JitterBufferPackage into a Jitter.JitterBufferPacket. Calls that take only a handle pass
 * straight through. put copies in only. get and update_delay copy in, call native, then copy the
 * fields back, so the caller sees what the native side left in the packet. Each of the three
 * operations reuses its own lazily created packet, so they never share packet state. The field
 * copies move array references, so data is shared between both objects, not duplicated.
 */
package com.smart.audio;

import com.norletix.audio.interfaces.JitterBuffer;

public class SmartJitterBuffer implements JitterBuffer {

    /**
     * Jitter holds no fields, so the long handle from audio_buffer_init alone identifies a buffer.
     */
    private Jitter jitter;

    /**
     * Kept between calls and overwritten only when a non-null package arrives. A put with null
     * therefore resends what the previous put carried, or an all-default packet on the first call.
     */
    private Jitter.JitterBufferPacket putJitterBufferPacket;
    /**
     * Reused the same way for get. With a null package, native receives the previous get's values
     * and nothing is copied back.
     */
    private Jitter.JitterBufferPacket getJitterBufferPacket;

    private Jitter.JitterBufferPacket delayJitterBufferPacket;

    public SmartJitterBuffer() {
        jitter = new Jitter();
    }


    @Override
    public long audio_buffer_init(int step) {
        return jitter.audio_buffer_init(step);
    }

    @Override
    public void audio_buffer_destroy(long jitter_) {
        jitter.audio_buffer_destroy(jitter_);
    }

    @Override
    public void audio_buffer_put(long jitter_, JitterBufferPackage side_sample) {
        if (putJitterBufferPacket == null) {
            putJitterBufferPacket = new Jitter.JitterBufferPacket();
        }
        if (side_sample != null) {
            putJitterBufferPacket.data = side_sample.data;
            putJitterBufferPacket.len = side_sample.len;
            putJitterBufferPacket.sequence = side_sample.sequence;
            putJitterBufferPacket.span = side_sample.span;
            putJitterBufferPacket.timestamp = side_sample.timestamp;
            putJitterBufferPacket.user_data = side_sample.user_data;
        }
        jitter.audio_buffer_put(jitter_, putJitterBufferPacket);
    }

    @Override
    public int audio_buffer_get(long jitter_, JitterBufferPackage side_sample, int desired_span, int[] start_offset) {

        if (getJitterBufferPacket == null) {
            getJitterBufferPacket = new Jitter.JitterBufferPacket();
        }
        if (side_sample != null) {
            getJitterBufferPacket.data = side_sample.data;
            getJitterBufferPacket.len = side_sample.len;
            getJitterBufferPacket.sequence = side_sample.sequence;
            getJitterBufferPacket.span = side_sample.span;
            getJitterBufferPacket.timestamp = side_sample.timestamp;
            getJitterBufferPacket.user_data = side_sample.user_data;
        }

        int result = jitter.audio_buffer_get(jitter_, getJitterBufferPacket, desired_span, start_offset);

        // Copying back is how the fetched packet reaches the caller. The caller's package takes
        // whatever data array reference the packet holds after the call.
        if (side_sample != null) {
            side_sample.data = getJitterBufferPacket.data;
            side_sample.len = getJitterBufferPacket.len;
            side_sample.sequence = getJitterBufferPacket.sequence;
            side_sample.span = getJitterBufferPacket.span;
            side_sample.timestamp = getJitterBufferPacket.timestamp;
            side_sample.user_data = getJitterBufferPacket.user_data;

        }
        return result;
    }

    @Override
    public int audio_buffer_get_pointer_timestamp(long jitter_) {
        return jitter.audio_buffer_get_pointer_timestamp(jitter_);
    }

    @Override
    public void audio_buffer_tick(long jitter_) {
        jitter.audio_buffer_tick(jitter_);
    }

    @Override
    public int audio_buffer_ctl(long jitter_, int request, int[] num) {
        return jitter.audio_buffer_ctl(jitter_, request, num);
    }

    @Override
    public int audio_buffer_update_delay(long jitter_, JitterBufferPackage side_sample, int[] start_offset) {

        // Unlike the put and get packets, this one is used only when side_sample is non-null. A
        // null package bypasses it.
        if (delayJitterBufferPacket == null) {
            delayJitterBufferPacket = new Jitter.JitterBufferPacket();
        }

        if (side_sample != null) {
            delayJitterBufferPacket.data = side_sample.data;
            delayJitterBufferPacket.len = side_sample.len;
            delayJitterBufferPacket.sequence = side_sample.sequence;
            delayJitterBufferPacket.span = side_sample.span;
            delayJitterBufferPacket.timestamp = side_sample.timestamp;
            delayJitterBufferPacket.user_data = side_sample.user_data;
            int result = jitter.audio_buffer_update_delay(jitter_, delayJitterBufferPacket, start_offset);
            if (side_sample != null) {
                side_sample.data = delayJitterBufferPacket.data;
                side_sample.len = delayJitterBufferPacket.len;
                side_sample.sequence = delayJitterBufferPacket.sequence;
                side_sample.span = delayJitterBufferPacket.span;
                side_sample.timestamp = delayJitterBufferPacket.timestamp;
                side_sample.user_data = delayJitterBufferPacket.user_data;
            }
            return result;
        }
        // A null side_sample sends a null packet; the caller's offset array is passed on.
        return jitter.audio_buffer_update_delay(jitter_, null, start_offset);
    }
}
