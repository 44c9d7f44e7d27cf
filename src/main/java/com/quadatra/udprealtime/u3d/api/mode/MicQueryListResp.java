/*
 * Holds the mic-status list sent to Unity; it has a setter and no getter.
 */
package com.quadatra.udprealtime.u3d.api.mode;

import com.quadatra.voice.lib.model.MicInfo;
import java.util.List;

/**
 * The JSON sent to Unity's onMicQueryListResp.
 */
public class MicQueryListResp {

    /**
     * Kept as given, not copied; null until setUserMicInfos is called.
     */
    private List<MicInfo> userMicInfos;

    public void setUserMicInfos(List<MicInfo> userMicInfos) {
        this.userMicInfos = userMicInfos;
    }
}
