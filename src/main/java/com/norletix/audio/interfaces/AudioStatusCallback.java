/*
 * Listeners receive both start and end through this one method and switch on status.
 */
package com.norletix.audio.interfaces;

/**
 * 状态回调；status：0 开始，1 结束；extra 为文件路径或 ""
 */
public interface AudioStatusCallback {

    void onStatus(int status, String info, String extra);
}
