/*
 * Decodes Base64 text into a Bitmap. Any exception, such as malformed Base64, is logged and yields
 * null; BitmapFactory itself also returns null for bytes that do not form an image.
 */
package com.lib.commonlib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

    /**
     * Base64 PNG (line breaks allowed) to a Bitmap; null when it can't be decoded.
     */
    public static Bitmap convertStringToIcon(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            MLog.e("convert icon fail", e);
            return null;
        }
    }
}
