package com.solverel.perfectpower.main.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.standins.PowerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dashboard's battery animations. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/** 10.5 V flashes the battery; flag 2 then cycles it and stops the flash. */
	@Test
	public void flagTwoTakesOverFromTheLowVoltageFlash() {
		MainActivity main = TestApp.loggedIn();
		// The first fragment is the Home tab's.
		HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
		PowerUnit unit = new PowerUnit("Perfect Power", "00:11:22:AA:BB:CC");
		// A volts field of 105 is 10.5 V, low enough to start the flash.
		home.show(hex(unit.record(0, new PowerUnit.Reading(77, 120, 105, PowerUnit.flags(8)))));
		assertTrue(home.handler.hasCallbacks(home.flashrun));
		// The same voltage with flag 2 added must post leftrun and remove flashrun.
		home.show(hex(unit.record(0, new PowerUnit.Reading(77, 120, 105, PowerUnit.flags(2, 8)))));
		assertTrue(home.handler.hasCallbacks(home.leftrun));
		assertFalse(home.handler.hasCallbacks(home.flashrun));
	}

	/** A record as the app receives it, "FE EF ... FD DF ". */
	private static String hex(byte[] record) {
		StringBuilder s = new StringBuilder();
		for (byte b : record) {
			// Two uppercase hex digits and a space per byte. A negative byte prints as its
			// unsigned value, so -2 gives "FE".
			s.append(String.format("%02X ", b));
		}
		return s.toString();
	}
}
