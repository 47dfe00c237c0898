/*
 * Sends app log lines under one tag, turning null messages into the text null.
 */
package com.synotor.utils;

import android.util.Log;

/**
 * Log helper. Assert only logs a failed condition, with its stack, and never throws.
 */
public class MyLog {
	private static final String TAG = "synotor";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void Assert(boolean condition) {
		if (!condition) {
			// The Throwable is created only so its stack trace, taken at the caller, goes into the
			// log.
			Log.e(TAG, "assertion failed", new Throwable());
		}
	}
}
