/*
 * Routes audio to a Bluetooth headset over SCO. The mode is set first, and startBluetoothSco
 * completes asynchronously, so the route may not yet be active when the method returns.
 */
package com.norletix.audio.utils;

import android.media.AudioManager;

import com.lib.commonlib.utils.MLog;

/**
 * 音频路由切换
 */
public class AudioManagerUtils {

    /**
     * 以指定模式切换到蓝牙 SCO
     */
    public static void changeToBluetooth(AudioManager audioManager, int mode) {
        MLog.i("changeToBluetooth mode : " + mode);
        audioManager.setMode(mode);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }
}
