package com.solverel.perfectpower.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lidroid.xutils.exception.DbException;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.ble.ScanDeviceActivity;
import com.solverel.perfectpower.model.DB_BLE_DataModel;
import com.solverel.perfectpower.standins.PowerUnit;
import com.solverel.perfectpower.standins.WebServiceStandIn;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the power unit, from the main screen's Connect button to Disconnect. */
@RunWith(RobolectricTestRunner.class)
public class UnitJobsTest {

	/**
	 * A fresh unit for each test, because JUnit makes a new instance per test. The scan list is
	 * checked for this name and address.
	 */
	private final PowerUnit unit = new PowerUnit("Perfect Power", "00:11:22:AA:BB:CC");
	private MainActivity main;

	/** The picked unit connects, takes the phone's clock, its readings and flags show, a low battery alerts and is filed, its history reaches the server. */
	@Test
	public void connectShowsReadingsAlertsAndUploadsHistory() {
		// Temperature 77, 120 W and a volts field of 65, which shows as 6.5 V. Flags 8, 9 and 13
		// are set.
		unit.live = new PowerUnit.Reading(77, 120, 65, PowerUnit.flags(8, 9, 13));
		// 128 in the volts field is 12.8 V once uploaded; flag 11 is carried through to the server
		// record.
		PowerUnit.Reading old = new PowerUnit.Reading(80, 300, 128, PowerUnit.flags(8, 11));
		old.clock = PowerUnit.time(2016, 6, 21, 14, 5, 30);
		unit.history.add(old);
		connected();

		assertTrue(TestApp.hudShown("Connect Success"));
		// The clock bytes are BCD in the order hour, day, month, year minus 2000, second, minute.
		byte[] c = unit.clock;
		LocalDateTime set = LocalDateTime.of(2000 + bcd(c[3]), bcd(c[2]), bcd(c[1]), bcd(c[0]), bcd(c[5]), bcd(c[4]));
		// Allows a minute between the unit being set and this check.
		assertTrue(set.toString(), Math.abs(Duration.between(set, LocalDateTime.now()).getSeconds()) < 60);

		assertEquals("120", text(main, R.id.fragment_home_top_watt_tv));
		assertEquals("6.5", panel(R.id.fragment_home_info_center));
		assertEquals("77", panel(R.id.fragment_home_info_right));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_home_image_c_4_img).getVisibility()); // flag 8
		assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_home_top_left_top).getVisibility()); // flag 13
		// Flag 3 is not set, so the fuse text stays invisible.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_home_top_fuse_tv).getVisibility()); // flag 3
		assertEquals("Battery is damaged", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(message("Battery is damaged").info.startsWith("Low battery."));

		// The history upload is asynchronous.
		TestApp.until(() -> records().size() == 1);
		WebServiceStandIn.Record r = records().get(0);
		assertEquals(unit.address + " " + unit.serial, r.deviceId + " " + r.serial);
		assertEquals(LocalDateTime.of(2016, 6, 21, 14, 5, 30), r.time);
		// Values come back as floats; 128 tenths reads as 12.8.
		assertEquals("80.0 300.0 12.8 true", r.temp + " " + r.watts + " " + r.volts + " " + r.flags[11]);
	}

	/** With the server away, the history records are kept in the local database; ten minutes on the unit is asked again and its history uploaded once. */
	@Test
	public void historyIsKeptLocallyWhenTheServerIsAway() throws Exception {
		// One blank history reading, so exactly one record is stored or uploaded.
		unit.history.add(new PowerUnit.Reading());
		main = TestApp.loggedIn();
		// The server must be away before the unit connects, so the history upload fails and lands
		// in the database.
		TestApp.serverAway();
		try {
			pickUnit();
			TestApp.until(() -> stored().size() == 1);
			// The stored id carries ",<address>,<serial>" followed by a quote.
			assertTrue(stored().get(0).getId().contains("," + unit.address + "," + unit.serial + "\""));
			// Brings the server back, as the finally block does, before the ten minutes pass.
			TestApp.server();
			// Moves the main looper's clock ten minutes on and runs whatever falls due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
			TestApp.until(() -> !records().isEmpty());
			// A further wait before counting, so a second upload of the same history would show up
			// as 2.
			TestApp.run(500);
			assertEquals(1, records().size());
		} finally {
			TestApp.server();
		}
	}

	/** Checking opens the self-test with Good/Failure rows for the flags, the temperature and port times, and files the result. */
	@Test
	public void checkingOpensTheSelfTestAndFilesTheResult() {
		// A volts field of 125 reads 12.5 V. Flags 3, 8 and 11 are set, and flags 4, 5, 7 and 9
		// are clear.
		unit.live = new PowerUnit.Reading(77, 120, 125, PowerUnit.flags(3, 8, 11));
		connected();
		// After connecting, this button reads "Checking", and a click opens the self-test.
		main.findViewById(R.id.fragment_home_contection_btn).performClick();
		SelfTestActivity test = TestApp.next(SelfTestActivity.class);

		assertEquals("Good:yes", row(test, R.id.selftest_battery)); // flag 7 clear
		assertEquals("Failure:no", row(test, R.id.selftest_usb)); // flag 9 clear
		assertEquals("Good:yes", row(test, R.id.selftest_dcport)); // flag 8
		assertEquals("Failure:no", row(test, R.id.selftest_fuse)); // flag 3
		assertEquals("Good:yes", row(test, R.id.selftest_in)); // flags 4, 5 clear
		assertEquals("77 °F", text(test.findViewById(R.id.selftest_temp), R.id.part_sc_tt_right_tv));
		// The wind row reads "Waiting" until its answer arrives.
		TestApp.until(() -> !"Waiting".equals(text(test.findViewById(R.id.selftest_wind), R.id.part_sc_tt_right_tv)));
		assertEquals("Never", text(test.findViewById(R.id.selftest_wind), R.id.part_sc_tt_right_tv));
		assertTrue(text(test.findViewById(R.id.selftest_daisy), R.id.part_sc_tt_right_tv).startsWith("Last connected "));
		String info = message("System Failure").info;
		// The filed result lists the fuse (flag 3) and USB (flag 9 clear) faults, and agrees with
		// the battery row in leaving out low battery.
		assertTrue(info, info.contains("USB port(s) not functioning") && info.contains("Bad fuse") && !info.contains("Low battery"));
	}

	/** Get shows the unit's serial; Set sends ten characters to the unit and refuses nine. */
	@Test
	public void serialNumberGetAndSet() {
		connected();
		main.findViewById(R.id.fragment_home_get_btn).performClick();
		// The Get answer comes back later, as its own dialog.
		TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Serial-Number:PP16000001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Nine characters are refused at once with the HUD below.
		setSerial("PP1700004");
		assertEquals("序列号格式不正确", TestApp.hud());
		setSerial("PP17000042");
		TestApp.until(() -> "设置成功".equals(TestApp.hud()));
		assertEquals("PP17000042", unit.serial);
	}

	/** Disconnect, confirmed, is sent to the unit, reported, and the dashboard goes back to idle. */
	@Test
	public void disconnectReturnsTheDashboardToIdle() {
		connected();
		main.findViewById(R.id.part_titlebar_left_text).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.until(() -> "Connect".equals(text(main, R.id.fragment_home_contection_btn)));
		assertTrue(TestApp.hudShown("Disconnect Success"));
		// Ending the connection must not be reported as a failed connect.
		assertTrue(!unit.isConnected() && !TestApp.hudShown("Connect Failure"));
		assertEquals("0", text(main, R.id.fragment_home_top_watt_tv));
		// The left title text, which starts Disconnect, is hidden while idle.
		assertEquals(View.GONE, main.findViewById(R.id.part_titlebar_left_text).getVisibility());
	}

	/** Logs in and connects the unit; returns once the first live record shows. */
	private void connected() {
		main = TestApp.loggedIn();
		pickUnit();
	}

	/** Connect -> the scan screen lists the unit by name and address -> tap its row -> its result back to the main screen, which resumes and connects. */
	private void pickUnit() {
		// Installed before Connect is clicked, so the scan screen can list it.
		unit.install();
		main.findViewById(R.id.fragment_home_contection_btn).performClick();
		ScanDeviceActivity scan = TestApp.next(ScanDeviceActivity.class);
		// Paused by hand while the scan screen covers main, so the resume below follows a pause.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		ListView list = scan.findViewById(R.id.scan_device_list);
		TestApp.until(() -> list.getCount() > 0);
		assertTrue(TestApp.texts(scan).containsAll(Arrays.asList(unit.name, unit.address)));
		shadowOf(list).performItemClick(0);
		assertTrue(scan.isFinishing());
		// The scan screen's result is delivered by hand before main resumes.
		shadowOf(main).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		// "Checking" on the button marks a completed connection.
		TestApp.until(() -> "Checking".equals(text(main, R.id.fragment_home_contection_btn)));
	}

	private void setSerial(String serial) {
		main.findViewById(R.id.fragment_home_set_btn).performClick();
		AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(input).getView()).setText(serial);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.until(() -> !input.isShowing());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private String panel(int id) {
		return text(main.findViewById(id), R.id.part_tt_num);
	}

	/** A self-test row as "<text>:<yes|no>" by its icon. */
	private static String row(Activity a, int id) {
		View row = a.findViewById(id);
		// An icon is told apart by the drawable resource it was created from.
		int icon = shadowOf(((ImageView) row.findViewById(R.id.part_sc_tti_right_iv)).getBackground()).getCreatedFromResId();
		// Any other icon gives ":?", which fails every comparison.
		return text(row, R.id.part_sc_tti_right_tv) + (icon == R.drawable.selfcheck_yes ? ":yes" : icon == R.drawable.selfcheck_no ? ":no" : ":?");
	}

	private static int bcd(byte b) {
		// High nibble is tens, low nibble is units; 0x59 gives 59. The mask drops sign bits that
		// >> brings in from a negative byte.
		return (b >> 4 & 0xF) * 10 + (b & 0xF);
	}

	private String userId() {
		return SharedPreferencesUtils.getString(main, "solverelUserId", "");
	}

	/** The user's message of that title, waiting for it to be filed. */
	private WebServiceStandIn.Msg message(String title) {
		// One-slot array so the lambda can set the match.
		WebServiceStandIn.Msg[] found = new WebServiceStandIn.Msg[1];
		TestApp.until(() -> {
			for (WebServiceStandIn.Msg m : TestApp.server().messages()) {
				// The loop does not stop at a match, so the last matching message is kept.
				if (m.userId.equals(userId()) && title.equals(m.title)) {
					found[0] = m;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private List<WebServiceStandIn.Record> records() {
		List<WebServiceStandIn.Record> mine = new ArrayList<WebServiceStandIn.Record>();
		for (WebServiceStandIn.Record r : TestApp.server().records()) {
			// Only records of the logged-in user count.
			if (r.userId.equals(userId())) {
				mine.add(r);
			}
		}
		return mine;
	}

	private List<DB_BLE_DataModel> stored() {
		try {
			return main.mApplication.MyDB.findAll(DB_BLE_DataModel.class);
		} catch (DbException e) {
			// A database error fails the test.
			throw new AssertionError(e);
		}
	}
}
