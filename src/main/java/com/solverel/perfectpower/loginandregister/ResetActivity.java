/*
 * Lets a user request a password-reset email. A text watcher enables the send button only while
 * the field holds a valid email address. The click posts that address to the server, and the reply
 * is turned into handler messages that update the screen on the UI thread. onCreate must inject
 * views before initview and setclick, since both use the injected fields. On success the email
 * field and send button are hidden and the login button is shown, so the same screen becomes the
 * confirmation.
 */
package com.solverel.perfectpower.loginandregister;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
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
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.ToolUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetActivity extends BaseActivity {

	@ViewInject(R.id.part_titlebar_left_imagebtn)
	private ImageButton mBackBtn;
	@ViewInject(R.id.part_titlebar_center_text)
	private TextView mTitleTv;
	@ViewInject(R.id.reset_text)
	private TextView mTipTv;
	@ViewInject(R.id.reset_email_edit)
	private EditText mEmailEt;
	@ViewInject(R.id.reset_tologin_btn)
	private Button mToLogBtn;
	@ViewInject(R.id.reset_send_btn)
	private Button mSendBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resetpwd);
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
		mTitleTv.setText(R.string.login_register_reset);
		mTitleTv.setTextColor(getResources().getColor(R.color.white_normal));
		mBackBtn.setBackgroundResource(R.drawable.all_back);
		mTitleTv.setVisibility(View.VISIBLE);
		mBackBtn.setVisibility(View.VISIBLE);
		// Registered from initview, so the watcher is attached once each time the activity is
		// created.
		inputlistener();
	}
	
	@Override
	public void inputlistener() {
		TextWatcher resetwatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The whole field is checked, not just the edited part, so typing, pasting or
				// deleting all recompute validity; for example, deleting the "@" disables sending.
				if (ToolUtils.isEmail(mEmailEt.getText().toString())) {
					mSendBtn.setEnabled(true);
				}else {
					mSendBtn.setEnabled(false);
				}
			}
		};
		mEmailEt.addTextChangedListener(resetwatcher);
	}

	@Override	
	public void setclick() {
		mSendBtn.setOnClickListener(this);
		mToLogBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_send_btn:
			closekey();
			//找回密码http接口
			httpfindpwd();
			break;
		case R.id.reset_tologin_btn:
			//跳转登陆页面
			startActivity(LoginActivity.class);
			break;
		case R.id.part_titlebar_left_imagebtn:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Built during field initialisation on the activity's thread, so its messages run on the UI
	 * thread, while the network callbacks only post codes to it: 1 switches the screen to its sent
	 * state, 2 dismisses the progress display, and 3 and 4 replace it with an error status.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				//隐藏发送按钮，开启login按钮，提示信息更改，相当于reload页面
				mSendBtn.setVisibility(View.GONE);
				mEmailEt.setVisibility(View.GONE);
				mToLogBtn.setVisibility(View.VISIBLE);
				mTipTv.setText(R.string.login_register_reset_tip2);
				break;
			case 2:
				SVProgressHUD.dismiss(mContext);
				break;
			case 3:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_login_notexist));
				break;
			case 4:
				SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
				break;
			default:
				break;
			}
		}
	};
	
	//找回密码接口
	private void httpfindpwd(){
		// The progress display shown here stays up until the handler receives message 2, 3 or 4.
		SVProgressHUD.show(mContext);
		RequestParams param = new RequestParams();
		// The server field is named "name" but carries the email text, which passed
		// ToolUtils.isEmail, because the button is disabled otherwise.
		param.addBodyParameter("name", mEmailEt.getText().toString());
		//接口
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usersendEmailFindPass", param, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> result) {
				LogUtils.i("reset---"+result.result);
				try {
					JSONObject js = new JSONObject(result.result);
					String jsresult = js.getString("result");
					// The reply's "result" string decides the outcome: "0" means sent, "1" means
					// the address is unknown, and "2" means a server-side network error.
					if ("0".equals(jsresult)){
						//发送成功
						handler.sendEmptyMessage(2);
						handler.sendEmptyMessage(1);
					}else if ("1".equals(jsresult)){
						//邮箱不存在
						handler.sendEmptyMessage(3);
					}else if ("2".equals(jsresult)){
						//网络异常
						handler.sendEmptyMessage(4);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON or has no "result" key is reported the same way as a
					// network failure.
					handler.sendEmptyMessage(4);
				}
				
			}

			@Override
			public void onFailure(HttpException exception, String error) {
				//网络异常
				handler.sendEmptyMessage(4);
			}
		});
	}
}
