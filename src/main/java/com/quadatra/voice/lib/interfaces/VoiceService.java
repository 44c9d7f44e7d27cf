/*
 * Declares the contract for a voice session. It is initialized with a Context, an app id and a
 * VoiceParam, and it can start and stop pulling audio, either for everyone or for one uid, and
 * start and stop pushing. It also registers volume callbacks, sets one user's volume, sends any
 * BaseMessage subtype and releases the session.
 */
package com.quadatra.voice.lib.interfaces;

import android.content.Context;

import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.interfaces.VolumeSizeCallback;

public interface VoiceService {
    void init(Context context, String appId, VoiceParam voiceParam);

    void startPull();

    void startPull(String uid);

    void stopPull();

    void stopPull(String uid);

    void startPush();

    void stopPush();

    void release();

    void setVolumeCallback(VolumeCallback volumeCallback );


    void setVolumeSizeCallback(VolumeSizeCallback volumeSizeCallback);

    void adjustUserVolume(String userId,float volume);

    <Msg extends BaseMessage> void sendMessage(Msg message);
}
