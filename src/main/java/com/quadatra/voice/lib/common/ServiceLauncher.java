/*
 * Loads a class by name and calls a static method on it, each time on a new thread: initCore calls
 * initOnCreate(Context, String) of a fixed class, and startPackage calls init(Context, String) of
 * a class the caller names, both passing the context and app id. Any exception, such as a missing
 * class, is caught and dropped, so the caller gets neither a result nor an error.
 */
package com.quadatra.voice.lib.common;

import android.content.Context;

import com.lib.commonlib.utils.MLog;

import java.lang.reflect.Method;

public class ServiceLauncher {

    public static void initCore(final Context context, final String appId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String className = "com.floure.core.common.Init";
                    Class<?> clazz = Class.forName(className);
                    Method method = clazz.getMethod("initOnCreate", Context.class, String.class);
                    method.invoke(clazz, context, appId);
                } catch (Exception e) {
                }
            }
        }).start();

    }

    public static void startPackage(final String className, final Context context, final String appId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MLog.i("start package : " + className);
                    Class<?> clazz = Class.forName(className);
                    Method method = clazz.getMethod("init", Context.class, String.class);
                    method.invoke(clazz, context, appId);
                } catch (Exception e) {
                }
            }
        }).start();
    }
}
