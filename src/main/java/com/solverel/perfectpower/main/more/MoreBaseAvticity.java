/*
 * Hosts one of several screens in a single container, chosen by a type string from the launching
 * intent that also becomes the title text. onCreate inflates the layout and injects views,
 * initdata opens a fragment transaction and reads the type, and initview styles the title bar and
 * calls initinfo to add the matching fragment. The title-bar back button and the hardware back key
 * both go through savechange. For the profile-editing type, savechange compares the shared MyInfo
 * record with the BaseInfo baseline and the fragment's picture flag, then either closes the screen
 * or asks whether to save.
 */
package com.solverel.perfectpower.main.more;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragmentActivity;
import com.solverel.perfectpower.view.Dialog;

/**************
 * @Description: 个人信息相关界面的容器
 *************/
@SuppressLint("CommitTransaction")
public class MoreBaseAvticity extends BaseFragmentActivity {
    /**
     * Filled by ViewUtils.inject in onCreate and null before it, so the title-bar views may only
     * be used after injection.
     */
    @ViewInject(R.id.part_titlebar_left_imagebtn)
    private ImageButton mBackBtn;

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;
    // 碎片管理器
    private FragmentTransaction transaction;
    // 标题类型
    private String type;

    /**
     * The fragment created by initinfo. It stays null when the type matches none of the known
     * strings, and then nothing is added to the container.
     */
    private Fragment toadd = null;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);

        // The order matters: views must be injected before initview touches them, and initdata
        // must run before initview because initinfo needs both the transaction and the type.
        setContentView(R.layout.activity_more_base);

        ViewUtils.inject(this);

        initdata();

        initview();

        setclick();
    }

    @Override
    public void initdata() {
        // 获取碎片管理器
        FragmentManager manager = getSupportFragmentManager();
        // One transaction is begun here and committed once in initinfo.
        transaction = manager.beginTransaction();
        // 获取到种类
        type = getIntent().getStringExtra("solverelMoreType");
    }

    @Override
    public void initview() {
        // Title text colour comes from a colour resource. The text itself is set later from the
        // type in initinfo.
        mTitleTv.setTextColor(getResources().getColor(R.color.white_normal));
        // back按钮
        mBackBtn.setBackgroundResource(R.drawable.all_back);

        initinfo();
    }

    @Override
    public void setclick() {
        // The activity is its own listener, and onClick dispatches on the view id.
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.part_titlebar_left_imagebtn:
                savechange();
                break;
            default:
                break;
        }
    }

    /**************
     * @Description: 保存编辑信息
     *************/
    private void savechange() {
        // The resource string's equals is called with type as the argument, so a missing (null)
        // type falls to the else branch and simply finishes.
        if (getString(R.string.edit_myprofile).equals(type)) {
            // The cast matches initinfo, which creates a MoreEditFragment for this same type. Null
            // values are mapped to "" before comparing, so a null address in BaseInfo and an empty
            // one in MyInfo count as unchanged. Only the address, the first name and the picture
            // flag decide whether to prompt.
            final MoreEditFragment editFragment = (MoreEditFragment) toadd;
            // 若有更改进行保存
            if (!editFragment.isChangePic
                    && (mApplication.BaseInfo.getAddress() == null ? ""
                    : mApplication.BaseInfo.getAddress()).equals(mApplication.MyInfo.getAddress() == null ? ""
                    : mApplication.MyInfo.getAddress())
                    && (mApplication.BaseInfo.getFirstName() == null ? ""
                    : mApplication.BaseInfo.getFirstName()).equals(mApplication.MyInfo.getFirstName() == null ? ""
                    : mApplication.MyInfo.getFirstName())) {
                // 无更改直接关闭界面
                finish();
            } else {
                // 询问是否更改信息
                Dialog.showSelectDialog(mContext, "", getString(R.string.edit_saveedit), getString(R.string.no),
                        getString(R.string.yes), new Dialog.DialogClickListener() {
                            // Saving is left to the fragment, whose chain of requests later closes
                            // the activity itself, so nothing is finished here.
                            public void confirm() {
                                // 保存更改
                                editFragment.httpmodify();
                            }

                            // Copies seven fields from BaseInfo back into MyInfo, which discards
                            // edits made in the nested name and address screens, and then closes.
                            public void cancel() {
                                // 取消更改
                                mApplication.MyInfo.setAddress(mApplication.BaseInfo.getAddress());
                                mApplication.MyInfo.setFirstName(mApplication.BaseInfo.getFirstName());
                                mApplication.MyInfo.setLastName(mApplication.BaseInfo.getLastName());
                                mApplication.MyInfo.setName(mApplication.BaseInfo.getName());
                                mApplication.MyInfo.setUrl(mApplication.BaseInfo.getUrl());
                                mApplication.MyInfo.setUserId(mApplication.BaseInfo.getUserId());
                                mApplication.MyInfo.setUserName(mApplication.BaseInfo.getUserName());
                                finish();
                            }
                        });
            }
        } else {
            // Every type other than the profile editor closes straight away without a prompt.
            finish();
        }
    }

    @SuppressLint("CommitTransaction")
    /**************
     * @Description:
     * 根据传入信息展示页面
     *************/
    private void initinfo() {
        // Each branch compares the incoming type with a resource string, so the launcher must pass
        // exactly these localized strings under the intent key.
        if (getString(R.string.edit_myprofile).equals(type)) {
            toadd = new MoreEditFragment();
        } else if (getString(R.string.edit_name).equals(type)) {
            // newInstance is called on a throwaway instance and returns the fragment that is
            // actually added, labelled with the field it edits.
            toadd = new MoreEditNextFragment().newInstance(getString(R.string.edit_name));
        } else if (getString(R.string.edit_address).equals(type)) {
            toadd = new MoreEditNextFragment().newInstance(getString(R.string.edit_address));
        } else if (getString(R.string.more_feedback).equals(type)) {
            toadd = new MyFeedBackFragment();
        } else if (getString(R.string.more_about).equals(type)) {
            toadd = new AboutFragment();
        } else if (getString(R.string.more_statement).equals(type)) {
            toadd = new StateFragment();
        }
        // The title is set even when no fragment matched.
        mTitleTv.setText(type);
        if (toadd != null) {
            // Places the fragment into the more_base_fragment container inside this activity's
            // layout.
            transaction.add(R.id.more_base_fragment, toadd);
            transaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // 监听返回按钮
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first key-down of a back press (repeat count 0) runs savechange. Returning
            // true consumes the event, so the default back handling does not also close the
            // screen.
            savechange();

            flag = true;
        } else {
            // Keys other than back keep the default behaviour.
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
