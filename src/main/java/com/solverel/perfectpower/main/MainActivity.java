/*
 * Runs the main tabbed screen and drives a Bluetooth LE conversation with one device through
 * QppApi. After connect() opens GATT and services are found, fixed byte frames are sent on a
 * main-thread Handler; each reply arrives through the QppApi callback as hex text and is split
 * into frames in setQppNotify. That method decides the next step: the reply to one command posts
 * the next command, live status frames raise alerts throttled to once an hour each, and history
 * frames are collected and uploaded over HTTP. Connection state is shared in mConnected,
 * isInitialize and the static mBluetoothGatt, and the disconnect callback clears it.
 */
package com.solverel.perfectpower.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragmentActivity;
import com.solverel.perfectpower.ble.ScanDeviceActivity;
import com.solverel.perfectpower.main.history.HistoryFragment;
import com.solverel.perfectpower.main.home.HomeFragment;
import com.solverel.perfectpower.main.message.MessageFragment;
import com.solverel.perfectpower.main.more.MoreFragment;
import com.solverel.perfectpower.model.DB_BLE_DataModel;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;
import com.solverel.perfectpower.util.TestUtil;
import com.solverel.perfectpower.view.Dialog;
import com.belletra.libqpp.CRC16;
import com.belletra.libqpp.QppApi;
import com.belletra.libqpp.QppBLEOrder;
import com.belletra.libqpp.iQppCallback;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 * 
 */
public class MainActivity extends BaseFragmentActivity {

	protected static final String TAG = MainActivity.class
			.getSimpleName();
	public static final String EXTRAS_DEVICE_NAME = "deviceName";
	public static final String EXTRAS_DEVICE_ADDRESS = "deviceAddress";
	/**
	 * Request code passed to startActivityForResult when the scan screen is opened;
	 * onActivityResult looks only at the result code.
	 */
	public static final int ToConnectBLE = 0x0b;
	private static final int REQUEST_FINE_LOCATION = 0;
	private BluetoothManager mBluetoothManager = null;
	private static BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * The single GATT connection that every send method writes to. connect() closes any earlier
	 * one before replacing it, and close() sets it back to null.
	 */
	public static BluetoothGatt mBluetoothGatt = null;
	/**
	 * True while a one-second rate tick is pending, so that a burst of packets schedules only one
	 * runnableQppDataRate.
	 */
	private boolean dataRecvFlag = false;
	public boolean mConnected = false;
	public boolean isInitialize = false;
	protected static String uuidQppService = "0000fee9-0000-1000-8000-00805f9b34fb";
	protected static String uuidQppCharWrite = "d44bc439-abfd-45a2-b575-925416129600";
	/**
	 * Running total of received bytes, added to for every packet that comes through the QppApi
	 * callback.
	 */
	private long qppSumDataReceived = 0;
	
	/**
	 * Counts the rate ticks, one for each second that saw incoming data.
	 */
	private long qppRecvDataTime = 0;
	private boolean qppSendDataState = false;
	protected boolean qppConfirmFlag;
	/**
	 * Incremented only when the follow-up request frame was accepted by QppApi.qppSendData.
	 */
	private long qppRepeatCounter = 0;
	/**
	 * Created with no Looper argument while the activity is built on the main thread, so every
	 * send runnable and the timeout loop run on the UI thread.
	 */
	private Handler handlersend = new Handler();
	// 连接指令
		final Runnable connectSend = new Runnable() {
			@Override
			public void run() {
				QppSendConnectData();
			}
		};
	/**
	 * Posted when the device replies to the connect frame; it sends the current time.
	 */
	final Runnable currentstimeSend = new Runnable() {
		@Override
		public void run() {
			QppSendTimeData();
		}
	};
	// 后续指令
	final Runnable runnableSend = new Runnable() {
		@Override
		public void run() {
			QppSendNextData();
		}
	};
	// 历史指令
	final Runnable historySend = new Runnable() {
		@Override
		public void run() {
			QppSendHistoryData();
		}
	};
	// 断开指令
	final Runnable disconnectSend = new Runnable() {
		@Override
		public void run() {
			QppSendDisconnectData();
		}
	};
	// 读取序列号指令
	final Runnable getSend = new Runnable() {
		@Override
		public void run() {
			QppSendGetData();
		}
	};
	// 设置序列号指令
	final Runnable setSend = new Runnable() {
		@Override
		public void run() {
			QppSendSetData();
		}
	};
	// 超时指令
	final Runnable timeoutSend = new Runnable() {
		@Override
		public void run() {
			// The field currenttime is written here on every tick, so it stays non-zero while the
			// loop is alive. The 66-character status branch uses that to avoid starting a second
			// loop.
			currenttime = System
					.currentTimeMillis();
			// Re-requests data when no status frame has arrived for 2000 ms. For example, with
			// lastdatatime at 10000 and a tick at 12500, the gap is 2500 and runnableSend is
			// posted. The loop then re-arms itself every 2 s until clearHandler removes it.
			if ((currenttime - lastdatatime) >= 2000) {
				handlersend.post(runnableSend);
			}
			handlersend.postDelayed(timeoutSend, 2000L);
		}
	};

