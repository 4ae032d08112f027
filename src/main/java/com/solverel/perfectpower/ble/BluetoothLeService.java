/*
 * Wraps one Android BLE GATT connection in a bound service and turns its events into plain
 * string-action broadcasts. A client binds through LocalBinder, calls initialize() to get the
 * adapter, then connect(address). The GATT callback then reports connection changes, service
 * discovery and characteristic data as broadcasts, and mirrors the connected flag into the
 * application singleton. mBluetoothAdapter and mBluetoothGatt are shared state: connect, read,
 * write and notification calls return early until they are set, and close() clears the GATT
 * handle, so a later connect must build a new one.
 */
package com.solverel.perfectpower.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.solverel.perfectpower.base.PerfectPowerApplication;
import com.solverel.perfectpower.util.LogUtils;

import java.util.List;

/**
 * BLE协议服务
 * 
 */

public class BluetoothLeService extends Service {

	/**
	 * Set by initialize(). While it is null, connect, disconnect, read, write and notification
	 * calls return early.
	 */
	public BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect() and set back to null only by close(). While it is null,
	 * getSupportedGattServices returns null.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	private String mBluetoothDeviceAddress;

	// 蓝牙GATT回调
	private BluetoothGattCallback mGattCallback = new BleGattCallback();

	/**
	 * 广播更新通知
	 * 
	 * @param action
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		sendBroadcast(intent);
	}

	/**
	 * 广播更新通知
	 * 
	 * @param action
	 * @param characteristic
	 */
	private void broadcastUpdate(final String action,
			final BluetoothGattCharacteristic characteristic) {

		// Characteristics whose UUID differs from the fixed data UUID are only logged; no
		// broadcast is sent for them.
		final Intent intent = new Intent(action);
		LogUtils.i("---uuid---" + characteristic.getUuid());

		// 只转发数据特征值，数据以十六进制字符串放入广播
		if ("d44bc439-abfd-45a2-b575-925416129601".equals(characteristic.getUuid().toString())) {

			// Each byte becomes two uppercase hex digits; %02X on a Byte formats it unsigned, so
			// {0x0A, (byte)0xFF} gives "0AFF". A null or empty value still sends the broadcast,
			// but without EXTRA_DATA, so receivers must handle the missing extra.
			final byte[] data = characteristic.getValue();
			if (data != null && data.length > 0) {

				final StringBuilder stringBuilder = new StringBuilder(
						data.length);
				for (byte byteChar : data) {
					stringBuilder.append(String.format("%02X", byteChar));
				}
				intent.putExtra("EXTRA_DATA", stringBuilder.toString());
			}
			sendBroadcast(intent);
		}
	}

	/**
	 * Returns the service instance itself, so a client that binds in the same process can call its
	 * public methods directly.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// close() 方法让 Android 系统释放蓝牙所占用的资源
		LogUtils.i("unbind");
		// Closing the GATT when clients unbind releases the connection.
		close();
		return super.onUnbind(intent);
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * 得到一个蓝牙适配器
	 * 
	 * @return
	 */
	public boolean initialize() {

		if (mBluetoothManager == null) {
			// The manager is cached after the first successful lookup, but the adapter is fetched
			// again on every call.
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				return false;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			return false;
		}

		return true;
	}

	/**
	 * 连接设备
	 * 
	 * @param address
	 * @return
	 */
	public boolean connect(final String address) {

		// initialize() must have succeeded before this call, or it returns false.
		if (mBluetoothAdapter == null || address == null) {
			LogUtils.i("服务中断");
			return false;
		}

		// A malformed address makes getRemoteDevice throw IllegalArgumentException instead of
		// returning false here.
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);

		if (device == null) {
			LogUtils.i("服务中断222");
			return false;
		}

		// 得到一个BluetioothGatt实例，作用是建立通信，类似于bluetoothsocket
		mBluetoothGatt = device.connectGatt(this /* 建立链接的上下文的环境 */, false,
				mGattCallback);
		// With autoConnect false, connectGatt starts a direct connection attempt. A true return
		// only means the attempt began; the outcome arrives later in onConnectionStateChange.
		mBluetoothGatt.connect();
		LogUtils.i("服务连接成功");
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * BLE服务广播处理事件
	 * 
	 */
	private class BleGattCallback extends BluetoothGattCallback {

		/**
		 * 连接状态改变
		 * 
		 * 
		 */
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {

			LogUtils.i("原状态码" + status + "---新状态码---" + newState);
			// Services can only be discovered once connected; the result comes back through
			// onServicesDiscovered, which is what announces ACTION_GATT_SERVICES_DISCOVERED.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				PerfectPowerApplication.getInstance().setConnectBLE(true);
				final String intentAction = "ACTION_GATT_CONNECTED";
				broadcastUpdate(intentAction);

				// 连接成功之后才能得到连接设备给出的服务回调。
				if (mBluetoothGatt.discoverServices()) {
					LogUtils.i("蓝牙连接");
					PerfectPowerApplication.getInstance().setConnectBLE(true);
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// disconnect() also calls close(), so mBluetoothGatt is already null when
				// ACTION_GATT_DISCONNECTED is received.
				PerfectPowerApplication.getInstance().setConnectBLE(false);

				final String intentAction = "ACTION_GATT_DISCONNECTED";
				LogUtils.i("蓝牙断开");
				PerfectPowerApplication.getInstance().setConnectBLE(false);
				disconnect();
				broadcastUpdate(intentAction);
			}
		}

		/**
		 * 服务发现的回调
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// status 就是得到了所有该连接设备提供的所有服务的一个标记，
			// 在这里status == BluetoothGatt.GATT_SUCCESS
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A failed discovery sends no broadcast.
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		/**
		 * 读数据的回调
		 */
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// Successful reads and incoming notifications both go out as ACTION_DATA_AVAILABLE,
			// and both pass through the UUID filter in broadcastUpdate.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic);
			}
		}

		/**
		 * 特征值变化的回调
		 */
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic);
		}
	};

	/**
	 * 设置为不可用状态。
	 */
	public void disconnect() {
		// 检查蓝牙适配器
		if (mBluetoothAdapter == null) {
			LogUtils.i("适配器为null，断开失败");
			return;
		}

		// 检查BluetoothGatt协议
		if (mBluetoothGatt == null) {
			LogUtils.i("协议为null，断开失败");
			return;
		}

		// 断开BluetoothGatt
		mBluetoothGatt.disconnect();
		LogUtils.i("disconnect");
		// After close() the handle is null, so this service's read, write and notification calls
		// become no-ops until connect() runs again.
		close();
	}

	// 释放资源
	public void close() {
		// 检查BluetoothGatt协议
		if (mBluetoothGatt == null) {
			LogUtils.i("协议为null，断开关闭失败");
			return;
		}

		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	// 读取指定服务的数据
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// Asynchronous; the value arrives in onCharacteristicRead.
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	// 设置指定服务数据
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	// 使能/不使能指定服务的notification,一般在此处注册监听
	public void setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			return;
		}
		// This only routes changes locally to onCharacteristicChanged; it does not write the
		// remote descriptor itself.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * 服务发现后会得到一个支持的服务列表，得到后可以传递给前台activity显示。
	 * 
	 * @return
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}

}
