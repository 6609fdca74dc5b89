/*
 * Logs under the tag Noah; String.valueOf turns a null message into "null", which android.util.Log
 * would otherwise reject.
 */
package jp.synotia.sdk.internal.util;

import android.util.Log;

public class Logger {
	private static final String TAG = "Noah";

	public static void debug(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void log(boolean isError, String message) {
		if (isError) {
			Log.e(TAG, String.valueOf(message));
		} else {
			Log.d(TAG, String.valueOf(message));
		}
	}
}
