/*
 * AMR file headers held as public, mutable arrays: write them as they are and never modify them.
 */
package com.norletix.audio.constants;

/**
 * AMR 文件头：8k 窄带 "#!AMR\n"，16k 宽带 "#!AMR-WB\n"
 */
public class AudioConstants {
    public static final byte[] AMR_HEAD = {'#', '!', 'A', 'M', 'R', '\n'};
    public static final byte[] AMR_HEAD_WB = {'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'};
}
