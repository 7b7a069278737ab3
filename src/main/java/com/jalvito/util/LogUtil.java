/*
 * Logs debug and error lines under one tag; a null message logs as "null".
 */
package com.jalvito.util;

import android.util.Log;

public class LogUtil {

	private static final String TAG = "Conference";

	public static void logD(String s) {
		Log.d(TAG, String.valueOf(s));
	}

	public static void logE(String s) {
		Log.e(TAG, String.valueOf(s));
	}
}
