/*
 * Logs a throwable's text and stack trace at error level through MLog.
 */
package com.quicksdk.ex;

import com.lib.commonlib.utils.MLog;

public class ExUtils {

	public static void printThrowableInfo(Throwable throwable) {
		MLog.e(String.valueOf(throwable), throwable);
	}
}
