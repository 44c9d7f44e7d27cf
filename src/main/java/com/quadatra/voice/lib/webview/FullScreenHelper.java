/*
 * Adds views to an activity's WindowManager and removes them again; by default each view gets a
 * window that fills the screen, hides the status bar and has a translucent pixel format. attach
 * must run first, since addView and removeView both use the manager it stores.
 */
package com.quadatra.voice.lib.webview;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

/**
 * Shows views in their own full-screen windows over an activity, through its WindowManager.
 */
public class FullScreenHelper {

    /**
     * Null until attach is called; afterwards it is the manager of the most recently attached
     * activity.
     */
    private WindowManager windowManager;

    public void attach(Activity activity) {
        windowManager = activity.getWindowManager();
    }

    public WindowManager.LayoutParams createLayoutParams() {
        return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);
    }

    /**
     * Null params give a full-screen window.
     */
    public void addView(View view, WindowManager.LayoutParams params) {
        // Caller-given params are passed through unchanged; only null falls back to the
        // full-screen layout.
        windowManager.addView(view, params != null ? params : createLayoutParams());
    }

    /**
     * The view must have been added through this same manager, otherwise the WindowManager rejects
     * it.
     */
    public void removeView(View view) {
        windowManager.removeView(view);
    }
}
