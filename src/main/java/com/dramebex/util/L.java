/*
 * Wrappers over android.util.Log, one for each level, that fix the tag.
 */
package com.dramebex.util;

import android.util.Log;

/**
 * Logging shortcuts; every message goes out under one tag.
 */
public final class L {

	private static final String TAG = "dramebex";

	private L() {
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void w(String message) {
		Log.w(TAG, message);
	}

	public static void v(String message) {
		Log.v(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(Throwable throwable) {
		// The message is the throwable's toString, or "null" for a null throwable, and Log adds
		// the stack trace after it.
		Log.e(TAG, String.valueOf(throwable), throwable);
	}
}
