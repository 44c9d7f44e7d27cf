/*
 * Converts dp to pixels with rounding: 10 dp at density 2.75 gives 28.
 */
package com.lib.commonlib.utils;

import android.content.Context;

public class WindowUtils {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
