/*
 * Runtime permission checks through Context.checkSelfPermission, which needs API 23 or later; the
 * result is true only when the permission is granted.
 */
package com.lib.commonlib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermssionUtils {

    public static boolean isHadRecordPermision(Context context) {
        return checkPermision(context, Manifest.permission.RECORD_AUDIO);
    }

    public static boolean checkPermision(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
