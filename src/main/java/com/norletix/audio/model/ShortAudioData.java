/*
 * short[] PCM variant of AudioData; MixHandler keys its per-stream caches by this object's
 * context.
 */
package com.norletix.audio.model;

public class ShortAudioData extends AudioData<short[]> {

    public ShortAudioData(short[] data) {
        super(data, "");
    }

    public ShortAudioData(short[] data, String context) {
        super(data, context);
    }

    public ShortAudioData(){

    }
}
