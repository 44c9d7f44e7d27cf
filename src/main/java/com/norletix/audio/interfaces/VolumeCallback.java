/*
 * Level reports are keyed by the String context, not by an object.
 */
package com.norletix.audio.interfaces;

public interface VolumeCallback {

    void onVolumeLevel(String context, int level);
}
