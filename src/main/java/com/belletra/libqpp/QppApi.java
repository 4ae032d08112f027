package com.belletra.libqpp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * QPP profile: one write characteristic for commands, the service's notify characteristics for
 * the unit's answers.
 */
public class QppApi {

	private static final UUID UUID_CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * All state is static, so one QPP connection is served at a time and qppEnable resets it for
	 * the next one.
	 */
	private static iQppCallback callback;
	private static BluetoothGattCharacteristic writeCharacteristic;
	private static List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
	private static int notifyIndex;

	public static void setCallback(iQppCallback qppCallback) {
		callback = qppCallback;
	}

	/**
	 * Finds the service and its write characteristic and turns on the first notify
	 * characteristic; false when either is missing.
	 */
	public static boolean qppEnable(BluetoothGatt gatt, String qppServiceUUID,
			String writeCharUUID) {
		// Cleared before any check, so a failed enable leaves qppSendData returning false and no
		// notify list from an earlier device.
		writeCharacteristic = null;
		notifyCharacteristics.clear();
		notifyIndex = 0;
		if (gatt == null || qppServiceUUID == null || writeCharUUID == null) {
			return false;
		}
		BluetoothGattService service = gatt.getService(UUID
				.fromString(qppServiceUUID));
		if (service == null) {
			return false;
		}
		BluetoothGattCharacteristic write = service.getCharacteristic(UUID
				.fromString(writeCharUUID));
		if (write == null) {
			return false;
		}
		// Every notify characteristic of the service is collected, in the order the service lists
		// them, including the write one if it also notifies.
		for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
			if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
				notifyCharacteristics.add(c);
			}
		}
		if (notifyCharacteristics.isEmpty()) {
			return false;
		}
		// Set only after a notify characteristic is found, so a partial match leaves sending off.
		writeCharacteristic = write;
		// Only the first is enabled here; the others follow one per descriptor write through
		// setQppNextNotify, because Android runs one GATT operation at a time.
		return setNotify(gatt, notifyCharacteristics.get(0), true);
	}

	/**
	 * Turns on the next notify characteristic, if any (called after each descriptor write).
	 */
	public static boolean setQppNextNotify(BluetoothGatt gatt, boolean enable) {
		// False once the last collected characteristic has been handled, which ends the chain.
		if (notifyIndex + 1 >= notifyCharacteristics.size()) {
			return false;
		}
		notifyIndex++;
		return setNotify(gatt, notifyCharacteristics.get(notifyIndex), enable);
	}

	private static boolean setNotify(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, boolean enable) {
		if (!gatt.setCharacteristicNotification(characteristic, enable)) {
			return false;
		}
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID_CLIENT_CONFIG);
		// Without the client configuration descriptor, only the local notification flag changes;
		// true is returned either way, whatever writeDescriptor returns.
		if (descriptor != null) {
			descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}
		return true;
	}

	/**
	 * Hands a notify characteristic's value to the callback.
	 */
	public static void updateValueForNotification(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		// Notifications that arrive before a callback is set are dropped.
		if (callback == null || characteristic == null
				|| characteristic.getValue() == null) {
			return;
		}
		callback.onQppReceiveData(gatt, characteristic.getUuid().toString(),
				characteristic.getValue());
	}

	/**
	 * Writes the bytes to the write characteristic; false when not enabled or refused.
	 */
	public static boolean qppSendData(BluetoothGatt gatt, byte[] data) {
		if (gatt == null || writeCharacteristic == null || data == null) {
			return false;
		}
		writeCharacteristic.setValue(data);
		// True only means the write was started; the result comes later through the GATT callback.
		return gatt.writeCharacteristic(writeCharacteristic);
	}
}
