/*
 * Shows one message passed in by the caller as a serialized extra, filling its title, date, body
 * and type icon, and tells the server the message was read when it is still unread. The shared
 * application flag isRead is cleared on entry and set only when the server answers with result
 * "0", so whoever reads that flag later sees true only for a read confirmed during this visit.
 * initdata must run before initview because initview reads the message that initdata loads.
 */
package com.solverel.perfectpower.main.message;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.model.MsgModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详情
 */
public class MessageDetailActivity extends BaseActivity {
    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;
    @ViewInject(R.id.msg_detail_title)
    private TextView mInfoTitleTv;
    @ViewInject(R.id.msg_detail_info)
    private TextView mInfoTv;
    @ViewInject(R.id.msg_detail_time)
    private TextView mTimeTv;
    @ViewInject(R.id.part_titlebar_left_imagebtn)
    private ImageButton mBackBtn;
    @ViewInject(R.id.msg_detail_img)
    private ImageView mTypeImg;

    /**
     * Null when the intent lacks the extra; every use below checks for that.
     */
    private MsgModel mDetailMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_msg_detail);
        ViewUtils.inject(this);
        initdata();
        initview();
        setclick();
    }

    @Override
    public void initdata() {
        // Reset first so that a true left by an earlier detail screen is not taken as confirmation
        // for this message.
        mApplication.isRead = false;
        mDetailMsg = (MsgModel) getIntent().getSerializableExtra("solverelMsgDetail");
        if (mDetailMsg != null) {
            // Only an isRead of "0" triggers the server call; a message that is already read sends
            // nothing.
            if (mDetailMsg.getIsRead().equals("0")) {
                httptoread();
            }
        }
    }

    @Override
    public void initview() {
        mTitleTv.setText("Details");
        mBackBtn
                .setBackgroundResource(R.drawable.all_back);
        if (mDetailMsg != null) {
            mInfoTitleTv.setText(mDetailMsg.getTitle());
            mTimeTv.setText(mDetailMsg.getCreateDate());

            // Feedback messages get a label in front of the body, e.g. an info of "Slow app" shows
            // as "Your comments:", a blank line, then "Slow app".
            if ("Feedback Submitted".equals(mDetailMsg.getTitle())) {
                mInfoTv.setText("Your comments: \n\n" + mDetailMsg.getInfo());
            } else {
                mInfoTv.setText(mDetailMsg.getInfo());
            }

            // Type "1" gets the function icon; any other type value gets the official icon.
            if (mDetailMsg.getType().equals("1")) {
                mTypeImg.setBackgroundResource(R.drawable.message_function);
            } else {
                mTypeImg.setBackgroundResource(R.drawable.message_official);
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
        }
    }

    /**
     * Sends the user id and the message id. Only a JSON body whose result is "0" counts as
     * success, and a parse error or a network failure leaves isRead false without telling the
     * user.
     */
    private void httptoread() {
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        param.addBodyParameter("messageId", mDetailMsg.getMessageId());
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userreadMsgById", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            String data = new JSONObject(result.result)
                                    .getString("result");
                            if ("0".equals(data)) {
                                mApplication.isRead = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                    }
                });
    }
}
