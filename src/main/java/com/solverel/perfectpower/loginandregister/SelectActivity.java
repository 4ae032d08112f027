package com.solverel.perfectpower.loginandregister;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import cn.sharesdk.onekeyshare.login.LoginApi;
import cn.sharesdk.onekeyshare.login.OnLoginListener;
import cn.sharesdk.onekeyshare.login.UserInfo;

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
import com.solverel.perfectpower.model.LoginModel;
import com.solverel.perfectpower.util.GsonUtils;
import com.solverel.perfectpower.util.LogUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectActivity extends BaseActivity {

	@ViewInject(R.id.select_bottom_left_btn)
	private Button mToLoginBtn;
	@ViewInject(R.id.select_bottom_right_btn)
	private Button mToSignBtn;
	//第三方登陆button
	@ViewInject(R.id.select_bottom_facebook_RL)
	private RelativeLayout mFaceBookRL;

	/**
	 * Read once when the activity is constructed; its ID, such as "Asia/Shanghai", is sent as
	 * TimeId.
	 */
	TimeZone tz = TimeZone.getDefault();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_logorsign);
		//初始化xutils
		ViewUtils.inject(this);
		//页面布置
		initview();
		//设置响应
		setclick();
	}
	
	@Override
	public void initview() {
		mFaceBookRL.setEnabled(true);
		
	}

	@Override
	public void setclick() {
		mToLoginBtn.setOnClickListener(this);
		mToSignBtn.setOnClickListener(this);
		mFaceBookRL.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_bottom_left_btn:
			//跳转login页面
			startActivity(LoginActivity.class);
			break;
		case R.id.select_bottom_right_btn:
			//跳转sign页面
			startActivity(RegisterActivity.class);
			break;
		case R.id.select_bottom_facebook_RL:
			//facebook登陆
			login("Facebook");
			break;
		default:
			break;
		}
	}

	/**
	 * Kept as a field so the handler can call remove on the same instance once login succeeds.
	 */
	LoginApi api = new LoginApi();

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				SVProgressHUD.dismiss(mContext);
				break;
			case 16:
				//完成第三方登陆后执行内容
				api.remove();//解除处理器
				startActivity(MainActivity.class);
				finish();

				break;
			case 17:
				// Replacing this instance with a new one gives a fresh screen and a fresh LoginApi
				// after a failed attempt.
				startActivity(SelectActivity.class);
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
	
	/**
	 * Each starts empty and is only overwritten when its key is present in the login result, so a
	 * later attempt without a key keeps the earlier value.
	 */
	String mypicture = "";
	String myid = "";
	String firstName = "";
	String lastName = "";
	//第三方登陆
	private void login(String platformName) {
		api.setPlatform(platformName);
		api.setOnLoginListener(new OnLoginListener() {
			@Override
			public void onLogin(String platform, HashMap<String, Object> res) {
				// The spinner is posted through runOnUiThread so it appears on the UI thread
				// whichever thread delivers this callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//菊花
						SVProgressHUD.show(mContext);
					}
				});
				Iterator<Map.Entry<String, Object>> iter = res.entrySet().iterator();
				//获取结果并解析
				while (iter.hasNext()) {
					Map.Entry<String,Object> entry = iter.next();
					Object key = entry.getKey();
					Object val = entry.getValue();
					LogUtils.i("---key:"+key.toString()+"---value:"+val.toString());
					if (key.equals("picture")){
						String pictureval = val.toString();
						// Takes the text between the first "url=" and the first "}" of the value's
						// string form; for "{url=abc}" the start is index 1+4=5 and the result is
						// "abc".
						mypicture = pictureval.substring(pictureval.indexOf("url=")+4,pictureval.indexOf("}"));
					}
					if (key.equals("id")){
						myid = val.toString();
					}
					if (key.equals("first_name")){
						firstName = val.toString();
						LogUtils.i("---first:"+firstName);
					}
					if (key.equals("last_name")){
						lastName = val.toString();
						LogUtils.i("---last:"+lastName);
					}
				}
				// The server call needs both the picture URL and the id; the names may stay empty.
				if (!TextUtils.isEmpty(mypicture) && !TextUtils.isEmpty(myid)){
					//服务器登陆
					httpotherlogin();
				}else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SVProgressHUD.dismiss(mContext);
							showToast("Longin failed");
						}
					});
				}
			}

			public boolean onRegister(UserInfo info) {
				return true;
			}
		});
		// Starts the platform authorization from this activity; the results arrive in onLogin
		// above.
		api.login(this);
	}
	
	private void httpotherlogin() {
		RequestParams param = new RequestParams();
		param.addBodyParameter("loginType", "Facebook");
		param.addBodyParameter("token", myid);
		param.addBodyParameter("url", mypicture);
		param.addBodyParameter("firstname", firstName);
		param.addBodyParameter("lastname", lastName);
		// The application's jpushid is sent as the push token, along with the fixed phone type
		// "android".
		param.addBodyParameter("pushToken", mApplication.jpushid);
		param.addBodyParameter("phoneType", "android");
		param.addBodyParameter("TimeId", tz.getID());
		LogUtils.i("---canshu:"+firstName+"---"+lastName);
		//接口
		mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userotherLogin", param, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> result) {
				// The spinner is dismissed for every reply that arrives, before the body is
				// inspected.
				handler.sendEmptyMessage(2);
				//请求成功 获取返回信息判断
				JSONObject js;
				try {
					LoginModel data;
					LoginModel basedata;
					js = new JSONObject(result.result);
					String jsresult = js.getString("result");
					LogUtils.i("---otherlogin---"+result.result);
					if ("0".equals(jsresult)){
						//登陆成功，跳转MainActivity
						//获取值LoginModel info
						String jsdata = js.getString("data");
						// The same JSON is converted twice, once for MyInfo and once for BaseInfo.
						data = GsonUtils.json2Bean(jsdata, LoginModel.class);
						basedata = GsonUtils.json2Bean(jsdata, LoginModel.class);
						mApplication.MyInfo = data;
						mApplication.BaseInfo = basedata;
						//上次登陆信息保存sharedpreferences
						SharedPreferencesUtils.putString(mContext, "solverelLoginToken", myid);
						SharedPreferencesUtils.putString(mContext, "solverelLoginPicture", mypicture);
						SharedPreferencesUtils.putString(mContext, "solverelUserNme", data.getUserName());
						SharedPreferencesUtils.putString(mContext, "solverelSex", data.getSex());
						SharedPreferencesUtils.putString(mContext, "solverelUrl", data.getUrl());
						SharedPreferencesUtils.putString(mContext, "solverelAddress", data.getAddress());
						SharedPreferencesUtils.putString(mContext, "solverelUserId", data.getUserId());
						SharedPreferencesUtils.putString(mContext, "solverelName", data.getName());
						SharedPreferencesUtils.putString(mContext, "solverelFirstName", data.getFirstName());
						SharedPreferencesUtils.putString(mContext, "marshelLastName", data.getLastName());
						handler.sendEmptyMessage(16);
					}else if ("1".equals(jsresult)){
						handler.sendEmptyMessage(18);
						// The error status stays for 1100 ms before message 17 resets the screen.
						handler.sendEmptyMessageDelayed(17, 1100);
					}else if ("2".equals(jsresult)){
						//网络错误（发送了异常）
					}else if ("3".equals(jsresult)){
						//账号不存在
						handler.sendEmptyMessage(19);
						handler.sendEmptyMessageDelayed(17, 1100);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or a missing "result" or "data" key is handled like a network
					// error, with the same delayed reset.
					handler.sendEmptyMessage(20);
					handler.sendEmptyMessageDelayed(17, 1100);
				}
			}

			@Override
			public void onFailure(HttpException exception, String error) {
				//因为网络问题导致的加载失败
				handler.sendEmptyMessage(20);
				handler.sendEmptyMessageDelayed(17, 1100);
			}
		});
	}
}
