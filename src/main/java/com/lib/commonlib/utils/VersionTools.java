/*
 * Looks up the app's own package info. Both a failed lookup and a null versionName come back as an
 * empty string, so callers never receive null.
 */
package com.lib.commonlib.utils;

import android.content.Context;

public class VersionTools {

    /**
     * The app's versionName, "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
