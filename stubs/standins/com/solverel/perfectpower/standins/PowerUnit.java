package com.solverel.perfectpower.standins;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.belletra.libqpp.CRC16;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the portable power unit on Robolectric's Bluetooth shadows: it advertises to LE
 * scans, holds the QPP service (write ...9600, notify ...9601 with its 0x2902 descriptor) and
 * answers each command frame the app writes a moment later on the main looper, in notifications
 * of at most 20 bytes.
 */
public class PowerUnit {

	public static final UUID SERVICE = UUID.fromString("0000fee9-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_CHAR = UUID.fromString("d44bc439-abfd-45a2-b575-925416129600");
	public static final UUID NOTIFY_CHAR = UUID.fromString("d44bc439-abfd-45a2-b575-925416129601");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Delay of each answer and of the connection after connectGatt. */
	private static final long REPLY_MS = 10;
	/** Advertising interval once installed. */
	private static final long ADVERTISE_MS = 1000;

	/** One reading, as a live (00) or history (01) record carries it. */
	public static class Reading {
		/** Degrees as the record carries them (0-255). */
		public int temperature = 77;
		/** 0-65535; over 9999 the app shows "UPS". */
		public int watts = 120;
		/** Tenths of a volt: 125 is 12.5 V. */
		public int volts = 125;
		/** Bit n set = QppBLEOrder.isShow(record, n); see {@link PowerUnit#flags(int...)}. */
		public int flags = flags(8, 9);
		/** Output and battery frames, 0-5. */
		public int output = 2, battery = 4;
		/** Six BCD bytes HH DD MM YY SS mm (see {@link PowerUnit#time}); null = the unit's clock. */
		public byte[] clock;

		public Reading() {
		}

		public Reading(int temperature, int watts, int volts, int flags) {
			this.temperature = temperature;
			this.watts = watts;
			this.volts = volts;
			this.flags = flags;
		}
	}

	public final String name, address;
	/** What the next live record (command 03) reports. */
	public Reading live = new Reading();
	/** Sent as history records (command 05), then the end ack 0F; kept after sending. */
	public final List<Reading> history = new ArrayList<Reading>();
	/** Ten ASCII characters; command 09 replaces it. */
	public String serial = "PP16000001";
	/** The unit's clock as six BCD bytes HH DD MM YY SS mm; command 02 sets it. */
	public byte[] clock = time(2016, 1, 1, 0, 0, 0);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private BluetoothGattCharacteristic notifyChar;

	public PowerUnit(String name, String address) {
		this.name = name;
		this.address = address;
	}

	/**
	 * Turns the adapter on, registers the unit as the adapter's device for its address (with its
	 * name and the connection hook) and advertises now and every ADVERTISE_MS to the adapter's
	 * LE scans. Call in each test (Robolectric resets the shadows between tests).
	 */
	public PowerUnit install() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt newGatt) {
						accept(newGatt);
					}
				});
		handler.post(new Runnable() {
			@Override
			public void run() {
				advertise();
				handler.postDelayed(this, ADVERTISE_MS);
			}
		});
		return this;
	}

	/** Delivers one advertisement to every LE scan running now. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter).getLeScanCallbacks())) {
			// Every advertisement has RSSI -60 and an empty scan record; a real LE advertisement
			// carries its data in the scan record.
			scan.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Whether the app's latest GATT to the unit is connected. */
	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	private void accept(BluetoothGatt newGatt) {
		BluetoothGattService service = new BluetoothGattService(SERVICE,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_CHAR,
				BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHAR,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);

		final ShadowBluetoothGatt shadow = shadowOf(newGatt);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		gatt = newGatt;
		notifyChar = notify;
		appCallback = shadow.getGattCallback();
		shadow.setGattCallback(new Relay(appCallback));
		// the app holds its gatt only once connectGatt returns; a caller's own connect() may come first
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!shadow.isConnected() && !shadow.isClosed()) {
					shadow.notifyConnection(address);
				}
			}
		}, REPLY_MS);
	}

	/** Takes one frame the app wrote; its answer goes out through send(). */
	private void answer(byte[] in) {
		if (in.length < 4 || (in[0] & 0xFF) != 0xFE || (in[1] & 0xFF) != 0xEF) {
			return;
		}
		switch (in[3]) {
		case 0x01:
			send(ack(0x0B));
			break;
		case 0x02:
			if (in.length >= 10) {
				clock = Arrays.copyOfRange(in, 4, 10);
			}
			send(ack(0x0C));
			break;
		case 0x03:
			send(record(0x00, live));
			break;
		case 0x05:
			for (Reading r : history) {
				send(record(0x01, r));
			}
			send(ack(0x0F));
			break;
		case 0x06:
			send(ack(0x10));
			break;
		case 0x08:
			byte[] reply = new byte[14];
			reply[0] = (byte) 0xFE;
			reply[1] = (byte) 0xEF;
			reply[2] = 0x0B;
			reply[3] = 0x12;
			System.arraycopy(Arrays.copyOf(serial.getBytes(StandardCharsets.US_ASCII), 10), 0, reply, 4, 10);
			send(frame(reply));
			break;
		case 0x09:
			if (in.length >= 16 && Arrays.equals(Arrays.copyOfRange(in, 14, 16),
					CRC16.toByteArray(CRC16.calcCrc16(Arrays.copyOf(in, 14)), 2))) {
				serial = new String(in, 4, 10, StandardCharsets.US_ASCII);
				send(ack(0x13));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sends a whole frame to the connected app a moment later, in notifications of at most 20
	 * bytes.
	 */
	public void send(byte[] frame) {
		for (int i = 0; i < frame.length; i += 20) {
			final byte[] part = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
			final BluetoothGatt to = gatt;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Notifications go out whether or not the app has written the 0x2902
					// descriptor; under Bluetooth LE a peripheral notifies only after the client
					// has enabled notifications there.
					if (to == gatt && isConnected()) {
						notifyChar.setValue(part);
						appCallback.onCharacteristicChanged(to, notifyChar, part);
					}
				}
			}, REPLY_MS);
		}
	}

	/** The frame's bytes followed by their CRC (low byte first) and FD DF. */
	public static byte[] frame(byte[] body) {
		byte[] out = Arrays.copyOf(body, body.length + 4);
		byte[] crc = CRC16.toByteArray(CRC16.calcCrc16(body), 2);
		out[body.length] = crc[0];
		out[body.length + 1] = crc[1];
		out[body.length + 2] = (byte) 0xFD;
		out[body.length + 3] = (byte) 0xDF;
		return out;
	}

	/** The 8-byte ack FE EF 01 code CRC FD DF. */
	public static byte[] ack(int code) {
		return frame(new byte[] { (byte) 0xFE, (byte) 0xEF, 0x01, (byte) code });
	}

	/** The 22-byte record of a reading; type 0x00 live, 0x01 history. */
	public byte[] record(int type, Reading r) {
		int bits = Integer.reverse(r.flags) >>> 16;
		byte[] time = r.clock != null ? r.clock : clock;
		byte[] body = new byte[] { (byte) 0xFE, (byte) 0xEF, (byte) type, (byte) r.temperature,
				(byte) r.watts, (byte) (r.watts >> 8), time[0], time[1], time[2], time[3], time[4],
				time[5], (byte) r.volts, (byte) (r.volts >> 8), (byte) bits, (byte) (bits >> 8),
				bcd(r.output), bcd(r.battery) };
		return frame(body);
	}

	/** Flag bits in QppBLEOrder.isShow numbering: flags(8, 9) sets isShow 8 and 9. */
	public static int flags(int... on) {
		int bits = 0;
		for (int n : on) {
			bits |= 1 << n;
		}
		return bits;
	}

	/** A clock value in the unit's order HH DD MM YY SS mm, BCD. */
	public static byte[] time(int year, int month, int day, int hour, int minute, int second) {
		return new byte[] { bcd(hour), bcd(day), bcd(month), bcd(year % 100), bcd(second),
				bcd(minute) };
	}

	private static byte bcd(int value) {
		return (byte) ((value / 10 % 10) << 4 | value % 10);
	}

	/** Passes every callback on to the app's and answers what the app writes. */
	private class Relay extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Relay(BluetoothGattCallback app) {
			this.app = app;
		}

		/** A disconnection reaches the app a moment later, as from a stack, not inside its disconnect() call. */
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			if (newState != BluetoothProfile.STATE_DISCONNECTED) {
				app.onConnectionStateChange(g, status, newState);
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					app.onConnectionStateChange(g, status, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
				byte[] value, int status) {
			app.onCharacteristicRead(g, c, value, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c,
				int status) {
			app.onCharacteristicWrite(g, c, status);
			if (WRITE_CHAR.equals(c.getUuid()) && c.getValue() != null) {
				byte[] in = c.getValue().clone();
				answer(in);
			}
		}
	}
}
