package com.belletra.libqpp;

import android.bluetooth.BluetoothGatt;

/**
 * Receives the bytes the unit notifies on a QPP notify characteristic.
 */
public interface iQppCallback {

	/**
	 * qppUUIDForNotifyChar is the UUID string of the characteristic that sent qppData.
	 */
	void onQppReceiveData(BluetoothGatt gatt, String qppUUIDForNotifyChar,
			byte[] qppData);
}
