/*
 * One error listener shape, shared by the setters of the record task, storage, recorder and
 * player.
 */
package com.norletix.audio.interfaces;

/**
 * 错误回调；code：0 创建文件，1 打开流，2 写入/关闭/初始化失败
 */
public interface AudioErrorCallback {

    void onError(int code, String msg);
}
