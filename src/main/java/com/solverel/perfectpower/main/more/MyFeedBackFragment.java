/*
 * Sends free-text feedback for the current user and closes the screen after a success. The send
 * button is enabled only while the text is non-blank. httpfeedback posts the user id and the text,
 * and its callback posts message numbers to handler, which shows a success or error HUD on the
 * main thread. On success it also schedules message 4 to finish the host activity a little later,
 * so the success status stays visible first.
 */
package com.solverel.perfectpower.main.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**************
 * @Description: 意见反馈
 *************/
@SuppressLint("HandlerLeak")
public class MyFeedBackFragment extends BaseFragment {

    @ViewInject(R.id.fragment_feedback_edit)
    private EditText mInfoEt;
    @ViewInject(R.id.fragment_feedback_send_btn)
    private Button mSendBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_feedback, container, false);
        // Fields are injected before the listeners are attached, since both listeners use these
        // views.
        ViewUtils.inject(this, v);
        inputlistener();
        setclick();
        return v;
    }

    @Override
    public void inputlistener() {
        mInfoEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so text of only spaces or newlines keeps the button disabled; the text
                // that is sent is not trimmed.
                mSendBtn.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }
        });
    }

    @Override
    public void setclick() {
        mSendBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_feedback_send_btn:
                closekey();
                httpfeedback();
                break;
            default:
                break;
        }
    }

    /**
     * Created on the main thread during construction, so messages from the network callback do
     * their UI work there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 发送成功
                case 1:
                    SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.feedback_success));
                    break;
                // 网络连接失败
                case 3:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
                    break;
                // 关闭Atvitvity
                case 4:
                    getActivity().finish();
                    break;
                default:
                    break;
            }
        }
    };

    private void httpfeedback() {
        SVProgressHUD.show(mContext);
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        // Sent as typed, including any leading or trailing spaces.
        param.addBodyParameter("info", mInfoEt.getText().toString());
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/useraddFeedback", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            JSONObject js = new JSONObject(result.result);
                            // Only result 0 counts as sent; any other code is shown as the same
                            // network error as a failed request.
                            if ("0".equals(js.getString("result"))) {
                                handler.sendEmptyMessage(1);
                                // The 1100 ms delay leaves the success HUD on screen before the
                                // activity finishes; message 1 is handled first because it was
                                // queued with no delay.
                                handler.sendEmptyMessageDelayed(4, 1100);
                            } else {
                                handler.sendEmptyMessage(3);
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON or has no result field is only printed, and
                            // no message is sent.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String error) {
                        // Transport failures and non-zero result codes share message 3.
                        handler.sendEmptyMessage(3);
                    }
                });
    }
}
