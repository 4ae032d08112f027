/*
 * Carries the result code of a server reply; with no setter, result is filled only by
 * deserialization.
 */
package com.solverel.perfectpower.model;

/**
 * 服务器返回的结果码
 */
public class BaseHttp {

	private String result;

	public String getResult() {
		return result;
	}
}
