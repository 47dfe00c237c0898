/*
 * Writes SDK debug messages to the Android log; a null message is logged as the text null.
 */
package com.synotor.sdk;

import android.util.Log;

/**
 * The SDK's log: debug lines under one tag.
 */
public class SDKLog {
	private static final String TAG = "SDK";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
