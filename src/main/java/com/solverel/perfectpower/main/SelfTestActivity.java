/*
 * Shows a device self-test screen: a status string passed in the launching Intent is checked flag
 * by flag, and each of the battery, USB, DC, fuse and safety rows gets a Good or Failure icon and
 * text. A summary of the failures, or an all-OK note, is then posted to a push endpoint. When a
 * device address is also passed, last-connected times for three rows are read from shared
 * preferences, merged with times returned by a device-status request, and handed to the
 * main-thread Handler for display. initdata must run before initview, which reads the fields it
 * sets. The time fields are written in the HTTP callback before the Handler message that reads
 * them is sent.
 */
package com.solverel.perfectpower.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;
import com.belletra.libqpp.QppBLEOrder;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统自检页面
 */
public class SelfTestActivity extends BaseActivity {
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;

	@ViewInject(R.id.selftest_battery)
	private RelativeLayout mBatteryRL;
	/**
	 * These row children are not injected; initview finds them inside the injected row layout, so
	 * they stay null until initview runs.
	 */
	private TextView mBatteryLeftTv;
	private ImageView mBatteryRightIv;
	private TextView mBatteryRightTv;

	@ViewInject(R.id.selftest_usb)
	private RelativeLayout mUSBRL;
	private TextView mUSBLeftTv;
	private ImageView mUSBRightIv;
	private TextView mUSBRightTv;

	@ViewInject(R.id.selftest_dcport)
	private RelativeLayout mDCRL;
	private TextView mDCLeftTv;
	private ImageView mDCRightIv;
	private TextView mDCRightTv;

	@ViewInject(R.id.selftest_fuse)
	private RelativeLayout mFuseRL;
	private TextView mFuseLeftTv;
	private ImageView mFuseRightIv;
	private TextView mFuseRightTv;

	@ViewInject(R.id.selftest_temp)
	private RelativeLayout mTempRL;
	private TextView mTempLeftTv;
	private TextView mTempRightTv;

	@ViewInject(R.id.selftest_in)
	private RelativeLayout mInRL;
	private TextView mInLeftTv;
	private ImageView mInRightIv;
	private TextView mInRightTv;

	@ViewInject(R.id.selftest_daisy)
	private RelativeLayout mDaisyRL;
	private TextView mDaisyLeftTv;
	private TextView mDaisyRightTv;
	private ImageView mDaisyRightIv;

	@ViewInject(R.id.selftest_solar)
	private RelativeLayout mSolarRL;
	private TextView mSolarLeftTv;
	private TextView mSolarRightTv;
	private ImageView mSolarRightIv;

	@ViewInject(R.id.selftest_wind)
	private RelativeLayout mWindRL;
	private TextView mWindLeftTv;
	private TextView mWindRightTv;
	private ImageView mWindRightIv;

	/**
	 * Raw status string from the "solverelSelfTest" extra; initview evaluates it only when it is
	 * non-empty and exactly 66 characters long.
	 */
	private String BLEData;
	private String BLEAddress;
	/**
	 * Last-connected times, where onetime feeds the wind row, twotime the solar row and threetime
	 * the daisy row; null or empty is shown as "Never".
	 */
	private String onetime;
	private String twotime;
	private String threetime;

