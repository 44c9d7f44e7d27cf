/*
 * Callback reporting a float volume level for a string context.
 */
package com.norletix.audio.interfaces;

public interface VolumeSizeCallback {

    void onVolumeLevel(String context, float volume);


}
