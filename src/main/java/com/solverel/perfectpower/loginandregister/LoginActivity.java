/*
 * Signs a user in by email and password and, on success, stores the returned profile and opens the
 * main screen. The login button is enabled only while the email passes ToolUtils.isEmail and the
 * password is non-empty. httplogin posts the form with the push id and the device time zone, and
 * its callback turns the server's result code into a message number. handler then shows the
 * matching status, and on a response message 2 dismisses the progress HUD before any outcome
 * message. savelogin is shared with RegisterActivity, so both paths leave the same app state and
 * stored preferences.
 */
package com.solverel.perfectpower.loginandregister;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.base.PerfectPowerApplication;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.model.LoginModel;
import com.solverel.perfectpower.util.GsonUtils;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;
import com.solverel.perfectpower.util.ToolUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.login_email_edit)
	private EditText mEmailEt;
	@ViewInject(R.id.login_pwd_edit)
	private EditText mPwdEt;
	@ViewInject(R.id.login_login_btn)
	private Button mLoginBtn;
	@ViewInject(R.id.login_forget_text)
	private TextView mForgetTv;

	/**
	 * Default zone, read once when the activity is created; its ID, such as Europe/Paris, is sent
	 * as TimeId.
	 */
	TimeZone tz = TimeZone.getDefault();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		//初始化xutils
		ViewUtils.inject(this);
		//页面布置
		initview();
		//设置响应
		setclick();
	}

	@Override
	public void initview() {
		//设置顶部标题栏
		mTitleTv.setText(R.string.select_login);
		mTitleTv.setTextColor(getResources().getColor(R.color.white_normal));
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mTitleTv.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);
		inputlistener();
	}

	@Override
	public void inputlistener() {
		// One watcher serves both fields and rechecks both of them, whichever one changed.
		TextWatcher loginwatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//邮箱合法且密码不为空时可登录
				mLoginBtn.setEnabled(ToolUtils.isEmail(mEmailEt.getText().toString())
						&& !TextUtils.isEmpty(mPwdEt.getText().toString()));
			}
		};
		mEmailEt.addTextChangedListener(loginwatcher);
		mPwdEt.addTextChangedListener(loginwatcher);
	}

	@Override
	public void setclick() {
		mLoginBtn.setOnClickListener(this);
		mForgetTv.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_login_btn:
			closekey();
			httplogin();
			break;
		case R.id.login_forget_text:
			//跳转找回密码页面
			startActivity(ResetActivity.class);
			break;
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Created on the main thread during construction, so the network callback posts message
	 * numbers here instead of changing the UI itself.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				SVProgressHUD.dismiss(mContext);
				break;
			case 16:
				//跳转至主页面，清除其后的页面
				startActivity(new Intent(mContext, MainActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
				break;
			case 18:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_login_incorrect));
				break;
			case 19:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_login_notexist));
				break;
			case 20:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
				break;
			default:
				break;
			}
		}
	};

	//登录接口
	private void httplogin() {
		// Shown before the request; message 2 dismisses it once a response arrives.
		SVProgressHUD.show(mContext);
		// Captured as final so the callback saves the same values that were sent, even if the
		// fields are edited in the meantime.
		final String email = mEmailEt.getText().toString();
		final String pwd = mPwdEt.getText().toString();
		RequestParams param = new RequestParams();
		param.addBodyParameter("password", pwd);
		param.addBodyParameter("name", email);
		param.addBodyParameter("pushToken", mApplication.jpushid);
		param.addBodyParameter("phoneType", "android");
		param.addBodyParameter("TimeId", tz.getID());
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/useruserlogin", param, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				LogUtils.i("login---" + result.result);
				handler.sendEmptyMessage(2);
				try {
					// A result code other than 0, 1 or 3 sends no outcome message, so only the HUD
					// is dismissed; a malformed body throws JSONException, which is only printed.
					JSONObject js = new JSONObject(result.result);
					String jsresult = js.getString("result");
					if ("0".equals(jsresult)) {
						// The profile is saved before message 16 is sent, so MyInfo and the
						// preferences are already set when the main screen is started.
						savelogin(mContext, mApplication, email, pwd, js.getString("data"));
						handler.sendEmptyMessage(16);
					} else if ("1".equals(jsresult)) {
						//登录信息错误
						handler.sendEmptyMessage(18);
					} else if ("3".equals(jsresult)) {
						//用户不存在
						handler.sendEmptyMessage(19);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException exception, String error) {
				//网络异常
				handler.sendEmptyMessage(20);
			}
		});
	}

	/**
	 * 保存登录信息(与AutoLoginActivity保存的相同)，注册成功后也用
	 */
	static void savelogin(Context context, PerfectPowerApplication app, String email, String pwd, String jsdata) {
		// Two parses of the same JSON give two objects, so changes later made to MyInfo do not
		// alter BaseInfo.
		LoginModel data = GsonUtils.json2Bean(jsdata, LoginModel.class);
		app.MyInfo = data;
		app.BaseInfo = GsonUtils.json2Bean(jsdata, LoginModel.class);
		// Each value goes under its own fixed key name; a null profile field is handed to
		// putString as it is.
		SharedPreferencesUtils.putString(context, "solverelEmail", email);
		SharedPreferencesUtils.putString(context, "solverelPwd", pwd);
		SharedPreferencesUtils.putString(context, "solverelUserNme", data.getUserName());
		SharedPreferencesUtils.putString(context, "solverelSex", data.getSex());
		SharedPreferencesUtils.putString(context, "solverelUrl", data.getUrl());
		SharedPreferencesUtils.putString(context, "solverelAddress", data.getAddress());
		SharedPreferencesUtils.putString(context, "solverelUserId", data.getUserId());
		SharedPreferencesUtils.putString(context, "solverelName", data.getName());
		SharedPreferencesUtils.putString(context, "solverelFirstName", data.getFirstName());
		SharedPreferencesUtils.putString(context, "marshelLastName", data.getLastName());
	}
}