	/**
	 * Created on the thread that builds the activity, so HTTP callbacks that send message 1 get
	 * their view updates run on that thread's looper.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Message 1 is sent after the status request ends, whether it succeeded, failed or hit
			// a JSON error, so the three rows never stay on "Waiting" once a request was made.
			case 1:
				// 显示时间
				mDaisyRightTv.setText(TextUtils.isEmpty(threetime) ? "Never"
						: "Last connected    " + threetime);
				mSolarRightTv.setText(TextUtils.isEmpty(twotime) ? "Never"
						: "Last connected    " + twotime);
				mWindRightTv.setText(TextUtils.isEmpty(onetime) ? "Never"
						: "Last connected    " + onetime);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selftest);
		// Injection must come before initview, which dereferences the injected row layouts and
		// title views.
		ViewUtils.inject(SelfTestActivity.this);

		// initdata first, because initview reads BLEData and BLEAddress to decide what to show and
		// whether to make requests.
		initdata();
		initview();
		setclick();
	}

	@Override
	public void initdata() {
		BLEData = getIntent().getStringExtra("solverelSelfTest");
		BLEAddress = getIntent().getStringExtra("solverelBLEAddress");
	}

	@Override
	public void initview() {
		mTitleTv.setText(R.string.battery_checking);
		mBackBtn.setBackgroundResource(R.drawable.all_back);

		mBatteryLeftTv = (TextView) mBatteryRL
				.findViewById(R.id.part_sc_tti_left_tv);
		mBatteryRightIv = (ImageView) mBatteryRL
				.findViewById(R.id.part_sc_tti_right_iv);
		mBatteryRightTv = (TextView) mBatteryRL
				.findViewById(R.id.part_sc_tti_right_tv);

		mUSBLeftTv = (TextView) mUSBRL.findViewById(R.id.part_sc_tti_left_tv);
		mUSBRightIv = (ImageView) mUSBRL.findViewById(R.id.part_sc_tti_right_iv);
		mUSBRightTv = (TextView) mUSBRL.findViewById(R.id.part_sc_tti_right_tv);

		mDCLeftTv = (TextView) mDCRL.findViewById(R.id.part_sc_tti_left_tv);
		mDCRightIv = (ImageView) mDCRL.findViewById(R.id.part_sc_tti_right_iv);
		mDCRightTv = (TextView) mDCRL.findViewById(R.id.part_sc_tti_right_tv);

		mFuseLeftTv = (TextView) mFuseRL.findViewById(R.id.part_sc_tti_left_tv);
		mFuseRightIv = (ImageView) mFuseRL
				.findViewById(R.id.part_sc_tti_right_iv);
		mFuseRightTv = (TextView) mFuseRL
				.findViewById(R.id.part_sc_tti_right_tv);

		// The temperature and the three connection rows use the two-text row ids (no icon), unlike
		// the other rows.
		mTempLeftTv = (TextView) mTempRL.findViewById(R.id.part_sc_tt_left_tv);
		mTempRightTv = (TextView) mTempRL.findViewById(R.id.part_sc_tt_right_tv);

		mInLeftTv = (TextView) mInRL.findViewById(R.id.part_sc_tti_left_tv);
		mInRightIv = (ImageView) mInRL.findViewById(R.id.part_sc_tti_right_iv);
		mInRightTv = (TextView) mInRL.findViewById(R.id.part_sc_tti_right_tv);

		mDaisyLeftTv = (TextView) mDaisyRL
				.findViewById(R.id.part_sc_tt_left_tv);
		mDaisyRightTv = (TextView) mDaisyRL
				.findViewById(R.id.part_sc_tt_right_tv);

		mSolarLeftTv = (TextView) mSolarRL.findViewById(R.id.part_sc_tt_left_tv);
		mSolarRightTv = (TextView) mSolarRL
				.findViewById(R.id.part_sc_tt_right_tv);

		mWindLeftTv = (TextView) mWindRL.findViewById(R.id.part_sc_tt_left_tv);
		mWindRightTv = (TextView) mWindRL.findViewById(R.id.part_sc_tt_right_tv);

		mBatteryLeftTv.setText(R.string.systemtest_battery);
		mUSBLeftTv.setText(R.string.systemtest_usb);
		mDCLeftTv.setText(R.string.systemtest_dc);
		mFuseLeftTv.setText(R.string.systemtest_fuse);
		mTempLeftTv.setText(R.string.systemtest_temp);
		mInLeftTv.setText(R.string.systemtest_in);
		mDaisyLeftTv.setText(R.string.systemtest_daisy);
		mSolarLeftTv.setText(R.string.systemtest_solar);
		mWindLeftTv.setText(R.string.systemtest_wind);

		// With any other length or a missing extra, only the labels are set: no result icons, no
		// push and no status request.
		if (!TextUtils.isEmpty(BLEData) && BLEData.length() == 66) {
			StringBuffer dialogsb = new StringBuffer();
			// battery
			if (!QppBLEOrder.isShow(BLEData, 7)) {
				mBatteryRightIv.setBackgroundResource(R.drawable.selfcheck_yes);
				mBatteryRightTv.setText("Good");
			} else {
				mBatteryRightIv.setBackgroundResource(R.drawable.selfcheck_no);
				mBatteryRightTv.setText("Failure");
				dialogsb.append("Low battery. Please charge your system!"
						+ "\n\n");
			}
			// USB
			if (QppBLEOrder.isShow(BLEData, 9)) {
				mUSBRightIv.setBackgroundResource(R.drawable.selfcheck_yes);
				mUSBRightTv.setText("Good");
			} else {
				mUSBRightIv.setBackgroundResource(R.drawable.selfcheck_no);
				mUSBRightTv.setText("Failure");
				dialogsb.append("USB port(s) not functioning. Please contact our Solar Technicians."
						+ "\n\n");
			}
			// DC
			if (QppBLEOrder.isShow(BLEData, 8)) {
				mDCRightIv.setBackgroundResource(R.drawable.selfcheck_yes);
				mDCRightTv.setText("Good");
			} else {
				mDCRightIv.setBackgroundResource(R.drawable.selfcheck_no);
				mDCRightTv.setText("Failure");
				dialogsb.append("12VDC (CLA) not functioning. Please contact our Solar Technicians"
						+ "\n\n");
			}
			// fuse
			if (!QppBLEOrder.isShow(BLEData, 3)) {
				mFuseRightIv.setBackgroundResource(R.drawable.selfcheck_yes);
				mFuseRightTv.setText("Good");
			} else {
				mFuseRightIv.setBackgroundResource(R.drawable.selfcheck_no);
				mFuseRightTv.setText("Failure");
				dialogsb.append("Bad fuse. Please check and replace fuse!"
						+ "\n\n");
			}
			// temp
			mTempRightTv.setText(QppBLEOrder.getTemp(BLEData) + " °F");

			// safetystatus
			if (QppBLEOrder.isShow(BLEData, 4)
					|| QppBLEOrder.isShow(BLEData, 5)) {
				mInRightIv.setBackgroundResource(R.drawable.selfcheck_no);
				mInRightTv.setText("Failure");
				// The heat message wins whenever index 5 is set, with or without index 4. Example:
				// 4 set and 5 clear gives the inverter message; 4 clear and 5 set, or both set,
				// gives the heat message. Either way, only one safety message is appended.
				if ((QppBLEOrder.isShow(BLEData, 4) && QppBLEOrder.isShow(
						BLEData, 5))
						|| QppBLEOrder.isShow(BLEData, 5)) {
					dialogsb.append("Your system is too hot! Please allow your system to cool before continuing use. *If your system is in the sun, please move it to an airy and shaded area."
									+ "\n\n");
				} else if (QppBLEOrder.isShow(BLEData, 4)) {
					dialogsb.append("Inverter auto shut off. Possible overload. Please disconnect all equipment from AC outlets on your system, turn your system off for xxxx minutes before turning your system back on again. If your system is still not functioning properly, please contact our Solar Technicians."
									+ "\n\n");
				}
			} else {
				mInRightIv.setBackgroundResource(R.drawable.selfcheck_yes);
				mInRightTv.setText("Good");
			}
			// 推送检测结果
			if (dialogsb.length() == 0) {
				httptopush("Systems OK", "All systems OK", "1");
			} else if (dialogsb.length() > 0) {
				httptopush("System Failure", "System failure(s):\n\n"
						+ dialogsb.toString(), "1");
			}
			// Placeholder text until the Handler fills in times; it stays if no device address was
			// passed.
			mDaisyRightTv.setText("Waiting");
			mSolarRightTv.setText("Waiting");
			mWindRightTv.setText("Waiting");
			// 上次连接时间
			if (!TextUtils.isEmpty(BLEAddress)) {
				// Preference keys are the device address followed by the row's label string, so
				// each device keeps its own times per row; the default "" leads to the server
				// value being taken.
				threetime = SharedPreferencesUtils.getString(mContext,
						BLEAddress + getString(R.string.systemtest_daisy), "");
				twotime = SharedPreferencesUtils.getString(mContext, BLEAddress
						+ getString(R.string.systemtest_solar), "");
				onetime = SharedPreferencesUtils.getString(mContext, BLEAddress
						+ getString(R.string.systemtest_wind), "");
				// Called only after the stored times are loaded, because the response merge
				// compares against them.
				httpgetdevicestatus();
			}
		}
	}

	@Override
	public void setclick() {
		mBackBtn.setOnClickListener(this);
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

	/**
	 * Posts the user id and device address; the response callback updates the three time fields
	 * and then signals the Handler.
	 */
	private void httpgetdevicestatus() {
		// 请求设备状态时间
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId", userid);
		param.addBodyParameter("deviceId", BLEAddress);
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usergetDeviceStatusTime",
				param, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						LogUtils.i("---状态时间---" + result.result);
						try {
							JSONObject js = new JSONObject(result.result);
							String data = js.getString("result");
							// Any result other than "0" leaves the stored times unchanged, but the
							// Handler is still signalled below.
							if ("0".equals(data)) {
								// Merge rule: an empty local time takes the server value as is;
								// otherwise the server value replaces it only when non-empty and
								// Date1BeforeDate2(local, server) returns true. Example: with
								// local empty and server time T, T is shown; with local L and
								// empty server text, L is kept.
								if (TextUtils.isEmpty(onetime)) {
									onetime = js.getString("oneTime");
								} else {
									String onehttp = js.getString("oneTime");
									if (!TextUtils.isEmpty(onehttp)
											&& QppBLEOrder.Date1BeforeDate2(
													onetime, onehttp)) {
										onetime = onehttp;
									}
								}
								if (TextUtils.isEmpty(twotime)) {
									twotime = js.getString("twoTime");
								} else {
									String onehttp = js.getString("twoTime");
									if (!TextUtils.isEmpty(onehttp)
											&& QppBLEOrder.Date1BeforeDate2(
													twotime, onehttp)) {
										twotime = onehttp;
									}
								}
								if (TextUtils.isEmpty(threetime)) {
									threetime = js.getString("threeTime");
								} else {
									String onehttp = js.getString("threeTime");
									if (!TextUtils.isEmpty(onehttp)
											&& QppBLEOrder.Date1BeforeDate2(
													threetime, onehttp)) {
										threetime = onehttp;
									}
								}
							}
							// Sent after all three fields are settled, so the Handler sees the
							// merged values.
							handler.sendEmptyMessage(1);
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onFailure(HttpException exception, String message) {
						handler.sendEmptyMessage(1);
					}
				});
	}

	/**
	 * Sends a notification request carrying the user id, the title, the message body, the type and
	 * the device's default time zone ID as form fields.
	 */
	private void httptopush(String title, String content, String type) {
		// 获取时区
		TimeZone tz = TimeZone.getDefault();
		// 开启网络任务，上传数据
		RequestParams param = new RequestParams();
		param.addBodyParameter("userId", userid);
		param.addBodyParameter("title", title);
		param.addBodyParameter("info", content);
		param.addBodyParameter("type", type);
		// The time zone ID is the Java identifier of the default zone, for example
		// "America/New_York", not an offset.
		param.addBodyParameter("TimeId", tz.getID());
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userpushMsgByUserId", param,
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> result) {
						// A response that is not valid JSON or lacks "result" is caught here and
						// only logged as a stack trace.
						try {
							JSONObject js = new JSONObject(result.result);
							String data = js.getString("result");

							if ("0".equals(data)) {
							} else {
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException exception, String arg1) {
					}
				});
	}
}
