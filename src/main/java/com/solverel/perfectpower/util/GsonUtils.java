/*
 * Parses JSON into an instance of clazz, building a fresh Gson for each call.
 */
package com.solverel.perfectpower.util;

import com.google.gson.Gson;

/**
 * json转实体
 */
public class GsonUtils {

	public static <T> T json2Bean(String json, Class<T> clazz) {
		return new Gson().fromJson(json, clazz);
	}
}
