package com.solverel.perfectpower.main.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/** History rows and charts, against records held by the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {

	/**
	 * ROWS and LABELS are indexed alike; index 3 is energy used.
	 */
	static final int[] ROWS = {R.id.fragment_history_output, R.id.fragment_history_battery, R.id.fragment_history_internal,
			R.id.fragment_history_power, R.id.fragment_history_solar, R.id.fragment_history_wind, R.id.fragment_history_ac};
	static final int[] LABELS = {R.string.history_output_wattage, R.string.history_battery_voltage,
			R.string.history_internal_temperature, R.string.history_used, R.string.history_solar_panel,
			R.string.history_wind_generator, R.string.history_ac_charge};
	/**
	 * TIME is the time format inside a record line; DAY is the chart's date label.
	 */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MM/dd/yyyy");
	final LocalDate today = LocalDate.now();

	/** Logs in, keeps a record (temp 77 F, 12.5 V, solar on, wind off, AC on) for each time and watts, opens the history tab. */
	MainActivity history(Object... timeAndWatts) {
		MainActivity main = TestApp.loggedIn();
		String userId = TestApp.server().users().get(TestApp.server().users().size() - 1).userId;
		// Arguments come in pairs: a LocalDateTime, then watts.
		for (int i = 0; i < timeAndWatts.length; i += 2) {
			// Fields run temperature, watts, time, then 12.5 V; the rest are fixed, with the
			// address and serial last.
			TestApp.server().addRecord(userId, "77," + timeAndWatts[i + 1] + "," + TIME.format((LocalDateTime) timeAndWatts[i]) + ",12.5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,1,3,4,AA:BB:CC:DD:EE:FF,PP00000001");
		}
		main.findViewById(R.id.main_history_RL).performClick();
		TestApp.run(0);
		return main;
	}

	ChartActivity open(MainActivity main, int row) {
		main.findViewById(ROWS[row]).performClick();
		ChartActivity chart = TestApp.next(ChartActivity.class);
		// Waits for the loading dialog to close.
		answered();
		return chart;
	}

	/** Taps a view of the chart screen and waits for the server's answer. */
	static void tap(ChartActivity chart, int id) {
		chart.findViewById(id).performClick();
		answered();
	}

	static void answered() {
		// Relies on the latest dialog being the loading one.
		TestApp.until(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static String text(ChartActivity chart, int id) {
		return ((TextView) chart.findViewById(id)).getText().toString();
	}

	static boolean shown(ChartActivity chart, int id) {
		return chart.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The drawn points as "x:y", x to two places, y without a ".0". */
	static List<String> points(ChartActivity chart) {
		List<String> out = new ArrayList<String>();
		for (PointValue p : ((LineChartView) chart.findViewById(R.id.chart_linechart)).getLineChartData().getLines().get(0).getValues()) {
			// Locale.US keeps "." as the decimal mark. Only a trailing ".0" is cut, so 100.0
			// becomes "100" while 12.5 stays.
			out.add(String.format(Locale.US, "%.2f:", p.getX()) + String.valueOf(p.getY()).replaceAll("\\.0$", ""));
		}
		return out;
	}

	static String xLabel(ChartActivity chart, float x) {
		for (AxisValue v : ((LineChartView) chart.findViewById(R.id.chart_linechart)).getLineChartData().getAxisXBottom().getValues()) {
			// An exact float match, so x must be a whole axis position such as 6.
			if (v.getValue() == x) {
				return new String(v.getLabelAsChars());
			}
		}
		return null;
	}

	/** Each row opens the chart titled with its label, showing its kind of reading (energy used as a Wh total). */
	@Test
	public void eachHistoryRowOpensItsChart() {
		MainActivity main = history(today.atTime(10, 0), 100, today.atTime(11, 0), 100);
		// x 10.00 is the 10 o'clock point. Solar reads 1, wind 0 and AC 1. Index 3 is null because
		// energy used shows a total instead of a chart.
		String[] first = {"10.00:100", "10.00:12.5", "10.00:77", null, "10.00:1", "10.00:0", "10.00:1"};
		for (int row = 0; row < 7; row++) {
			ChartActivity chart = open(main, row);
			assertEquals(main.getString(LABELS[row]), text(chart, R.id.part_titlebar_center_text));
			assertEquals(today.format(DAY), text(chart, R.id.chart_center_text));
			if (first[row] == null) {
				assertTrue(shown(chart, R.id.chart_power_LL));
				assertEquals("100 Wh", text(chart, R.id.chart_power_tv));
			} else {
				assertTrue(shown(chart, R.id.chart_linechart));
				assertEquals(first[row], points(chart).get(0));
			}
		}
	}

	/** Day, week, month and year views ask for their period and place its points; previous and next move the period and label. */
	@Test
	public void periodsAndPoints() {
		LocalDate yesterday = today.minusDays(1), weekAgo = today.minusDays(6), before = today.minusDays(7);
		ChartActivity chart = open(history(today.atTime(10, 15), 100, today.atTime(10, 45), 300, yesterday.atTime(23, 30), 50,
				weekAgo.atTime(12, 0), 20, before.atTime(6, 0), 70), 0);
		// Day view x is hour plus minutes over 60: 10:15 gives 10.25 and 10:45 gives 10.75.
		assertEquals(List.of("10.25:100", "10.75:300"), points(chart));
		tap(chart, R.id.chart_left_arrow_RL);
		assertEquals(yesterday.format(DAY), text(chart, R.id.chart_center_text));
		assertEquals(List.of("23.50:50"), points(chart));
		// The viewport must take in the lone point.
		assertTrue(((LineChartView) chart.findViewById(R.id.chart_linechart)).getCurrentViewport().contains(23.5f, 50));
		tap(chart, R.id.chart_right_arrow_RL);
		assertEquals(today.format(DAY), text(chart, R.id.chart_center_text));
		// week: the 7 days ending today, today at x = 6, an hour's mean per point
		tap(chart, R.id.chart_top_radioC);
		assertEquals(weekAgo.format(DAY) + " - " + today.format(DAY), text(chart, R.id.chart_center_text));
		// The day index within the week, plus hour/24. 12:00 six days ago gives 0.50. 23:30
		// yesterday falls in hour 23, giving 5 + 23/24 = 5.96. Today's 10 o'clock mean of 100 and
		// 300 is 200, at 6 + 10/24 = 6.42.
		assertEquals(List.of("0.50:20", "5.96:50", "6.42:200"), points(chart));
		assertEquals(today.format(DateTimeFormatter.ofPattern("MM/dd")), xLabel(chart, 6));
		assertEquals(weekAgo.format(DateTimeFormatter.ofPattern("MM/dd")), xLabel(chart, 0));
		tap(chart, R.id.chart_left_arrow_RL);
		// The previous week ends seven days back; 06:00 that day gives 6 + 6/24 = 6.25.
		assertEquals(before.minusDays(6).format(DAY) + " - " + before.format(DAY), text(chart, R.id.chart_center_text));
		assertEquals(List.of("6.25:70"), points(chart));
		tap(chart, R.id.chart_right_arrow_RL);
		// month: x = day - 1, today's 10 o'clock mean among them
		tap(chart, R.id.chart_top_radioD);
		assertEquals(today.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)), text(chart, R.id.chart_center_text));
		// For example, on the 15th the point is at 14 + 10/24 = 14.42.
		assertTrue(points(chart).contains(String.format(Locale.US, "%.2f:200", today.getDayOfMonth() - 1 + 10 / 24f)));
		// year: a point a day from 1 January to today
		tap(chart, R.id.chart_top_radioE);
		assertEquals(String.valueOf(today.getYear()), text(chart, R.id.chart_center_text));
		List<String> year = points(chart);
		// One point per day so far, the last at x = day of year − 1 with today's mean of 200.
		assertEquals(today.getDayOfYear(), year.size());
		assertEquals((today.getDayOfYear() - 1) + ".00:200", year.get(year.size() - 1));
	}

	/** A week that spans New Year places last December's points on its frame too. */
	@Test
	public void weekAcrossNewYear() {
		int y = today.getYear();
		// Noon on 31 December and 1 January, at 5 W and 6 W.
		ChartActivity chart = open(history(LocalDate.of(y - 1, 12, 31).atTime(12, 0), 5, LocalDate.of(y, 1, 1).atTime(12, 0), 6), 0);
		tap(chart, R.id.chart_top_radioD);
		while (!text(chart, R.id.chart_center_text).startsWith("January")) {
			tap(chart, R.id.chart_left_arrow_RL);
		}
		tap(chart, R.id.chart_top_radioC);
		while (!text(chart, R.id.chart_center_text).startsWith("12/")) {
			tap(chart, R.id.chart_left_arrow_RL);
		}
		// A label that also ends in "12/" is the week of 25–31 December, which leaves out 1
		// January.
		if (text(chart, R.id.chart_center_text).contains("- 12/")) {
			// the week of 25-31 December: move its end to 1 January
			tap(chart, R.id.chart_top_radioB);
			tap(chart, R.id.chart_right_arrow_RL);
			tap(chart, R.id.chart_top_radioC);
		}
		// The label is "MM/dd/yyyy - MM/dd/yyyy", so the end date starts at index 13. d counts
		// days from 1 January to the week's end. A week ending on 1 January has d = 0 and points
		// at 5.50 and 6.50.
		long d = ChronoUnit.DAYS.between(LocalDate.of(y, 1, 1), LocalDate.parse(text(chart, R.id.chart_center_text).substring(13), DAY));
		assertEquals(List.of((5 - d) + ".50:5", (6 - d) + ".50:6"), points(chart));
	}

	/** No records: the empty view, for a chart and for energy used; no server or an answer that is not the service's: the error HUD. */
	@Test
	public void emptyAndErrorViews() throws Exception {
		MainActivity main = history();
		// Both charts stay open. energy is opened first so answered() sees each loading dialog.
		ChartActivity energy = open(main, 3), chart = open(main, 0);
		for (ChartActivity c : new ChartActivity[] {energy, chart}) {
			assertTrue(shown(c, R.id.chart_power_null));
			assertFalse(shown(c, R.id.chart_linechart) || shown(c, R.id.chart_power_LL));
		}
		// Two failure kinds, no server and then a garbled answer, must both show web_error.
		TestApp.serverAway();
		try {
			chart.findViewById(R.id.chart_left_arrow_RL).performClick();
			TestApp.until(() -> TestApp.hud().equals(chart.getString(R.string.web_error)));
			TestApp.serverGarbled();
			chart.findViewById(R.id.chart_left_arrow_RL).performClick();
			TestApp.until(() -> TestApp.hud().equals(chart.getString(R.string.web_error)));
		} finally {
			// Restores the server whether or not the checks pass.
			TestApp.server();
		}
	}
}
