/*
 * Generic pull source; each player chooses the item type that getData returns.
 */
package com.norletix.audio.interfaces;

/**
 * 播放器从这里拉取要播放的数据
 */
public interface AudioDataObtain<T> {

    T getData();
}
