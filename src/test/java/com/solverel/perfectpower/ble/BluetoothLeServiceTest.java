/*
 * Checks BluetoothLeService against a simulated unit installed before the service starts: bind,
 * initialize, connect, enable notifications, write one command, then disconnect. Each step is
 * confirmed by a broadcast from the service. The broadcast is found by scanning every broadcast
 * sent so far, while TestApp.until drives the looper until it appears.
 */
package com.solverel.perfectpower.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;

import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.standins.PowerUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeServiceTest {

	/** A bound caller initializes the service and connects; the connection, the unit's answer to a written command and the disconnection come as broadcasts, the data in hex. */
	@Test
	public void boundServiceConnectsAndBroadcastsTheUnitsDataInHex() {
		PowerUnit unit = new PowerUnit("Perfect Power", "00:11:22:AA:BB:CC").install();
		BluetoothLeService service = ((BluetoothLeService.LocalBinder) Robolectric.buildService(BluetoothLeService.class)
				.create().get().onBind(new Intent())).getService();
		assertTrue(service.initialize());
		assertTrue(service.connect(unit.address));
		// Waits for the services-discovered broadcast, then only checks that the connected
		// broadcast was also sent.
		TestApp.until(() -> sent("ACTION_GATT_SERVICES_DISCOVERED") != null);
		assertNotNull(sent("ACTION_GATT_CONNECTED"));

		// If several services share the UUID the last one wins; if none matches, qpp stays null
		// and the next line throws.
		BluetoothGattService qpp = null;
		for (BluetoothGattService s : service.getSupportedGattServices()) {
			if (PowerUnit.SERVICE.equals(s.getUuid())) {
				qpp = s;
			}
		}
		service.setCharacteristicNotification(qpp.getCharacteristic(PowerUnit.NOTIFY_CHAR), true);
		BluetoothGattCharacteristic write = qpp.getCharacteristic(PowerUnit.WRITE_CHAR);
		// The same connect frame, with CRC 99 50, that ProtocolTest checks.
		write.setValue(new byte[] { (byte) 0xFE, (byte) 0xEF, 0x02, 0x01, 0x00, (byte) 0x99, 0x50, (byte) 0xFD, (byte) 0xDF });
		service.writeCharacteristic(write);
		TestApp.until(() -> sent("ACTION_DATA_AVAILABLE") != null);
		// The unit's reply arrives as EXTRA_DATA in upper-case hex with no spaces.
		assertEquals("FEEF010B406EFDDF", sent("ACTION_DATA_AVAILABLE").getStringExtra("EXTRA_DATA"));

		service.disconnect();
		TestApp.until(() -> sent("ACTION_GATT_DISCONNECTED") != null);
	}

	/**
	 * Returns the most recent broadcast with this action, or null if none has been sent.
	 */
	private static Intent sent(String action) {
		Intent last = null;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				last = i;
			}
		}
		return last;
	}
}
