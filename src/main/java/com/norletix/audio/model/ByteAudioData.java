/*
 * byte[] variant of AudioData; the one-argument constructor passes an empty context string.
 */
package com.norletix.audio.model;

public class ByteAudioData extends AudioData<byte[]> {
    public ByteAudioData(byte[] data, String context) {
        super(data, context);
    }

    public ByteAudioData(byte[] data) {
        super(data, "");
    }

    public ByteAudioData(){

    }
}
