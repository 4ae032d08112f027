/*
 * Helpers for email checks, opening the dialer, and the dates and labels of the history chart.
 * Each shift method copies the date into a fresh Calendar, moves one field and returns a new Date,
 * leaving the caller's Date unchanged; the matching string method formats that result with
 * Locale.US, so month names stay English in any device language.
 */
package com.solverel.perfectpower.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 工具类：邮箱校验、拨号、历史曲线用的日期
 */
public class ToolUtils {

	private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/** 打开拨号界面 */
	public static void Phone(Context context, String number) {
		// ACTION_DIAL only opens the dialer with the number filled in; the user still presses
		// call, so no call permission is needed.
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	private static Date add(Date date, int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(field, amount);
		return c.getTime();
	}

	/** 当前时间 */
	public static Date getCurrentDate() {
		return new Date();
	}

	/** 上传给服务器的时间 */
	public static String getCurrent(Date date) {
		return format("yyyy-MM-dd HH:mm:ss", date);
	}

	/** 推移add天后的日期及其显示 */
	public static Date getCurrentDayDate(Date date, int add) {
		return add(date, Calendar.DAY_OF_MONTH, add);
	}

	public static String getCurrentDay(Date date, int add) {
		return format("MM/dd/yyyy", getCurrentDayDate(date, add));
	}

	/** 推移add周；一周为截至该日的7天 */
	public static Date getCurrentWeekDate(Date date, int add) {
		return add(date, Calendar.DAY_OF_MONTH, add * 7);
	}

	public static String getCurrentWeek(Date date, int add) {
		Date end = getCurrentWeekDate(date, add);
		// The label covers the seven days ending on the shifted date: 06/21/2016 with add 0 gives
		// 06/15/2016 - 06/21/2016, and add -1 gives 06/08/2016 - 06/14/2016.
		return format("MM/dd/yyyy", add(end, Calendar.DAY_OF_MONTH, -6)) + " - " + format("MM/dd/yyyy", end);
	}

	/** 推移add月 */
	public static Date getCurrentMonthDate(Date date, int add) {
		return add(date, Calendar.MONTH, add);
	}

	public static String getCurrentMonth(Date date, int add) {
		return format("MMMM yyyy", getCurrentMonthDate(date, add));
	}

	/** 推移add年 */
	public static Date getCurrentYearDate(Date date, int add) {
		return add(date, Calendar.YEAR, add);
	}

	public static String getCurrentYear(Date date, int add) {
		return format("yyyy", getCurrentYearDate(date, add));
	}

	/** 横坐标上某天的显示，date推移days天 */
	public static String getDateAfter(Date date, int days) {
		return format("MM/dd", add(date, Calendar.DAY_OF_MONTH, days));
	}

	/** 当月天数 */
	public static int getMaxMonthDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** 当月最后一天 */
	public static Date getMaxMonthDate(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// getActualMaximum follows the month and year, so February 2016 gives the 29th and
		// February 2017 the 28th.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	/** 当年天数 */
	public static int getMaxYearDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.getActualMaximum(Calendar.DAY_OF_YEAR);
	}

	/** 当年第i天（从0起）是某月1号时返回月份，否则"" */
	public static String getIsFirstDayOfMonth(Date date, int i) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int year = c.get(Calendar.YEAR);
		// clear drops the time of day and every other field, so the date is rebuilt only from the
		// year and the day of year.
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_YEAR, i + 1);
		// A lenient Calendar rolls a day past the year's end into the next year, so that case and
		// any day other than a 1st return empty; i of 31 gives February 1 and so Feb.
		if (c.get(Calendar.YEAR) != year || c.get(Calendar.DAY_OF_MONTH) != 1) {
			return "";
		}
		return format("MMM", c.getTime());
	}
}
