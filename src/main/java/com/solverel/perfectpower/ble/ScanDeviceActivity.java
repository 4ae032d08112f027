/*
 * Scans for Bluetooth LE devices while the screen is in the foreground and lists each device once
 * by address. The scan starts in onResume and stops in onPause, both with the same callback
 * object, so stopLeScan ends the scan that was started. Scan results arrive off the main thread
 * and are posted to it before they touch the lists. mDevices and mRows grow together, so a list
 * position also indexes its device, and tapping a row returns that device's name and address with
 * result code 33 and closes the screen.
 */
package com.solverel.perfectpower.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.main.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scan screen: lists the LE devices found, returns the one tapped with result code 33.
 */
public class ScanDeviceActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.scan_device_list)
	private ListView mDeviceLv;

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Kept in step with mRows: the same index names the same device in both lists.
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();
	private SimpleAdapter mAdapter;

	private BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {
			// Scan results are delivered off the main thread, so the lists and the adapter are
			// touched only on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDevice(device);
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_device);
		ViewUtils.inject(this);
		initview();
		setclick();
	}

	@Override
	public void initview() {
		mTitleTv.setText("Select Device");
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mAdapter = new SimpleAdapter(mContext, mRows,
				android.R.layout.simple_list_item_2, new String[] { "name",
						"address" }, new int[] { android.R.id.text1,
						android.R.id.text2 });
		mDeviceLv.setAdapter(mAdapter);
		// When the service or its adapter is missing, mBluetoothAdapter stays null and the resume
		// and pause hooks skip scanning.
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
	}

	@Override
	public void setclick() {
		mBackBtn.setOnClickListener(this);
		mDeviceLv.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.startLeScan(mScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mScanCallback);
		}
	}

	/** One row per device address. */
	private void addDevice(BluetoothDevice device) {
		// Linear search over the devices found so far; a device heard again and again while
		// scanning adds no second row.
		for (BluetoothDevice d : mDevices) {
			if (d.getAddress().equals(device.getAddress())) {
				return;
			}
		}
		mDevices.add(device);
		Map<String, String> row = new HashMap<String, String>();
		// getName can be null for a device that advertised no name.
		row.put("name", device.getName());
		row.put("address", device.getAddress());
		mRows.add(row);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BluetoothDevice device = mDevices.get(position);
		Intent intent = new Intent();
		intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, device.getName());
		// MainActivity's extra keys are used so the caller reads the name and address back under
		// the same keys.
		intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
		setResult(33, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		default:
			break;
		}
	}
}
