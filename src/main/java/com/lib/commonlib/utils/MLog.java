/*
 * Static logging facade: each level writes to Logcat under the current tag and hands the same line
 * to LogStorage.append with a one-letter level.
 */
package com.lib.commonlib.utils;

import android.util.Log;

import com.lib.commonlib.log.LogStorage;

/**
 * Log wrapper: every line goes to android.util.Log under the current tag.
 */
public class MLog {

    private static String logTag = "CommonLib";

    /**
     * When true, the voice services also copy their log into a file (LogStorage).
     */
    public static boolean logSaveToFileFlag = false;

    public static void setLogTag(String tag) {
        logTag = tag;
    }

    public static void i(String msg) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        Log.i(logTag, String.valueOf(msg));
        LogStorage.append("I", logTag, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(logTag, String.valueOf(msg));
        LogStorage.append("D", logTag, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(logTag, String.valueOf(msg));
        LogStorage.append("E", logTag, String.valueOf(msg));
    }

    public static void e(String msg, Throwable throwable) {
        Log.e(logTag, String.valueOf(msg), throwable);
        // The stored entry joins the message and the full stack trace text, so each call produces
        // one entry.
        LogStorage.append("E", logTag, msg + " " + Log.getStackTraceString(throwable));
    }

    public static void e(String tag, String msg) {
        // Uses the given tag instead of logTag, both for Logcat and for storage.
        Log.e(tag, String.valueOf(msg));
        LogStorage.append("E", tag, String.valueOf(msg));
    }
}
