/*
 * File helpers: copying an asset out to a path, plus existence checks and deletion that accept a
 * null path.
 */
package com.lib.commonlib.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtil {

    /**
     * Copies an asset to destPath. Returns false when the asset can't be read or written.
     */
    public static boolean copyFilesFassets(Context context, String assetName, String destPath) {
        // try-with-resources closes both streams even on failure. An existing file at destPath is
        // overwritten, and a failure partway through the copy leaves the bytes written so far.
        try (InputStream in = context.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (Exception e) {
            MLog.e("copy asset " + assetName + " fail", e);
            return false;
        }
    }

    public static boolean isFileExists(String path) {
        // A null or empty path returns false without touching the file system; delete behaves the
        // same way.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean delete(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }
}
