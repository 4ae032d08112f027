/*
 * Sends info-level messages to Logcat, always under the tag held in TAG.
 */
package com.solverel.perfectpower.util;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {

	private static final String TAG = "PerfectPower";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}
}
