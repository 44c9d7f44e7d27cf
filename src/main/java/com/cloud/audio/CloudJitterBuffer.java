/*
 * Adapts the JitterBuffer interface onto a Jitter instance, whose calls take
 * Jitter.JitterBufferPacket instead of the interface's JitterBufferPackage. Put, get and
 * update_delay each copy fields into their own scratch packet, created on first use and reused
 * after. Get and update_delay then copy the fields back so the caller's package holds the result.
 * Only field values are copied, so data refers to the same byte array on both sides. The other
 * calls forward the handle and arguments unchanged.
 */
package com.cloud.audio;

import com.norletix.audio.interfaces.JitterBuffer;
import com.smart.audio.Jitter;

public class CloudJitterBuffer implements JitterBuffer {

	@Override
	public long audio_buffer_init(int step_size) {
		return jitter.audio_buffer_init(step_size);
	}

	@Override
	public void audio_buffer_destroy(long m_hjbuffer) {
		jitter.audio_buffer_destroy(m_hjbuffer);
	}

	@Override
	public void audio_buffer_put(long m_hjbuffer, JitterBufferPackage jbp) {
		// Created on first use and reused by every later put.
		if ( putJitterBufferPacket==null ) {
			putJitterBufferPacket = new Jitter.JitterBufferPacket();
		}
		// With a null jbp the packet keeps the previous put's fields, or zero and null on the
		// first call, and is still passed on.
		if ( jbp != null ) {
			putJitterBufferPacket.data = jbp.data;
			putJitterBufferPacket.len = jbp.len;
			putJitterBufferPacket.sequence = jbp.sequence;
			putJitterBufferPacket.span = jbp.span;
			putJitterBufferPacket.timestamp = jbp.timestamp;
			putJitterBufferPacket.user_data = jbp.user_data;
		}
		jitter.audio_buffer_put(m_hjbuffer, putJitterBufferPacket);
	}

	@Override
	public int audio_buffer_get(long m_hjbuffer, JitterBufferPackage jbp,
			int desired_span, int[] start_offset) {
		if ( getJitterBufferPacket==null ) {
			getJitterBufferPacket = new Jitter.JitterBufferPacket();
		}
		if ( jbp != null ) {
			getJitterBufferPacket.data = jbp.data;
			getJitterBufferPacket.len = jbp.len;
			getJitterBufferPacket.sequence = jbp.sequence;
			getJitterBufferPacket.span = jbp.span;
			getJitterBufferPacket.timestamp = jbp.timestamp;
			getJitterBufferPacket.user_data = jbp.user_data;
		}
		// err is returned unchanged after the copy-back below.
		int err = jitter.audio_buffer_get(m_hjbuffer, 
				getJitterBufferPacket, desired_span, start_offset);
		// Copies back whatever Jitter left in the scratch packet; with a null jbp the result stays
		// only in the scratch packet.
		if ( jbp != null ) {
			jbp.data = getJitterBufferPacket.data;
			jbp.len = getJitterBufferPacket.len;
			jbp.sequence = getJitterBufferPacket.sequence;
			jbp.span = getJitterBufferPacket.span;
			jbp.timestamp = getJitterBufferPacket.timestamp;
			jbp.user_data = getJitterBufferPacket.user_data;
		}
		return err;
	}

	@Override
	public int audio_buffer_get_pointer_timestamp(long m_hjbuffer) {
		return jitter.audio_buffer_get_pointer_timestamp(m_hjbuffer);
	}

	@Override
	public void audio_buffer_tick(long m_hjbuffer) {
		jitter.audio_buffer_tick(m_hjbuffer);
	}

	@Override
	public int audio_buffer_ctl(long m_hjbuffer, int request, int[] value) {
		return jitter.audio_buffer_ctl(m_hjbuffer, request, value);
	}

	@Override
	public int audio_buffer_update_delay(long m_hjbuffer,
			JitterBufferPackage jbp, int[] start_offset) {
		if ( delayJitterBufferPacket == null ) {
			delayJitterBufferPacket = new Jitter.JitterBufferPacket();
		}
		if (jbp != null) {
			delayJitterBufferPacket.data = jbp.data;
			delayJitterBufferPacket.len = jbp.len;
			delayJitterBufferPacket.sequence = jbp.sequence;
			delayJitterBufferPacket.span = jbp.span;
			delayJitterBufferPacket.timestamp = jbp.timestamp;
			delayJitterBufferPacket.user_data = jbp.user_data;
			int err = jitter.audio_buffer_update_delay(m_hjbuffer,
					delayJitterBufferPacket, start_offset);
			if (jbp != null) {
				jbp.data = delayJitterBufferPacket.data;
				jbp.len = delayJitterBufferPacket.len;
				jbp.sequence = delayJitterBufferPacket.sequence;
				jbp.span = delayJitterBufferPacket.span;
				jbp.timestamp = delayJitterBufferPacket.timestamp;
				jbp.user_data = delayJitterBufferPacket.user_data;
			}
			return err;
		}
		// With a null jbp, a null packet goes with the caller's start_offset.
		return jitter.audio_buffer_update_delay(m_hjbuffer, null, start_offset);
	}

	/**
	 * One scratch packet per operation, so a put does not overwrite fields that a get has just
	 * filled.
	 */
	private Jitter.JitterBufferPacket putJitterBufferPacket;
	private Jitter.JitterBufferPacket getJitterBufferPacket;
	private Jitter.JitterBufferPacket delayJitterBufferPacket;
	/**
	 * Created with this object; audio_buffer_init returns its handle, and the other methods pass
	 * handles back to this same instance.
	 */
	private Jitter jitter= new Jitter();

}
