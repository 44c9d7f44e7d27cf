/*
 * Wraps the array of recognised candidate words.
 */
package com.quadatra.voice.lib.common.baidu;

/**
 * The recognised words of an AsrResult, best candidate first.
 */
public class Result {
    /**
     * Null until set; check its length before reading word[0].
     */
    private String[] word;

    public String[] getWord() {
        return word;
    }
    public void setWord(String[] word) {
        this.word = word;
    }
}
