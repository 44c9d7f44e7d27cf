/*
 * Integer codes for playback events and the one callback that receives a code with a text message.
 */
package com.norletix.audio.music;

public interface PlayStatusListener {
    int STATUS_START = 0;
    int STATUS_FINISH = 1;
    int STATUS_START_ERROR = 2;
    int STATUS_PLAY_ERROR = 3;
    int STATUS_PLAY_PAUSE = 4;
    int STATUS_PLAY_RESUME = 5;
    int STATUS_PLAY_SEEK = 6;
    void onStatus(int status, String info);
}
