/*
 * One weather entry with its condition id and main label, both as text.
 */
package com.solverel.perfectpower.model;

/**
 * 天气（weather数组中的一项）
 */
public class WeatherModel {

	private String id;
	private String main;

	public String getId() {
		return id;
	}

	public String getMain() {
		return main;
	}
}
