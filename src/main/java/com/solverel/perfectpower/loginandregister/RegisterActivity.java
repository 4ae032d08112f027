/*
 * Creates an account from email, password, first name and last name, and signs the user in at
 * once. The sign-up button is enabled only when the email passes ToolUtils.isEmail and the other
 * three fields are non-empty. httpregister posts the form with the push id and the time zone. On
 * result 0 it stores the returned profile through LoginActivity.savelogin, the same routine login
 * uses, and opens the main screen. As on the login screen, the network callback only posts message
 * numbers, and handler updates the UI.
 */
package com.solverel.perfectpower.loginandregister;

import android.annotation.SuppressLint;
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
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.ToolUtils;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity {

	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.register_email_edit)
	private EditText mEmailEt;
	@ViewInject(R.id.register_pwd_edit)
	private EditText mPwdEt;
	@ViewInject(R.id.register_firstname_edit)
	private EditText mFirstNameEt;
	@ViewInject(R.id.register_lastname_edit)
	private EditText mLastNameEt;
	@ViewInject(R.id.register_sign_btn)
	private Button mSignBtn;

	/**
	 * ID of the device's default zone, sent as TimeId.
	 */
	TimeZone tz = TimeZone.getDefault();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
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
		mTitleTv.setText(R.string.select_signup);
		mTitleTv.setTextColor(getResources().getColor(R.color.white_normal));
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mTitleTv.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);
		inputlistener();
	}

	@Override
	public void inputlistener() {
		// Every field shares this watcher, so a change to any one of them rechecks all four.
		TextWatcher registerwatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				//邮箱合法且密码、姓名不为空时可注册
				mSignBtn.setEnabled(ToolUtils.isEmail(mEmailEt.getText().toString())
						&& !TextUtils.isEmpty(mPwdEt.getText().toString())
						&& !TextUtils.isEmpty(mFirstNameEt.getText().toString())
						&& !TextUtils.isEmpty(mLastNameEt.getText().toString()));
			}
		};
		mEmailEt.addTextChangedListener(registerwatcher);
		mPwdEt.addTextChangedListener(registerwatcher);
		mFirstNameEt.addTextChangedListener(registerwatcher);
		mLastNameEt.addTextChangedListener(registerwatcher);
	}

	@Override
	public void setclick() {
		mSignBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_sign_btn:
			closekey();
			httpregister();
			break;
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Message numbers match LoginActivity's, except that 18 here means the email is already
	 * registered and there is no 19.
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
				//邮箱已注册
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.register_already));
				break;
			case 20:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
				break;
			default:
				break;
			}
		}
	};

	//注册接口，成功即为登录
	private void httpregister() {
		// Message 2 dismisses this HUD once a response body arrives.
		SVProgressHUD.show(mContext);
		// Kept final so savelogin stores exactly what was submitted.
		final String email = mEmailEt.getText().toString();
		final String pwd = mPwdEt.getText().toString();
		RequestParams param = new RequestParams();
		param.addBodyParameter("name", email);
		param.addBodyParameter("password", pwd);
		// The names are read at send time; only email and password go to savelogin, which takes
		// the rest of the profile from the server's data.
		param.addBodyParameter("firstName", mFirstNameEt.getText().toString());
		param.addBodyParameter("lastName", mLastNameEt.getText().toString());
		param.addBodyParameter("pushToken", mApplication.jpushid);
		param.addBodyParameter("phoneType", "android");
		param.addBodyParameter("TimeId", tz.getID());
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userregister", param, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				LogUtils.i("register---" + result.result);
				handler.sendEmptyMessage(2);
				try {
					JSONObject js = new JSONObject(result.result);
					// Result codes other than 0 and 1 send nothing after the HUD dismissal; a body
					// that is not JSON or lacks result throws, and the exception is only printed.
					String jsresult = js.getString("result");
					if ("0".equals(jsresult)) {
						// savelogin is static and package-private in LoginActivity, reachable here
						// because both classes share a package.
						LoginActivity.savelogin(mContext, mApplication, email, pwd, js.getString("data"));
						// Sent after the save, so the profile is already stored when the main
						// screen is started.
						handler.sendEmptyMessage(16);
					} else if ("1".equals(jsresult)) {
						//邮箱已注册
						handler.sendEmptyMessage(18);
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
}
