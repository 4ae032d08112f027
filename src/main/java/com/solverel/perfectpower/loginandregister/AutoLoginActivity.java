/*
 * Launch screen that chooses a login route from stored credentials, then sends the user to the
 * main screen or the selection screen. A stored email and password use the password login.
 * Otherwise a stored token and picture use the third-party login, and with neither it goes
 * straight to SelectActivity. Both requests turn the server's JSON "result" into message codes
 * that one Handler on the main thread acts on: it dismisses the progress HUD, shows errors and
 * navigates. On success the profile is stored on the application object and in preferences, and
 * each locally saved BLE record is uploaded in its own request and deleted once the server accepts
 * it.
 */
package com.solverel.perfectpower.loginandregister;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.model.DB_BLE_DataModel;
import com.solverel.perfectpower.model.LoginModel;
import com.solverel.perfectpower.util.GsonUtils;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AutoLoginActivity extends BaseActivity {
	/**
	 * Holds the id of the last record the upload loop visited; each callback uses its own final
	 * copy instead.
	 */
	public static String id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_autologin);

		// Fetched before either request because both send it as pushToken.
		mApplication.jpushid = JPushInterface.getRegistrationID(mContext);
		// Both values must be non-empty; a missing key reads as "" and fails the check.
		if (!TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext,
				"solverelEmail", ""))
				&& !TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext,
						"solverelPwd", ""))) {
			httplogin();

			// 三方登录过
		} else if (!TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext,
				"solverelLoginToken", ""))
				&& !TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext,
						"solverelLoginPicture", ""))) {

			httpotherlogin();

		} else {
			startActivity(SelectActivity.class);
			finish();
		}
	}

	/**
	 * Captured when the activity is created; its ID is sent as TimeId.
	 */
	TimeZone tz = TimeZone.getDefault();

	@SuppressWarnings("static-access")
	private void httplogin() {
		SVProgressHUD.show(mContext);
		RequestParams param = new RequestParams();
		param.addBodyParameter("password", SharedPreferencesUtils.getString(
				mContext, "solverelPwd", ""));
		param.addBodyParameter("name", SharedPreferencesUtils.getString(
				mContext, "solverelEmail", ""));
		param.addBodyParameter("pushToken", mApplication.jpushid);
		param.addBodyParameter("phoneType", "android");
		param.addBodyParameter("TimeId", tz.getID());
		LogUtils.i("JPushID:" + mApplication.jpushid);
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/useruserlogin", param,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						// Sent before parsing, so the HUD is dismissed whatever the result is.
						// onFailure does not send 2; it sends only 20 and then 17.
						handler.sendEmptyMessage(2);
						try {
							JSONObject js = new JSONObject(result.result);
							String jsresult = js.getString("result");

							// "0" means success (message 16). "1" shows 18 and "3" shows 19, each
							// followed by 17 after 1100 ms, so the error stays visible about a
							// second before the selection screen opens. Any other value sends
							// nothing more, and the screen stays as it is.
							if ("0".equals(jsresult)) {
								String jsdata = js.getString("data");
								LoginModel data = GsonUtils.json2Bean(jsdata,
										LoginModel.class);

								// 保存登录信息
								LoginModel basedata = GsonUtils.json2Bean(
										jsdata, LoginModel.class);
								mApplication.MyInfo = data;
								mApplication.BaseInfo = basedata;

								SharedPreferencesUtils.putString(mContext,
										"solverelUserNme", data.getUserName());
								SharedPreferencesUtils.putString(mContext,
										"solverelSex", data.getSex());
								SharedPreferencesUtils.putString(mContext,
										"solverelUrl", data.getUrl());
								SharedPreferencesUtils.putString(mContext,
										"solverelAddress", data.getAddress());

								SharedPreferencesUtils.putString(mContext,
										"solverelUserId", data.getUserId());
								SharedPreferencesUtils.putString(mContext,
										"solverelName", data.getName());
								SharedPreferencesUtils.putString(mContext,
										"solverelFirstName",
										data.getFirstName());
								SharedPreferencesUtils.putString(mContext,
										"marshelLastName", data.getLastName());

								// 发送成功消息
								handler.sendEmptyMessage(16);

							} else if ("1".equals(jsresult)) {
								handler.sendEmptyMessage(18);

								handler.sendEmptyMessageDelayed(17, 1100);
							} else if ("3".equals(jsresult)) {
								handler.sendEmptyMessage(19);

								handler.sendEmptyMessageDelayed(17, 1100);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// Malformed JSON or a missing "result" or "data" key is treated like a
							// network failure: error 20, then selection after 1100 ms.
							handler.sendEmptyMessage(20);
							handler.sendEmptyMessageDelayed(17, 1100);
						}

					}

					@Override
					public void onFailure(HttpException exception, String error) {
						handler.sendEmptyMessage(20);
						handler.sendEmptyMessageDelayed(17, 1100);

					}
				});

	}

	/**
	 * Created on the thread that builds the activity, so the network callbacks route all UI work
	 * and navigation through here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// 关闭加载框
				SVProgressHUD.dismiss(mContext);
				break;
			case 16:
				// 跳转至主页面
				httphistorytoweb();
				startActivity(MainActivity.class);
				finish();
				break;
			case 17:
				// 跳转至登录页面
				startActivity(SelectActivity.class);
				finish();
				break;
			case 18:
				// 登录信息错误
				SVProgressHUD.showErrorWithStatus(mContext,
						getString(R.string.web_login_incorrect));
				break;
			case 19:
				// 用户不存在
				SVProgressHUD.showErrorWithStatus(mContext,
						getString(R.string.web_login_notexist));
				break;
			case 20:
				// 网络错误
				SVProgressHUD.showErrorWithStatus(mContext,
						getString(R.string.web_error));
				break;
			default:
				break;
			}
		};
	};

	@SuppressWarnings("static-access")
	private void httpotherlogin() {
		SVProgressHUD.show(mContext);
		RequestParams param = new RequestParams();
		// Sends the stored token and picture URL instead of a name and password; the response is
		// handled the same way as in httplogin.
		param.addBodyParameter("loginType", "Facebook");
		param.addBodyParameter("token",
				SharedPreferencesUtils.getString(mContext, "solverelLoginToken",
						""));
		param.addBodyParameter("url",
				SharedPreferencesUtils.getString(mContext,
						"solverelLoginPicture", ""));
		param.addBodyParameter("pushToken", mApplication.jpushid);
		param.addBodyParameter("phoneType", "android");
		param.addBodyParameter("TimeId", tz.getID());
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userotherLogin", param,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> result) {
						handler.sendEmptyMessage(2);
						try {
							JSONObject js = new JSONObject(result.result);
							String jsresult = js.getString("result");

							if ("0".equals(jsresult)) {

								String jsdata = js.getString("data");
								LoginModel data = GsonUtils.json2Bean(jsdata,
										LoginModel.class);

								// 保存登录信息
								LoginModel basedata = GsonUtils.json2Bean(
										jsdata, LoginModel.class);
								mApplication.MyInfo = data;
								mApplication.BaseInfo = basedata;

								SharedPreferencesUtils.putString(mContext,
										"solverelUserNme", data.getUserName());
								SharedPreferencesUtils.putString(mContext,
										"solverelSex", data.getSex());
								SharedPreferencesUtils.putString(mContext,
										"solverelUrl", data.getUrl());
								SharedPreferencesUtils.putString(mContext,
										"solverelAddress", data.getAddress());

								SharedPreferencesUtils.putString(mContext,
										"solverelUserId", data.getUserId());
								SharedPreferencesUtils.putString(mContext,
										"solverelName", data.getName());
								SharedPreferencesUtils.putString(mContext,
										"solverelFirstName",
										data.getFirstName());
								SharedPreferencesUtils.putString(mContext,
										"marshelLastName", data.getLastName());
								// 发送成功消息
								handler.sendEmptyMessage(16);

							} else if ("1".equals(jsresult)) {
								handler.sendEmptyMessage(18);

								handler.sendEmptyMessageDelayed(17, 1100);
							} else if ("3".equals(jsresult)) {
								handler.sendEmptyMessage(19);

								handler.sendEmptyMessageDelayed(17, 1100);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(20);
							handler.sendEmptyMessageDelayed(17, 1100);
						}
					}

					@Override
					public void onFailure(HttpException exception, String error) {
						handler.sendEmptyMessage(20);
						handler.sendEmptyMessageDelayed(17, 1100);
					}
				});

	}

	/***
	 * 上传历史记录
	 */
	private void httphistorytoweb() {
		try {
			ArrayList<DB_BLE_DataModel> list = (ArrayList<DB_BLE_DataModel>) mApplication.MyDB
					.findAll(DB_BLE_DataModel.class);
			int listsize = list.size();

			if (list.size() > 0) {
				LogUtils.i("size" + listsize);
				// Sends one POST per record without waiting, so responses can arrive in any order.
				// uploadId is captured per iteration because the static id is overwritten by the
				// next iteration before the callbacks run.
				for (int i = 0; i < listsize; i++) {
					// 上传一条
					id = list.get(i).getId();
					// 每个回调删除自己上传的那一条
					final String uploadId = id;
					// 发送
					RequestParams param = new RequestParams();
					LogUtils.i("---自动登录history---" + id);
					// Only the record's id is sent, under the key "str".
					param.addBodyParameter("str", id);
					mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usersaveData", param,
							new RequestCallBack<String>() {

								@Override
								public void onSuccess(ResponseInfo<String> result) {
									LogUtils.i("---上传history---"
											+ result.result);
									try {
										JSONObject js = new JSONObject(
												result.result);
										String data = js.getString("result");

										// 0 上传成功
										if ("0".equals(data)) {
											// Only a "0" result deletes the record. Any other
											// result, unparsable reply or network failure leaves
											// the record to be retried on a later successful
											// login.
											try {
												// 删除已经上传完成的
												LogUtils.i("---删除---" + uploadId);
												mApplication.MyDB
														.deleteById(
																DB_BLE_DataModel.class,
																uploadId);

											} catch (DbException e) {
												e.printStackTrace();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}

								@Override
								public void onFailure(HttpException exception,
										String error) {

								}

							});
				}

			}
		} catch (DbException e) {
			// A database read error skips the whole upload, but startActivity in message 16 still
			// runs.
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The push library's resume and pause calls follow this activity's lifecycle.
		JPushInterface.onResume(mContext);

	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(mContext);

	}

}