	// 发送连接指令
	private void QppSendConnectData() {
		// Fixed frame; replies are split on the same trailing FD DF pair in setQppNotify.
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x02,
				0x01, 0x00, (byte) 0x99, 0x50, (byte) 0xFD, (byte) 0xDF };
		// Tries the write up to three times in a row and gives up silently after the third
		// failure.
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
			Log.e(TAG, "send data failed----111");
			if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
				Log.e(TAG, "send data failed----112");
				if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
					Log.e(TAG, "send data failed----113");
				}
			}
		}
	}
	private void QppSendDisconnectData() {
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x01,
				0x06, (byte) 0x81, (byte) 0xAB, (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
			Log.e(TAG, "send data failed---555");
		}
	}
	// 发送当前时间指令
	private void QppSendTimeData() {
		// This byte array is local and hides the long field of the same name. The CRC is computed
		// over the whole returned array, while only elements 4 to 9 go into the frame, so
		// getSystemTime must return at least ten bytes.
		byte[] currenttime = TestUtil.getSystemTime();
		byte[] timecrc = CRC16.toByteArray(CRC16.calcCrc16(currenttime), 2);
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x07,
				0x02, currenttime[4], currenttime[5], currenttime[6],
				currenttime[7], currenttime[8], currenttime[9], timecrc[0],
				timecrc[1], (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
			Log.e(TAG, "send data failed");
		}
	}

	// 发送后续数据指令
	private void QppSendNextData() {
		// Posted after each status frame and by the timeout loop to ask the device for its next
		// frame.
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x01,
				0x03, 0x41, (byte) 0xA8, (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
			Log.e(TAG, "send data failed---3333");
		} else {
			qppRepeatCounter++;
			setRepeatCounter(" " + qppRepeatCounter);
		}
	}

	// 发送历史指令
	private void QppSendHistoryData() {
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x01,
				0x05, (byte) 0xC1, (byte) 0xAA, (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
			Log.e(TAG, "send data failed---444");
		}
	}

	
	// 发送读取序列号指令
	private void QppSendGetData() {
		// Its reply is the 18-byte frame that setQppNotify reads the serial number from.
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x01,
				0x08, 0x00, 0x6F, (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
		}
	}

	// 发送设置序列号指令
	private void QppSendSetData() {

		// Needs at least ten bytes. The set dialog admits only ten-character input, and getBytes
		// uses the platform default charset.
		byte[] setbios = toSetBiosId.getBytes();
		// Prefix only: marker, length byte and the ten id bytes, 14 bytes in all. It exists so the
		// CRC can be taken over exactly these bytes.
		byte[] tobios = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x0b,
				9, setbios[0], setbios[1], setbios[2], setbios[3],
				setbios[4], setbios[5], setbios[6], setbios[7], setbios[8],
				setbios[9] };
		byte[] bioscrc = CRC16
				.toByteArray(CRC16.calcCrc16(tobios), 2);
		// The full frame is the 14-byte prefix, then the two CRC bytes, then the closing FD DF, 18
		// bytes in total.
		byte[] qppDataSend1 = new byte[] {(byte) 0xFE, (byte) 0xEF, 0x0b,
				9, setbios[0], setbios[1], setbios[2], setbios[3],
				setbios[4], setbios[5], setbios[6], setbios[7], setbios[8],
				setbios[9], bioscrc[0], bioscrc[1], (byte) 0xFD, (byte) 0xDF };
		if (!QppApi.qppSendData(mBluetoothGatt, qppDataSend1)) {
		}
	}

	/**
	 * GATT callbacks run on a Bluetooth binder thread, not the UI thread. For that reason UI work
	 * here is wrapped in runOnUiThread and sends go through handlersend.
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			
			
			Log.i(TAG, "onConnectionStateChange : " + status + "  newState : "
					+ newState);
			// Service discovery is started on the field mBluetoothGatt, not the gatt argument. The
			// two are the same object as long as no new connect() has replaced the field.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// -----连接成功-----
				// -----开始发现蓝牙的服务-----
				mBluetoothGatt.discoverServices();
				// mConnected alone is not enough for sending; the click handlers also require
				// isInitialize, which is set only after the QPP service is enabled.
				mConnected = true;
				mApplication.setConnectBLE(true);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						SVProgressHUD.showInfoWithStatus(mContext,"Initializing...");
					}
				});
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// -----断开连接-----
				mConnected = false;
				// Stops the rate tick, follow-up requests, the timeout loop and the pending
				// ten-minute history request so they do not write to a closed connection.
				clearHandler(handlerQppDataRate, runnableQppDataRate);
				clearHandler(handlersend, runnableSend);
				clearHandler(handlersend, timeoutSend);
				clearHandler(handlersend, historySend);
				// Resetting to 0 lets the first status frame of the next connection restart
				// timeoutSend.
				currenttime = 0;
				dataRecvFlag = false;
				if (qppSendDataState) {
					setBtnSendState("Send");
					qppSendDataState = false;
				}
				mApplication.setConnectBLE(false);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// isdisconnect is true only when the user asked to disconnect from the
						// title button. In that case the failure message is suppressed and the
						// flag is consumed.
						if(!isdisconnect){
							SVProgressHUD.showInfoWithStatus(mContext,
									"Connect Failure");
						}else{
							isdisconnect = false;
						}
						// Drops any partial frame text so it cannot be joined with data from a
						// later connection. The address is cleared so onResume will not reconnect
						// on its own.
						sb.setLength(0);
						deviceAddress = "";
						mHome.show();
					}
				});
				// Releases the GATT object and nulls the field, so the send methods have nothing
				// to write to until connect() runs again.
				close();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// -----验证是否启动QPP服务-----
			if (QppApi.qppEnable(mBluetoothGatt, uuidQppService,
					uuidQppCharWrite)) {
				
				// qppEnable succeeded. The connect frame is delayed one second, which starts the
				// command chain handled in setQppNotify.
				LogUtils.i("---onServicesDiscovered---");
				isInitialize = true;
				handlersend.postDelayed(connectSend,
						1000L);
			} else {
				LogUtils.i("---onServicesDiscovered222222---");
				isInitialize = false;
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// -----处理写状态-----
		}

		// Each notification is handed to QppApi, which delivers the data to the iQppCallback
		// registered in initble.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			// -----处理来自BLE的通知-----
			QppApi.updateValueForNotification(gatt, characteristic);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			
			Log.w(TAG, "onDescriptorWrite");
			// Called after every descriptor write, so QppApi can continue its notification setup
			// on the same gatt.
			QppApi.setQppNextNotify(gatt, true);

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			// -----处理RSSI通知-----
			super.onReadRemoteRssi(gatt, rssi, status);
			
		}
	};
	final Handler handlerQppDataRate = new Handler();
	/**
	 * Fires one second after the first packet of a burst. It counts the tick and clears
	 * dataRecvFlag, so the next packet schedules another tick.
	 */
	final Runnable runnableQppDataRate = new Runnable() {
		@Override
		public void run() {
			// handler自带方法实现定时器
			qppRecvDataTime++;
			dataRecvFlag = false;
		}
	};
	/** 首页界面 */
	private HomeFragment mHome;

	/** 历史界面 */
	private HistoryFragment mHistory;
	/** 消息界面 */
	private MessageFragment mMessage;

	/** 更多界面 */
	private MoreFragment mMore;

	/** 底部首页按钮 */
	@ViewInject(R.id.main_home_RL)
	private RelativeLayout mHomeRL;

	/** 底部历史按钮 */
	@ViewInject(R.id.main_history_RL)
	private RelativeLayout mHistoryRL;

	/** 底部消息按钮 */
	@ViewInject(R.id.main_msg_RL)
	private RelativeLayout mMsgRL;

	/** 底部更多按钮 */
	@ViewInject(R.id.main_more_RL)
	private RelativeLayout mMoreRL;

	/** 底部首页图片 */
	@ViewInject(R.id.main_home)
	private ImageView mHomeIv;
	/** 底部历史图片 */
	@ViewInject(R.id.main_history)
	private ImageView mHistoryIv;
	/** 底部消息图片 */
	@ViewInject(R.id.main_msg)
	private ImageView mMsgIv;
	/** 底部消息未读数量 */
	@ViewInject(R.id.main_msg_noread_num)
	private TextView mMsgNumTv;
	/** 底部更多图片 */
	@ViewInject(R.id.main_more)
	private ImageView mMoreIv;

	/** 底部首页文字 */
	@ViewInject(R.id.main_home_text)
	private TextView mHomeTv;
	/** 底部历史文字 */
	@ViewInject(R.id.main_history_text)
	private TextView mHistoryTv;
	/** 底部消息文字 */
	@ViewInject(R.id.main_msg_text)
	private TextView mMsgTv;
	/** 底部更多文字 */
	@ViewInject(R.id.main_more_text)
	private TextView mMoreTv;
	/** 数据缓存 */
	StringBuffer sb = new StringBuffer();

	/** 底部按钮集合 */
	private ImageView[] mBottomIv;

	/** 底部文字集合 */
	private TextView[] mBottomTv;

	/** 底部界面集合 */
	private Fragment[] mFragement;

	/** 当前按钮 */
	private int CurrentBtnNum;
	/** 蓝牙地址 */
	private String deviceAddress;
	/**
	 * Raw 66-character history frames waiting to be uploaded. The list is cleared after the server
	 * accepts them or after they are saved to the local DB.
	 */
	private ArrayList<String> mHistoryList = new ArrayList<String>();
	/**
	 * Set by the checking button. The next status frame then opens SelfTestActivity instead of the
	 * alert checks, and the flag is cleared.
	 */
	boolean istest = false;
	boolean isdisconnect = false;
	/**
	 * When true, the serial number is shown in a dialog once it arrives. onResume resets it.
	 */
	boolean isget = false;
	/**
	 * Serial number from the last 18-byte reply; it is attached to every uploaded history record.
	 */
	String BiosId = null;
	String toSetBiosId = null;
	long currenttime = 0;
	/**
	 * Time of the last status frame, compared with the timeout loop's clock.
	 */
	long lastdatatime = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		ViewUtils.inject(this);
		LogUtils.i("---test:creat");
		// Fragments must exist before initview copies them into mFragement.
		initdata();
		initview();
		setclick();
	}

	/**
	 * Each bottom tab maps to a fixed index 0 to 3, matching the order of mBottomIv, mBottomTv and
	 * mFragement.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_home_RL:
			setbtn(0);
			break;
		case R.id.main_history_RL:
			setbtn(1);
			break;
		case R.id.main_msg_RL:
			setbtn(2);
			break;
		case R.id.main_more_RL:
			setbtn(3);
			break;
		}
	}

	@Override
	public void initview() {

		mBottomIv = new ImageView[4];
		mBottomIv[0] = mHomeIv;
		mBottomIv[1] = mHistoryIv;
		mBottomIv[2] = mMsgIv;
		mBottomIv[3] = mMoreIv;

		mBottomTv = new TextView[4];
		mBottomTv[0] = mHomeTv;
		mBottomTv[1] = mHistoryTv;
		mBottomTv[2] = mMsgTv;
		mBottomTv[3] = mMoreTv;

		mFragement = new Fragment[4];
		mFragement[0] = mHome;
		mFragement[1] = mHistory;
		mFragement[2] = mMessage;
		mFragement[3] = mMore;
		// Starts at 3 so that setbtn(0) below passes its same-tab early return. Tab 3 is
		// deselected, and because no "Main_3" fragment exists yet, only the home fragment is
		// added.
		CurrentBtnNum = 3;

		Bundle bundle = this.getIntent().getExtras();
		setbtn(0);
		// 首页先加入，setbtn(2)才能找到并隐藏它
		getSupportFragmentManager().executePendingTransactions();
		// A push notification launch carries a non-empty JPush extra string; in that case the
		// screen switches straight to the message tab.
		if (bundle != null) {
			String intentString = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if (!TextUtils.isEmpty(intentString)) {
				setbtn(2);
			}
		}
	}

	@Override
	public void initdata() {
		mHome = new HomeFragment();
		mHistory = new HistoryFragment();
		mMessage = new MessageFragment();
		mMore = new MoreFragment();
	}

	@Override
	public void setclick() {
		mHomeRL.setOnClickListener(this);
		mHistoryRL.setOnClickListener(this);
		mMsgRL.setOnClickListener(this);
		mMoreRL.setOnClickListener(this);
	}

	/**
	 * 底部按钮改变事件
	 */
	private void setbtn(int x) {
		// Tapping the tab that is already shown does nothing, so no transaction is committed.
		if (x == CurrentBtnNum) {
			return;
		}
		mBottomIv[x].setSelected(true);
		mBottomTv[x].setTextColor(getResources().getColor(R.color.blue_normal));
		mBottomIv[CurrentBtnNum].setSelected(false);
		mBottomTv[CurrentBtnNum].setTextColor(getResources().getColor(
				R.color.white_hint_b));

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Fragments are found by tag "Main_" plus the index, so they are added once and then only
		// hidden or shown on later switches.
		Fragment fm1 = fm.findFragmentByTag("Main_" + CurrentBtnNum);
		Fragment fm2 = fm.findFragmentByTag("Main_" + x);
		if (fm1 != null) {
			ft.hide(fm1);
		}
		if (fm2 != null) {
			ft.show(fm2);
		} else {
			ft.add(R.id.main_fragment_LL, mFragement[x], "Main_" + x);
		}
		// Also runs right after an add; showing a fragment that was just added leaves it visible.
		ft.show(mFragement[x]);
		ft.commit();
		CurrentBtnNum = x;
	}

	/**
	 * Returns false when the Bluetooth service or adapter is missing. The adapter is looked up
	 * again on every call, while the manager is cached.
	 */
	private boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) this
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * A null handler is ignored, so callers may clear without checking.
	 */
	private void clearHandler(Handler handler, Runnable runner) {
		if (handler != null) {
			handler.removeCallbacks(runner);
		}
	}

	/**
	 * Returns false when the adapter was never obtained, the address is null or no device comes
	 * back. Otherwise it replaces any earlier GATT connection, and the result arrives later in
	 * mGattCallback.
	 */
	public boolean connect(String address) {
		if ((mBluetoothAdapter == null) || (address == null)) {
			Log.w("Qn Dbg",
					"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		close();
		// autoConnect is false, so the connection is attempted directly rather than waiting for
		// the device to appear later.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		Log.d(TAG, "Trying to create a new connection. Gatt: "
				+ mBluetoothGatt);
		return true;
	}

	/**
	 * Only requests the disconnect. Cleanup happens when onConnectionStateChange reports
	 * STATE_DISCONNECTED.
	 */
	public void disconnect() {

		if ((mBluetoothAdapter == null) || (mBluetoothGatt == null)) {
			Log.w("Qn Dbg", "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Receives hex text with each byte as "XX " (three characters) and rebuilds whole frames from
	 * it. Every frame ends with "FD DF ", and its length in characters tells the kind: 24 means 8
	 * bytes, 54 means 18 bytes, 66 means 22 bytes.
	 */
	private void setQppNotify(final String hexData) {
		
		// The buffer sb is touched only on the UI thread, both here and in the disconnect
		// callback, so packets from the Bluetooth thread are appended in order.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sb.append(hexData);
				final String endStr = "FD DF ";
				int endIndex;

				// Loops because one packet may complete several frames. A partial frame stays in
				// sb until the packet that holds its end marker arrives.
				while ((endIndex = sb.toString().indexOf(endStr)) >= 0) {
					// The frame is everything up to and including the first marker. For example,
					// with 27 buffered characters and the marker at index 18, the frame is
					// characters 0 to 23 (8 bytes), and the last 3 characters stay buffered.
					String mydate = sb.substring(0,
							endStr.length() + endIndex);

					// In 8-byte replies the command byte is the fourth byte, which sits at
					// characters 9 and 10.
					if (mydate.length() == 24) {
						// 指令判断
						if ("0B".equals(mydate.substring(9, 11))) {
							LogUtils.i("---连接指令---");
							SVProgressHUD.showSuccessWithStatus(mContext,"Connect Success");
							// First step of the chain: a connect reply sends the time, and the
							// time reply (next branch) asks for the serial number.
							handlersend.post(currentstimeSend);
							
						} else if ("0C".equals(mydate.substring(9, 11))) {
							LogUtils.i("---定时指令---");
							handlersend.post(getSend);
							// Only once per app run: sets all alert timestamps back so every alert
							// check is allowed on the first status frame.
							if(mApplication.isFirst){
								inittimeall();
								mApplication.isFirst = false;
							}
						} else if ("0F".equals(mydate.substring(9, 11))) {
							LogUtils.i("---历史指令结束---");
							
								// An empty history means nothing is uploaded; the next history
								// request is simply scheduled ten minutes later (600000 ms).
								if(mHistoryList.size()>0){
									httptohistory();
								}else{
									handlersend.postDelayed(historySend,
											600000L);
								}
						} else if ("10".equals(mydate.substring(9, 11))) {
							LogUtils.i("---断开指令---");
							SVProgressHUD.showSuccessWithStatus(mContext,"Disconnect Success");
							// The device confirmed the disconnect command; the link is then
							// dropped, and cleanup runs in the GATT callback.
							disconnect();
						}else if ("13".equals(mydate.substring(9, 11))) {
							LogUtils.i("---设置序列号成功---");
							SVProgressHUD.showSuccessWithStatus(mContext,"设置成功");
						}else {
							LogUtils.i("---未判断指令000---"
									+ mydate);
						}
					}
					// In 22-byte frames the third byte, at characters 6 and 7, tells a live status
					// frame (00) from a history record (01).
					if (mydate.length() == 66) {
						// 指令判断
						if ("00".equals(mydate.substring(6, 8))) {
							saveporttime(mydate);
							lastdatatime = System
									.currentTimeMillis();
							// currenttime is 0 only before the first status frame of a connection,
							// so this starts the two-second timeout loop just once per connection.
							if(currenttime == 0){
								handlersend.post(timeoutSend);
							}
							if (istest) {
								Intent totest = new Intent(mContext,
										SelfTestActivity.class);
								totest.putExtra(
										"solverelSelfTest",
										mydate);
								totest.putExtra("solverelBLEAddress",
										deviceAddress);
								startActivity(totest);
								istest = false;
							} else {
								// Asks for the next status frame 100 ms later, which keeps a
								// steady polling loop going while frames keep arriving.
								handlersend.postDelayed(runnableSend,
										100L);
								showChecking(mydate);
								// Voltage bands: below 7, from 7 to below 10, and from 10 to below
								// 11 each show a different dialog and push. For example, 9.5 gives
								// the second one, and 11 or more gives none.
								double voltage = Double
										.valueOf(QppBLEOrder
												.getVol(mydate));

								// Each alert kind has its own timestamp and is checked at most
								// once an hour. The timestamp is refreshed whenever the window
								// opens, even when no alert is raised.
								if (isOutOne(mApplication.batteryAlertTime)) {
									// 剩余电池危机
									if (voltage < 7) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"Battery is damaged",
												"Low battery. Please charge your system!",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("Battery is damaged",
												"Low battery. Please charge your system!",
												"1");

									} else if (7 <= voltage && voltage < 10) {
										// 电池耗尽
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"The battery is depleted",
												"Battery discharged. Please charge your system immediately!",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("The battery is depleted",
												"Battery discharged. Please charge your system immediately!",
												"1");

									} else if (10 <= voltage && voltage < 11) {
										// 电池电量低
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"Low Battery",
												"Battery is damaged. Please check or replace your battery.",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("Low Battery",
												"Battery is damaged. Please check or replace your battery.",
												"1");

									}
									mApplication.batteryAlertTime = System
											.currentTimeMillis();
								}
								// Both branches show the same alert, so it fires whenever flag 5
								// is set, whatever the state of flag 4.
								if (isOutOne(mApplication.overTemperatureAlertTime)) {
									// 过热
									if (QppBLEOrder.isShow(mydate,
											4)
											&& QppBLEOrder.isShow(
													mydate, 5)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"The inverter over temperature protection",
												"Your system is too hot! Please allow your system to cool before continuing use. *If your system is in the sun, please move it to an airy and shaded area.",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("The inverter over temperature protection",
												"Your system is too hot! Please allow your system to cool before continuing use. *If your system is in the sun, please move it to an airy and shaded area.",
												"1");
									} else if (!QppBLEOrder.isShow(
											mydate, 4)
											&& QppBLEOrder.isShow(
													mydate, 5)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"The inverter over temperature protection",
												"Your system is too hot! Please allow your system to cool before continuing use. *If your system is in the sun, please move it to an airy and shaded area.",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("The inverter over temperature protection",
												"Your system is too hot! Please allow your system to cool before continuing use. *If your system is in the sun, please move it to an airy and shaded area.",
												"1");
									}
									mApplication.overTemperatureAlertTime = System
											.currentTimeMillis();
								}
								// Raised only for flag 4 set with flag 5 clear; the set-set case
								// is reported as over temperature above.
								if (isOutOne(mApplication.overloadAlertTime)) {
									// 过载
									if (QppBLEOrder.isShow(mydate,
											4)
											&& !QppBLEOrder.isShow(
													mydate, 5)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"Inverter stopped working",
												"Inverter auto shut off. Possible overload. Please disconnect all equipment from AC outlets on your system, turn your system off for xxxx minutes before turning your system back on again. If your system is still not functioning properly, please contact our Solar Technicians.",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("Inverter stopped working",
												"Inverter auto shut off. Possible overload. Please disconnect all equipment from AC outlets on your system, turn your system off for xxxx minutes before turning your system back on again. If your system is still not functioning properly, please contact our Solar Technicians.",
												"1");
									}
									mApplication.overloadAlertTime = System
											.currentTimeMillis();
								}
								if (isOutOne(mApplication.fuseAlertTime)) {
									// 熔断器外
									if (QppBLEOrder.isShow(mydate,
											3)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"External blown fuse",
												"Bad fuse. Please check and replace fuse!",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("External blown fuse",
												"Bad fuse. Please check and replace fuse!",
												"1");
									}
									mApplication.fuseAlertTime = System
											.currentTimeMillis();
								}
								// These two alerts fire when their flag is clear, unlike the
								// checks above, which fire when a flag is set.
								if (isOutOne(mApplication.usbAlertTime)) {
									// USB不工作
									if (!QppBLEOrder.isShow(mydate, 9)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"USB not working",
												"USB port(s) not functioning. Please contact our Solar Technicians.",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("USB not working",
												"USB port(s) not functioning. Please contact our Solar Technicians.",
												"1");
									}
									mApplication.usbAlertTime = System
											.currentTimeMillis();
								}
								if (isOutOne(mApplication.dcAlertTime)) {
									// CLA不工作
									if (!QppBLEOrder.isShow(mydate, 8)) {
										Dialog.showRadioDialog(
												mContext,
												R.drawable.ic_svstatus_warm,
												"12VDC not working",
												"12VDC (CLA) not functioning. Please contact our Solar Technicians",
												new Dialog.DialogClickListener() {
													@Override
													public void confirm() {
													}

													@Override
													public void cancel() {
													}
												});

										httptopush("12VDC not working",
												"12VDC (CLA) not functioning. Please contact our Solar Technicians",
												"1");
									}
									mApplication.dcAlertTime = System
											.currentTimeMillis();
								}
							}
						} else if ("01".equals(mydate.substring(6, 8))) {
							LogUtils.i("---历史数据---"
									+ mydate);
							// History records only pile up here; they are uploaded when the
							// end-of-history reply arrives.
							mHistoryList.add(mydate);
						}
					}
					if (mydate.length() == 54) {
						// 获取序列号
						LogUtils.i("---获取序列号---"
								+ mydate);
						// Characters 12 to 41 are the ten bytes that follow the four-byte header,
						// which is the same ten-byte span QppSendSetData writes.
						BiosId = QppBLEOrder
								.GetBiosId(mydate.substring(12, 42));

						if (isget) {
							Dialog.showRadioDialog(mContext,
									"Serial-Number:" + BiosId,
									new Dialog.DialogClickListener() {
										@Override
										public void confirm() {

										}

										@Override
										public void cancel() {

										}
									});
						}

						// After the serial number arrives, the history transfer and the status
						// polling start together.
						handlersend.post(historySend);
						handlersend.postDelayed(runnableSend,
								100L);
					}
					// Frames of any other length are logged and dropped, since none of the
					// branches above match them.
					if (mydate.length() == 66 || mydate.length() == 24
							|| mydate.length() == 54) {

					} else {
						LogUtils.i("---未判断指令---" + mydate);
					}

					// Keeps only the text after this frame's marker, so the while condition looks
					// at the next frame.
					String last = sb.substring(endStr.length() + endIndex);
					sb.setLength(0);
					sb.append(last);
				}
			}
		});

	}

	private void inittimeall() {
		// 3700000 ms is 61 min 40 s ago. isOutOne then sees a 3700000 ms gap, which is at least
		// 3600000, so every alert passes its first check.
		long current = System.currentTimeMillis()-3700000;
		mApplication.batteryAlertTime = current;
		mApplication.overTemperatureAlertTime = current;
		mApplication.overloadAlertTime = current;
		mApplication.fuseAlertTime = current;
		mApplication.usbAlertTime = current;
		mApplication.dcAlertTime = current;
		mApplication.timeg = current;
		mApplication.timeh = current;
		mApplication.timei = current;
		mApplication.timej = current;
		mApplication.timek = current;
		mApplication.timel = current;
		mApplication.timem = current;
		mApplication.timen = current;
	}

	/**
	 * True when at least one hour (3600000 ms) has passed since time. For example, a stamp taken
	 * 59 minutes ago returns false.
	 */
	private boolean isOutOne(long time) {
		long current = System.currentTimeMillis();
		return (current - time) >=  3600000 ;
	}

	private void setRepeatCounter(final String errStr) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	private void setBtnSendState(final String errStr) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}

	/**
	 * Called on every onResume. Each call registers a fresh QppApi callback and new click
	 * listeners, and these replace the earlier ones.
	 */
	private void initble() {
		
		if (!initialize()) {
			Log.e(TAG, "Unable to initialize Bluetooth");
			showToast("Unable to initialize Bluetooth");
		}
		QppApi.setCallback(new iQppCallback() {
			@Override
			public void onQppReceiveData(BluetoothGatt mBluetoothGatt,
					String qppUUIDForNotifyChar, byte[] qppData) {
				// -----收到蓝牙数据-----
				if (!dataRecvFlag) {
					// Starts the one-second rate tick only when none is pending.
					handlerQppDataRate.postDelayed(runnableQppDataRate,
							1000L);
					dataRecvFlag = true;
				}
				qppSumDataReceived += qppData.length;
				
				if (qppData != null && qppData.length > 0) {
					// Turns each byte into two upper-case hex digits and a space, which is the
					// format setQppNotify relies on for its lengths and markers.
					final StringBuilder stringBuilder = new StringBuilder(
							qppData.length);
					for (byte byteChar : qppData)
						stringBuilder
								.append(String.format("%02X ", byteChar));
					setQppNotify(stringBuilder.toString());
				}
			}
		});
		
		mHome.mConnectBLEBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button's text picks the action: the connection text opens the scanner after
				// dropping any link, and the checking text requests a frame for the self test.
				if(mHome.mConnectBLEBtn.getText().toString().equals(getString(R.string.battery_connection))){
					disconnect();
					startActivityForResult(
							new Intent(mContext,
									ScanDeviceActivity.class),
									ToConnectBLE);
				}else if(mHome.mConnectBLEBtn.getText().toString().equals(getString(R.string.battery_checking))){
					// Set before checking the connection, so it also stays set when the request
					// cannot be sent.
					istest = true;
					if(mConnected&&isInitialize){
						handlersend.post(runnableSend);
					}else{
						Toast.makeText(MainActivity.this, "Please connect device first and ensure your device support service!", Toast.LENGTH_SHORT).show();
					}
				}
				
			}
		});
		mHome.mTitleLeftTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Set even when no dialog follows, so a later unexpected disconnect would not show
				// the failure message. onResume clears it.
				isdisconnect = true;
				if(mConnected&&isInitialize){
					Dialog.showSelectDialog(mContext,
							"",
							"Are you sure you would like to be disconnected from Perfect Power Next?",
							"Cancel", "Disconnect",
							new Dialog.DialogClickListener() {
								@Override
								public void confirm() {

									SVProgressHUD.showInfoWithStatus(mContext,
											"Disconnecting...");
									// The device replies with its disconnect confirmation, and
									// setQppNotify then calls disconnect().
									handlersend.post(disconnectSend);
								}

								@Override
								public void cancel() {
									isdisconnect = false;
								}
							});
				}
			}
		});
		mHome.mGetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isget =true;
				handlersend.post(getSend);
			}
		});
		mHome.mSetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dialog.showSelectDialog(mContext,
						new Dialog.DialogInputClickListener() {
							@Override
							public void confirm(String val) {
								// Accepts only ten-character input, because QppSendSetData copies
								// exactly ten bytes of the string into the frame.
								if(val.length()==10){
									toSetBiosId = val;
									handlersend.post(setSend);
								}else{
									SVProgressHUD.showErrorWithStatus(mContext, "序列号格式不正确");
								}
							}

							@Override
							public void cancel() {
							}
						});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 33 with a non-empty name and address is used. The address is stored
		// here, and onResume, which follows this callback, connects to it.
		switch (resultCode) {
			case 33 :
				if (data != null
						&& !TextUtils.isEmpty(data
								.getStringExtra(EXTRAS_DEVICE_NAME))
						&& !TextUtils.isEmpty(data
								.getStringExtra(EXTRAS_DEVICE_ADDRESS))) {
					deviceAddress = data.getStringExtra(EXTRAS_DEVICE_ADDRESS);
				}
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		istest = false;
		isdisconnect = false;
		isget = false;
		initble();
		// Reconnects only when there is a stored address and no live link. deviceAddress is
		// cleared on disconnect, so a dropped link is not reopened automatically.
		if(!mConnected && !TextUtils.isEmpty(deviceAddress)){
			connect(deviceAddress);
		}
		httpgetmsglist();
	}

	/**
	 * 检查定位权限，有权限时连接设备，否则请求权限
	 */
	private void mayRequestLocation() {
		LogUtils.i("SDK:" + Build.VERSION.SDK_INT);
		// On API 23 and later, coarse location is requested before connecting. The grant arrives
		// in onRequestPermissionsResult, which then connects.
		if (Build.VERSION.SDK_INT >= 23) {
			int checkLocationPermission = ContextCompat.checkSelfPermission(mContext,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			if (checkLocationPermission != PackageManager.PERMISSION_GRANTED) {
				LogUtils.i("无权限需要请求权限");
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION
				}, REQUEST_FINE_LOCATION);
				return;
			} else {
				LogUtils.i("已有权限");
				connect(deviceAddress);
			}
		} else {
			connect(deviceAddress);
		}
	}

	/**
	 * 申请定位权限的回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Connects only when the first result is a grant; otherwise it asks the user to grant the
		// permission manually.
		switch (requestCode) {
			case REQUEST_FINE_LOCATION :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					connect(deviceAddress);
				} else {
					Toast.makeText(this, "Please set the permissions manually", Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	/**
	 * For each test flag set in the status frame, stores the frame's test time under a key made of
	 * the device address plus that test's string.
	 */
	private void saveporttime(final String hexData) {
		if (QppBLEOrder.isShow(hexData, 11)) {
			SharedPreferencesUtils
					.putString(
							mContext,
							deviceAddress
									+ getString(R.string.systemtest_daisy),
							QppBLEOrder.toTestTime(hexData));
		}
		if (QppBLEOrder.isShow(hexData, 14)) {
			SharedPreferencesUtils
					.putString(
							mContext,
							deviceAddress
									+ getString(R.string.systemtest_solar),
							QppBLEOrder.toTestTime(hexData));
		}
		if (QppBLEOrder.isShow(hexData, 13)) {
			SharedPreferencesUtils
					.putString(
							mContext,
							deviceAddress
									+ getString(R.string.systemtest_wind),
							QppBLEOrder.toTestTime(hexData));
		}
	}
	/**
	 * Refreshes the message list when the read flag is set, then sizes the unread badge.
	 * mApplication.unread must be empty or decimal text for Integer.valueOf.
	 */
	public void updatemsgnum(){
		if(mApplication.isRead ){
			mMessage.refreshlist();
			mApplication.isRead = false;
		}
		if (TextUtils.isEmpty(mApplication.unread)) {
			mMsgNumTv.setVisibility(View.GONE);
		} else {
			int unreadnum = Integer.valueOf(mApplication.unread);
			// 消息数量两位数及以上
			if (unreadnum >= 10) {
				// For example, 5 gets the round badge, 42 the oval one with "42", and 150 the oval
				// one with "99+". Zero or negative hides the badge.
				if (unreadnum <= 99) {
					mMsgNumTv
							.setText(mApplication.unread);
				} else {
					mMsgNumTv.setText("99+");
				}
				mMsgNumTv
						.setBackgroundResource(R.drawable.message_ovalcircle);
				mMsgNumTv.setVisibility(View.VISIBLE);
			} else if (unreadnum <= 0) {
				mMsgNumTv.setVisibility(View.GONE);
			} else {
				mMsgNumTv
						.setText(mApplication.unread);
				mMsgNumTv.setBackgroundResource(R.drawable.message_circle);
				mMsgNumTv.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Same cleanup as on disconnect, so no pending send runs after the activity is gone.
		clearHandler(handlerQppDataRate, runnableQppDataRate);
		clearHandler(handlersend, runnableSend);
		clearHandler(handlersend, timeoutSend);
		clearHandler(handlersend, historySend);
		close();

	}

	/**
	 * Both home updates run on the UI thread, because this is called from frame handling that may
	 * come from the timeout loop.
	 */
	private void showChecking(final String hexData) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mHome.show();
				mHome.show(hexData);
			}
		});
	}
	/**
	 * A result of "0" stores the returned count as the unread number and updates the badge. Other
	 * results and parse errors leave the badge unchanged.
	 */
	private void httpgetmsglist() {
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId", userid);
		mApplication
				.doPost(
						"http://203.0.113.10/PerfectPowerPulse/usergetMsgByUserId",
						param,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> result) {
								try {
									JSONObject js = new JSONObject(
											result.result);
									String data = js
											.getString("result");
									if ("0".equals(data)) {
										mApplication.unread = js.getString("count");
										
										updatemsgnum();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(
									HttpException error,
									String msg) {
								LogUtils.i("---mainmsgwrong---"
										+ msg);
							}
						});
	}
	private void httptohistory() {
		RequestParams param = new RequestParams();
		// Local buffer that hides the field sb. It builds a text array such as
		// [{str:"REC,ADDR,ID",userId:U},...], with commas only between entries.
		final StringBuffer sb = new StringBuffer();
		if(mHistoryList.size()>0){
			sb.append("[");
			for(int i=0;i<mHistoryList.size();i++){
				sb.append("{str:\"")
				.append(QppBLEOrder.tohistory(mHistoryList.get(i)))
				.append(",")
				.append(deviceAddress)
				.append(",")
				.append(BiosId)
				.append("\",")
				.append("userId:")
				.append(userid).append("}");
				if(i<mHistoryList.size()-1){
				sb.append(",");
				}
			}
			sb.append("]");
		}
		LogUtils.i(sb.toString());
		param.addBodyParameter("str", sb.toString());
		mApplication
				.doPost(
						"http://203.0.113.10/PerfectPowerPulse/usersaveData",
						param,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> result) {
								LogUtils.i("---上传---"+result.result);
								try {
									JSONObject js = new JSONObject(
											result.result);
									String data = js
											.getString("result");
									// "0" means the server stored the batch. The list is cleared,
									// and the next history request is scheduled ten minutes later.
									if ("0".equals(data)) {
										mHistoryList.clear();
										handlersend
										.postDelayed(
												historySend,
												600000L);
									} else {
										// Any other result keeps the whole batch text in the local
										// DB as the model's id. If that save throws, the list is
										// kept and no new history request is scheduled here.
										DB_BLE_DataModel dbble = new DB_BLE_DataModel();
										dbble.setId(sb
												.toString());
										try {
											mApplication.MyDB
													.save(dbble);
											mHistoryList.clear();
											handlersend
													.postDelayed(
															historySend,
															600000L);
										} catch (DbException e) {
											e.printStackTrace();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									handlersend.postDelayed(historySend, 600000L);
								}
							}

							@Override
							public void onFailure(
									HttpException error,
									String msg) {
								// A network failure also saves the batch locally. The next history
								// request is scheduled ten minutes later whether or not the save
								// worked.
								DB_BLE_DataModel dbble = new DB_BLE_DataModel();
								dbble.setId(sb
										.toString());
								try {
									mApplication.MyDB
											.save(dbble);
									mHistoryList.clear();
								} catch (DbException e) {
									e.printStackTrace();
								}
								handlersend.postDelayed(historySend, 600000L);
							}
						});
	}
	/**
	 * Sends the alert text with the device's default time-zone ID. The response is parsed, but
	 * nothing changes whatever it returns.
	 */
	private void httptopush(String title,String info,String type) {
		TimeZone tz = TimeZone.getDefault();
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId", userid);       
		param.addBodyParameter("title", title);
		param.addBodyParameter("info", info);
		param.addBodyParameter("type", type);
		param.addBodyParameter("TimeId", tz.getID());
		mApplication
				.doPost(
						"http://203.0.113.10/PerfectPowerPulse/userpushMsgByUserId",
						param,
						new RequestCallBack<String>() {

							@Override
							public void onSuccess(
									ResponseInfo<String> result) {
								try {
									JSONObject js = new JSONObject(
											result.result);
									String data = js
											.getString("result");
									if ("0".equals(data)) {
										
									
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(
									HttpException error,
									String msg) {
							}
						});
	}
}
