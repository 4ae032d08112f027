/*
 * Pins ToolUtils' date arithmetic at month, year and leap-year edges: stepping days, weeks, months
 * and years, month and year lengths, day labels and the month labels placed on a year axis. Every
 * date is built at 12:30:05 so that Date equality and the server timestamp format can be checked
 * exactly.
 */
package com.solverel.perfectpower.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * The calendar rules ChartActivity's periods, labels and x frames rest on.
 */
public class ToolUtilsTest {

	/**
	 * month is 1-based here and turned into Calendar's 0-based month; clear() first zeroes the
	 * milliseconds so two calls for the same day give equal Dates.
	 */
	private static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 12, 30, 5);
		return c.getTime();
	}

	@Test
	public void periodsMoveAcrossMonthAndYearEnds() {
		// day
		assertEquals("01/01/2024", ToolUtils.getCurrentDay(date(2023, 12, 31), 1));
		assertEquals(date(2024, 1, 1), ToolUtils.getCurrentDayDate(date(2023, 12, 31), 1));
		assertEquals("02/29/2024", ToolUtils.getCurrentDay(date(2024, 3, 1), -1));
		// week: the 7 days ending on the date
		assertEquals("12/28/2023 - 01/03/2024", ToolUtils.getCurrentWeek(date(2024, 1, 3), 0));
		assertEquals("12/21/2023 - 12/27/2023", ToolUtils.getCurrentWeek(date(2024, 1, 3), -1));
		assertEquals(date(2024, 1, 6), ToolUtils.getCurrentWeekDate(date(2023, 12, 30), 1));
		// month: the day is clamped to the shorter month
		assertEquals("February 2024", ToolUtils.getCurrentMonth(date(2024, 1, 31), 1));
		// Jan 31 plus one month has no Feb 31, so the day is clamped to Feb 29 in the leap year
		// 2024.
		assertEquals(date(2024, 2, 29), ToolUtils.getCurrentMonthDate(date(2024, 1, 31), 1));
		assertEquals("December 2023", ToolUtils.getCurrentMonth(date(2024, 1, 15), -1));
		// year
		assertEquals("2025", ToolUtils.getCurrentYear(date(2024, 2, 29), 1));
		// Feb 29 plus one year lands on Feb 28, since 2025 has no Feb 29.
		assertEquals(date(2025, 2, 28), ToolUtils.getCurrentYearDate(date(2024, 2, 29), 1));
		assertEquals("2024", ToolUtils.getCurrentYear(date(2024, 2, 29), 0));
		// the createDate the server receives
		assertEquals("2024-01-01 12:30:05", ToolUtils.getCurrent(date(2024, 1, 1)));
	}

	@Test
	public void monthFrameAndLabels() {
		assertEquals(29, ToolUtils.getMaxMonthDay(date(2024, 2, 10)));
		assertEquals(28, ToolUtils.getMaxMonthDay(date(2023, 2, 10)));
		assertEquals(30, ToolUtils.getMaxMonthDay(date(2024, 4, 30)));
		assertEquals(31, ToolUtils.getMaxMonthDay(date(2023, 12, 1)));
		assertEquals(date(2024, 2, 29), ToolUtils.getMaxMonthDate(date(2024, 2, 10)));
		assertEquals(date(2023, 12, 31), ToolUtils.getMaxMonthDate(date(2023, 12, 31)));
		// ChartActivity labels x = i with getDateAfter(last day, i - days + 1): x = day - 1
		Date last = ToolUtils.getMaxMonthDate(date(2024, 2, 10));
		// Feb 2024 has 29 days, so x = 0 gives the offset 0 - 29 + 1 = -28 from Feb 29, which is
		// Feb 1, and x = 28 gives the offset 0, which is Feb 29 itself.
		assertEquals("02/01", ToolUtils.getDateAfter(last, 0 - 29 + 1));
		assertEquals("02/29", ToolUtils.getDateAfter(last, 28 - 29 + 1));
		assertEquals("12/31", ToolUtils.getDateAfter(date(2024, 1, 1), -1));
	}

	@Test
	public void yearFrameAndMonthLabels() {
		assertEquals(366, ToolUtils.getMaxYearDay(date(2024, 7, 1)));
		assertEquals(365, ToolUtils.getMaxYearDay(date(2023, 7, 1)));
		// 1900 is divisible by 100 but not by 400, so it is not a leap year; 2000 is divisible by
		// 400, so it is.
		assertEquals(365, ToolUtils.getMaxYearDay(date(1900, 7, 1)));
		assertEquals(366, ToolUtils.getMaxYearDay(date(2000, 7, 1)));
		// x = day of year - 1; a label on each month's first day, as ChartActivity loops 0..max
		assertEquals(Arrays.asList(0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335), firstDays(2024));
		assertEquals(Arrays.asList(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334), firstDays(2023));
		// The date only picks the year, so Dec 31 with x = 0 still gives Jan.
		assertEquals("Jan", ToolUtils.getIsFirstDayOfMonth(date(2024, 12, 31), 0));
		assertEquals("Mar", ToolUtils.getIsFirstDayOfMonth(date(2024, 5, 5), 60));
		assertEquals("", ToolUtils.getIsFirstDayOfMonth(date(2023, 5, 5), 60));
		// x = 365 lies past the last day of 2023 and must give no label; firstDays loops up to and
		// including the maximum, so that value is asked for too.
		assertEquals("", ToolUtils.getIsFirstDayOfMonth(date(2023, 5, 5), 365));
	}

	private static List<Integer> firstDays(int year) {
		Date d = date(year, 6, 15);
		List<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i <= ToolUtils.getMaxYearDay(d); ++i) {
			if (!ToolUtils.getIsFirstDayOfMonth(d, i).isEmpty()) {
				days.add(i);
			}
		}
		return days;
	}
}
