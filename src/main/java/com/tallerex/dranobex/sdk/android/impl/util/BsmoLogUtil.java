/*
 * Wraps android.util.Log; the overloads that take no tag log under the fixed tag "DranobexSDK".
 */
package com.tallerex.dranobex.sdk.android.impl.util;

import android.util.Log;

public class BsmoLogUtil {
	private static final String TAG = "DranobexSDK";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
