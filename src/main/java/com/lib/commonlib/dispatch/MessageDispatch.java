/*
 * Fans each result out to every registered MessageCallback on the main thread: each dispatch
 * method wraps its arguments in a Runnable, and post runs it at once when already on the main
 * thread or queues it on a main-looper Handler otherwise. Callbacks live in a copy-on-write list,
 * so they can be added or removed from any thread, even from inside a callback, without disturbing
 * a loop in progress.
 */
package com.lib.commonlib.dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the SDK's results to every registered callback, on the main thread.
 */
public class MessageDispatch {

    private static volatile MessageDispatch instance = null;

    /**
     * Each loop walks a snapshot, so a callback added during a dispatch first sees the next event;
     * addIfAbsent keeps one callback from getting each event twice.
     */
    private final CopyOnWriteArrayList<MessageCallback> callbacks = new CopyOnWriteArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessageDispatch() {
    }

    public static MessageDispatch getInstance() {
        if (instance == null) {
            synchronized (MessageDispatch.class) {
                if (instance == null) {
                    instance = new MessageDispatch();
                }
            }
        }
        return instance;
    }

    public void addMessageCallback(MessageCallback callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    public void removeMessageCallback(MessageCallback callback) {
        callbacks.remove(callback);
    }

    public void dispatchStatus(final int status, final Object info) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onStatus(status, info);
                }
            }
        });
    }

    public void dispatchError(final int code, final Object info) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onError(code, info);
                }
            }
        });
    }

    public void dispatchMessage(final int id, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onMessage(id, message);
                }
            }
        });
    }

    /**
     * Shares its name with the received-message overload; the leading boolean selects this one,
     * which reports a send result through onSend.
     */
    public void dispatchMessage(final boolean success, final int id, final Object message) {
        post(new Runnable() {
            @Override
            public void run() {
                for (MessageCallback callback : callbacks) {
                    callback.onSend(success, id, message);
                }
            }
        });
    }

    private void post(Runnable runnable) {
        // Running inline on the main thread means every callback has finished before the dispatch
        // call returns; from any other thread the call returns at once and the callbacks run
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
