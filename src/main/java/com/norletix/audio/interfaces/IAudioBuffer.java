/*
 * Generic buffer contract: T data goes in and V comes out, D objects are obtained and cached for
 * reuse, and named buffers are added or removed by string key.
 */
package com.norletix.audio.interfaces;

/**
 * 音频缓冲通用接口
 */
public interface IAudioBuffer<T, V, D, Param> {

    /**
     * 添加音频数据
     */
    void addData(T data);

    /**
     * 获取音频数据
     */
    V getData();

    void init();


    D obtain();

    /**
     * 缓存
     */
    void cache(D data);

    /**
     * 添加或生成buffer, buffer缓存音频数据的标志
     */
    void addBuffer(String key);

    void setParam(Param param);

    /**
     * 移除Buffer
     */
    void removeBuffer(String key);

    /**
     * 释放buffer、线程
     */
    void release();

}
