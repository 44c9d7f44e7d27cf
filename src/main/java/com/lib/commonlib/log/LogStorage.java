/*
 * Mirrors log lines for one tag into a daily file, appended to, while started. start opens the
 * writer and makes this instance the single active one that the static append reads; stop clears
 * that link and closes the file. Context, tag and path must be set before start, which reads them
 * to build the file.
 */
package com.lib.commonlib.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copies the MLog lines of one tag into a file under the app's files dir
 * (&lt;filesDir&gt;/&lt;logFilePath&gt;/&lt;tag&gt;_&lt;date&gt;.log) between start and stop.
 */
public class LogStorage {

    /**
     * Only one instance gets lines at a time; starting a second replaces the first as active,
     * though the first keeps its file open until its own stop.
     */
    private static volatile LogStorage active;

    private Context context;
    private String logFilePath = "Log";
    private String logTag;
    private Writer writer;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLogFilePath(String logFilePath) {
        this.logFilePath = logFilePath;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public synchronized void start() {
        if (writer != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), logFilePath);
        dir.mkdirs();
        // The date is fixed at start, so a run past midnight keeps writing to the first day's
        // file; append mode adds to a file already there.
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        try {
            writer = new FileWriter(new File(dir, logTag + "_" + day + ".log"), true);
            active = this;
        } catch (IOException e) {
            writer = null;
        }
    }

    public synchronized void stop() {
        // Clears active only when it still points here, so stopping an older instance doesn't cut
        // off a newer one.
        if (active == this) {
            active = null;
        }
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                // already closed
            }
            writer = null;
        }
    }

    /**
     * Called by MLog for every line.
     */
    public static void append(String level, String tag, String msg) {
        LogStorage storage = active;
        if (storage != null && tag.equals(storage.logTag)) {
            storage.write(level, msg);
        }
    }

    private synchronized void write(String level, String msg) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + level + " " + msg + "\n");
            writer.flush();
        } catch (IOException e) {
            // keep logging to logcat only
        }
    }
}
