/*
 * Writes messages to the Android log under one tag, at warning or error level.
 */
package com.velbevik.tools;

import android.util.Log;

public final class ErrorLogger {
	private static final String TAG = "ErrorLogger";

	public static void log(String message) {
		Log.w(TAG, message);
	}

	public static void logError(String message) {
		Log.e(TAG, message);
	}
}
