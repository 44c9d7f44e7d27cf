/*
 * Tracks the files of one directory, set through setPath.
 */
package com.quadatra.voice.lib.interfaces;

/**
 * Voice files kept in one directory; trimCache drops the oldest beyond the cache's limit.
 */
public interface FileCache {

    void setPath(String path);

    String getPath();

    void trimCache();

    void addFile(String filePath);
}
