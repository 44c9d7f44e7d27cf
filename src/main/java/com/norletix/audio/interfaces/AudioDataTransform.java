/*
 * Callers size out beforehand and read from it only the number of elements returned.
 */
package com.norletix.audio.interfaces;

/**
 * 数据转换（编码、解码），返回写入 out 的长度
 */
public interface AudioDataTransform<I, O> {

    int transform(I in, O out);
}
