/*
 * Read-only temperature, minimum and maximum held as text; callers parse the strings, and absent
 * fields stay null.
 */
package com.solverel.perfectpower.model;

/**
 * 温度（开尔文）
 */
public class MainTempModel {

	private String temp;
	private String temp_min;
	private String temp_max;

	public String getTemp() {
		return temp;
	}

	public String getTemp_min() {
		return temp_min;
	}

	public String getTemp_max() {
		return temp_max;
	}
}
