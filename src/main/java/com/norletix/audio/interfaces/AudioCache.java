package com.norletix.audio.interfaces;

/**
 * 音频缓存数据的通用接口
 */
public interface AudioCache<T, V, Param> {

    /**
     * 设置参数
     */
    void setParam(Param param);

    /**
     * 添加音频
     */
    void add(T in);

    /**
     * 获取音频
     */
    V get();


}
