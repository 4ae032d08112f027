/*
 * Shows a customer service screen with three contact rows and a back button in the title bar. The
 * phone row asks for confirmation before ToolUtils.Phone is called with the number taken from a
 * string resource. The email row opens a mail composer addressed through a mailto URI with a
 * preset subject. The web row opens the homepage string resource in a viewing app.
 */
package com.solverel.perfectpower.main.more;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseActivity;
import com.solverel.perfectpower.util.ToolUtils;
import com.solverel.perfectpower.view.Dialog;

/**************
 * @Description: 客服界面
 *************/
public class MoreCustomerActivity extends BaseActivity {
    /**
     * Injected by ViewUtils.inject in onCreate; null before that call.
     */
    @ViewInject(R.id.part_titlebar_left_imagebtn)
    private ImageButton mBackBtn;

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;

    /**
     * The three contact rows are whole layouts used as click targets, with no separate buttons.
     */
    @ViewInject(R.id.customer_phone_LL)
    private LinearLayout mPhoneLL;

    @ViewInject(R.id.customer_email_LL)
    private LinearLayout mEmailLL;

    @ViewInject(R.id.customer_web_LL)
    private LinearLayout mWebLL;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // Views must be injected after setContentView and before initview and setclick use them.
        setContentView(R.layout.activity_more_customer);

        ViewUtils.inject(this);

        initview();

        setclick();
    }

    @Override
    public void initview() {
        // Fixed title from a string resource, unlike the container activity whose title depends on
        // the intent.
        mTitleTv.setText(R.string.more_customer_service);
        // back按钮
        mBackBtn.setBackgroundResource(R.drawable.all_back);
    }

    @Override
    public void setclick() {
        // 返回
        mBackBtn.setOnClickListener(this);
        // 客服电话
        mPhoneLL.setOnClickListener(this);
        // 客服Email
        mEmailLL.setOnClickListener(this);
        // 客服官网
        mWebLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Ids not listed are ignored.
        switch (v.getId()) {
            case R.id.part_titlebar_left_imagebtn:
                finish();
                break;
            // 点击拨打电话
            case R.id.customer_phone_LL:
                // A confirmation dialog with cancel and call labels. Only confirm acts, handing
                // the number resource to ToolUtils.Phone.
                Dialog.showSelectDialog(mContext, "", getString(R.string.customer_phone), getString(R.string.cancel),
                        getString(R.string.call), new Dialog.DialogClickListener() {
                            public void confirm() {
                                ToolUtils.Phone(mContext, getString(R.string.customer_call_phone));
                            }

                            // Dismissing the dialog does nothing further.
                            public void cancel() {
                            }
                        });
                break;
            // 发送Email
            case R.id.customer_email_LL:
                // ACTION_SENDTO with a mailto URI directs the intent to email apps rather than any
                // share target.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.setData(Uri.parse("mailto:" + getString(R.string.customer_emial)));
                // The subject is preset and the body is left empty for the user to fill in.
                email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                email.putExtra(Intent.EXTRA_TEXT, "");
                // If no mail app is installed, ActivityNotFoundException is caught and only
                // printed, so the screen stays open and nothing else happens.
                try {
                    startActivity(email);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            // 打开官网
            case R.id.customer_web_LL:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The homepage address is read from a string resource and parsed into the URI that
                // an ACTION_VIEW intent opens.
                Uri content_url = Uri.parse(getString(R.string.customer_web_homepage));
                intent.setData(content_url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
