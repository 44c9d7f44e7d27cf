/*
 * Template for executor jobs. run calls the three hooks in order and turns any Exception into a
 * log line, so a failure never reaches the executor, and onStop runs even when onStart throws.
 */
package com.lib.commonlib.task;

import com.lib.commonlib.utils.MLog;

/**
 * A job for an executor: onStart, execute, then onStop, which also runs when execute fails.
 */
public abstract class BaseTask implements Runnable {

    @Override
    public void run() {
        try {
            onStart();
            execute();
        } catch (Exception e) {
            MLog.e("task fail", e);
        } finally {
            onStop();
        }
    }

    protected abstract void onStart();

    protected abstract void execute();

    protected abstract void onStop();
}
