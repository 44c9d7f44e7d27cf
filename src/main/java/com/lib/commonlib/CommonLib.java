/*
 * Keeps process-wide SDK state in one lazily created instance: an application context set through
 * setContext, and one HandlerThread whose looper getBackLooper hands out, starting the thread on
 * demand. releaseHandlerThread ends that thread, and a later initHandlerThread or getBackLooper
 * starts a fresh one with a new looper, so handlers built on the old looper no longer run.
 */
package com.lib.commonlib;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the application context and the one background looper that the SDK's
 * connection and state work runs on.
 */
public class CommonLib {

    /**
     * Volatile so the unlocked first check in getInstance sees a fully built object; the second
     * check inside the lock stops two threads from each creating one.
     */
    private static volatile CommonLib instance = null;

    private Context context;

    private HandlerThread handlerThread;

    private CommonLib() {
    }

    public static CommonLib getInstance() {
        if (instance == null) {
            synchronized (CommonLib.class) {
                if (instance == null) {
                    instance = new CommonLib();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) {
        // Keeps the application context where there is one, so a passed Activity isn't held for
        // the life of the process; falls back to the given context when getApplicationContext
        // returns null.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts the background thread once; later calls keep the running one.
     */
    public synchronized void initHandlerThread() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("CommonLibBack");
            handlerThread.start();
        }
    }

    public synchronized Looper getBackLooper() {
        if (handlerThread == null) {
            initHandlerThread();
        }
        return handlerThread.getLooper();
    }

    /**
     * Work posted before this call still runs, then the thread ends. Called from another thread,
     * it returns once that work is done, so the work of a later initHandlerThread can't overlap it.
     */
    public void releaseHandlerThread() {
        HandlerThread thread;
        synchronized (this) {
            thread = handlerThread;
            handlerThread = null;
        }
        if (thread != null) {
            thread.quitSafely();
            // Joining its own thread would wait forever, so from the looper thread this only asks
            // it to quit.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
