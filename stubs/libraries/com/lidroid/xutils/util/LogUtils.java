// Replaces xUtils 2 LogUtils: info lines to android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	public static void i(String msg) {
		// A fixed tag; xUtils 2 builds the tag from the calling class and method.
		Log.i("xUtils", msg);
	}
}
