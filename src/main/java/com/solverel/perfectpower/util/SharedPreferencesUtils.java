/*
 * Reads and writes string settings in one private preferences file. Every method opens the same
 * file by name, so a value written through one method is seen by the others.
 */
package com.solverel.perfectpower.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置，全部存在应用的一个配置文件中
 */
public class SharedPreferencesUtils {

	private static final String FILE_NAME = "solverel_config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return getSp(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread and returns only after the file is
		// stored.
		getSp(context).edit().putString(key, value).commit();
	}

	/** 编辑器，调用者自己commit */
	public static SharedPreferences.Editor getEdit(Context context) {
		return getSp(context).edit();
	}
}
