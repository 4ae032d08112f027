/*
 * Lets the user edit their profile: avatar, name and address, plus a read-only account row and a
 * logout entry. Tapping name or address opens MoreBaseAvticity with the matching type, which edits
 * the shared MyInfo. Tapping the avatar offers the gallery or the camera, then a 300x300 crop
 * written to external storage; the cropped image is shown locally and isChangePic is set. When the
 * host confirms saving, httpmodify posts the fields and any cropped image; on success a handler
 * message triggers httpgetmyinfo, which replaces MyInfo and BaseInfo, shows success, and closes
 * the activity 1100 ms later. Logout posts to the server, clears stored login keys and opens
 * SelectActivity in a fresh task. All network callbacks report through one Handler by message
 * code.
 */
package com.solverel.perfectpower.main.more;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;
import com.solverel.perfectpower.loginandregister.SelectActivity;
import com.solverel.perfectpower.model.BaseHttp;
import com.solverel.perfectpower.model.LoginModel;
import com.solverel.perfectpower.util.GsonUtils;
import com.solverel.perfectpower.util.SharedPreferencesUtils;
import com.solverel.perfectpower.view.CircleImageView;
import com.solverel.perfectpower.view.Dialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

/**************
 * @Description: 编辑个人资料(头像、姓名等)
 *************/
@SuppressLint("HandlerLeak")
public class MoreEditFragment extends BaseFragment {
    // 头像
    @ViewInject(R.id.fragment_more_edit_avatar)
    private RelativeLayout mAvatarRL;
    /**
     * Injected together with the other annotated fields by ViewUtils.inject in onCreateView.
     */
    @ViewInject(R.id.part_top_avatar_text)
    private TextView mAvatarTipTv;
    @ViewInject(R.id.part_top_avatar_cc)
    private CircleImageView mAvatarCc;

    // 姓名
    @ViewInject(R.id.fragment_more_edit_name)
    private RelativeLayout mNameRL;
    /**
     * The row text views are not injected. initview looks them up inside each row, because the
     * rows reuse one layout and share the same child ids.
     */
    private TextView mNameTipTv;
    private TextView mNameTv;

    // 地址
    @ViewInject(R.id.fragment_more_edit_address)
    private RelativeLayout mAddressRL;
    private TextView mAddressTipTv;
    private TextView mAddressTv;

    // 登陆账号
    @ViewInject(R.id.fragment_more_edit_account)
    private RelativeLayout mAccountRL;
    private TextView mAccountTipTv;
    private TextView mAccountTv;
    private ImageView mAccountIv;

    // 注销登陆
    @ViewInject(R.id.fragment_more_logout_RL)
    private RelativeLayout mLogoutRL;

    // 常量类
    // toPic
    private final int ToPic = 3;
    //是否修改头像
    public boolean isChangePic = false;

    /**
     * Fixed when the fragment is constructed, with a timestamp in the file name. The camera writes
     * its picture here and the same URI is then handed to the crop step.
     */
    private Uri photoUri = Uri.parse("file:///" + Environment.getExternalStorageDirectory().getAbsolutePath()
            + "/Shell/" + System.currentTimeMillis() + ".jpg");

    /**
     * The crop output URI, rebuilt on each crop call from imagelocation.
     */
    private Uri imageUri;
    //头像的地址
    private String imagelocation;

    /**
     * Kept so onResume can rebind the rows without inflating again.
     */
    private View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment manager attaches the returned view to the
        // container.
        v = inflater.inflate(R.layout.fragment_more_edit, container, false);

        // Injection must precede setclick, which uses the injected row layouts.
        ViewUtils.inject(this, v);

        setclick();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are refreshed on every resume, so values held in MyInfo show up each time the
        // fragment returns to the foreground, for example after the name or address screen opened
        // from here closes.
        initview(v);
    }

    @Override
    public void initview(View v) {
        mAvatarTipTv.setText(R.string.edit_avatar);
        // Each lookup is scoped to its own row, because all rows use the same child ids and a
        // search from the root would find the first row only.
        mNameTipTv = (TextView) mNameRL.findViewById(R.id.part_tti_left_tv);
        mAddressTipTv = (TextView) mAddressRL.findViewById(R.id.part_tti_left_tv);
        mAccountTipTv = (TextView) mAccountRL.findViewById(R.id.part_tti_left_tv);
        mNameTv = (TextView) mNameRL.findViewById(R.id.part_tti_right_tv);
        mAddressTv = (TextView) mAddressRL.findViewById(R.id.part_tti_right_tv);
        mAccountTv = (TextView) mAccountRL.findViewById(R.id.part_tti_right_tv);
        mAccountIv = (ImageView) mAccountRL.findViewById(R.id.part_tti_right_iv);
        mNameTipTv.setText(R.string.edit_name);
        mAddressTipTv.setText(R.string.edit_address);
        mAccountTipTv.setText(R.string.edit_account);
        // A null MyInfo shows empty text instead of failing.
        mNameTv.setText(mApplication.MyInfo == null ? "" : mApplication.MyInfo.getFirstName());
        mAddressTv.setText(mApplication.MyInfo == null ? "" : mApplication.MyInfo.getAddress());
        // The account row shows the stored login token when it is non-empty, otherwise the stored
        // email, otherwise an empty string.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext, "solverelLoginToken", ""))) {
            mAccountTv.setText(SharedPreferencesUtils.getString(mContext, "solverelLoginToken", ""));
        } else {
            mAccountTv.setText(TextUtils.isEmpty(SharedPreferencesUtils.getString(mContext, "solverelEmail", "")) ? ""
                    : SharedPreferencesUtils.getString(mContext, "solverelEmail", ""));
        }
        // The account row has no click listener in setclick, so its right-hand indicator is
        // hidden.
        mAccountIv.setVisibility(View.INVISIBLE);
        //头像的加载
        if (!isChangePic) {
            // After a local crop the new image is already on screen, so it is not overwritten by
            // reloading the server URL on later resumes.
            ImageLoader.getInstance().displayImage(mApplication.MyInfo == null ? "" : mApplication.MyInfo.getUrl(),
                    mAvatarCc, mApplication.options);
        }
    }

    @Override
    public void setclick() {
        // 修改头像
        mAvatarRL.setOnClickListener(this);
        // 修改姓名
        mNameRL.setOnClickListener(this);
        // 修改地址
        mAddressRL.setOnClickListener(this);
        // 注销
        mLogoutRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 修改头像
            case R.id.fragment_more_edit_avatar:

                // The dialog returns the chosen label, so the listener below branches by comparing
                // strings rather than indexes.
                String[] theitem = new String[]{getString(R.string.photo_album), getString(R.string.photograph)};
                Dialog.showListDialog(mContext, getString(R.string.choose), theitem, new Dialog.DialogItemClickListener() {
                    public void confirm(String result) {

                        if (getString(R.string.photo_album).equals(result)) {// 相册
                            Intent pickIntent = new Intent(Intent.ACTION_PICK, null);
                            pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            // Request code 1 marks a gallery pick in onActivityResult.
                            startActivityForResult(pickIntent, 1);

                        } else if (getString(R.string.photograph).equals(result)) {// 拍照
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full image to photoUri. The result is
                            // therefore checked by resultCode and photoUri, not by the returned
                            // intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(intent, ToPic);
                        }
                    }
                });
                break;
            // 更改姓名
            case R.id.fragment_more_edit_name:
                // Opens a second host instance, passing the name type under the same key
                // MoreBaseAvticity reads in initdata.
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.edit_name));
                break;
            // 更该地址
            case R.id.fragment_more_edit_address:
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.edit_address));
                break;
            // 注销登录
            case R.id.fragment_more_logout_RL:
                // A single-item list acts as a confirmation. Only picking that item starts
                // httpexit.
                String[] logout = new String[]{getString(R.string.edit_logout)};
                Dialog.showListDialog(mContext, getString(R.string.edit_logout_title), logout,
                        new Dialog.DialogItemClickListener() {
                            public void confirm(String result) {
                                if (getString(R.string.edit_logout).equals(result)) {
                                    httpexit();
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 is a gallery pick, 2 is a crop result, and ToPic (3) is a camera shot.
        // The gallery case checks for non-null data, which a cancelled pick does not deliver.
        switch (requestCode) {
            case 1:
                if (data != null) {
                    // 读取相册缩放图片
                    startPhotoZoom(data.getData());
                }
                break;
            case 2:
                // Any exception from setPicToView, including a missing result intent, is caught
                // and only printed, so the avatar stays unchanged.
                try {
                    // 处理结果
                    setPicToView(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case ToPic:
                // 摄取缩放图片
                if (resultCode == Activity.RESULT_OK) {
                    startPhotoZoom(photoUri);
                }
                break;
            default:
                break;
        }
        // Passed to the superclass after local handling for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**************
     * @Description: 裁剪头像图片
     *************/
    public void startPhotoZoom(Uri uri) {

        // An implicit crop intent. Which app handles it depends on what is installed on the
        // device.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scaleUpIfNeeded", true);// 去黑边

        // The directory must exist before the crop app writes into it.
        creatfile();
        // A new timestamped file for each crop. httpmodify uploads this same path, so only the
        // latest crop is sent.
        imagelocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Shell/avatar/"
                + System.currentTimeMillis() + ".jpg";
        imageUri = Uri.parse("file:///" + imagelocation);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Request code 2 routes the result to setPicToView.
        startActivityForResult(intent, 2);
    }

    /**************
     * @Description: 创建文件夹
     *************/
    private void creatfile() {
        // The same directory that startPhotoZoom writes into.
        String SavePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Shell/avatar";
        try {
            File path = new File(SavePath);
            // mkdirs also creates missing parent folders. Any exception is only printed.
            if (!path.exists()) {
                // 若路径不存在则创建一个
                path.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**************
     * @Description: 图片处理
     *************/
    private void setPicToView(Intent picdata) throws FileNotFoundException {
        // The cropped image is displayed from the file the crop app wrote, not from a bitmap in
        // the extras. The extras only act as a signal that a result arrived.
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            ImageLoader.getInstance().displayImage("file:///" + imagelocation, mAvatarCc, mApplication.options);
            // Read by the host's savechange to decide whether to prompt, and by initview to avoid
            // reloading the server image.
            isChangePic = true;
        }
    }

    // 网络交互

    /**************
     * @Description: 更改基本信息
     *************/
    public void httpmodify() {
        // The progress indicator stays up until a handler message replaces it with a success or
        // error status.
        SVProgressHUD.show(mContext);
        RequestParams param = new RequestParams();
        param.addBodyParameter("user.id", userid);
        // When no crop happened, an empty doc field is sent. Otherwise the cropped file is
        // attached as a multipart part.
        if (TextUtils.isEmpty(imagelocation)) {
            param.addBodyParameter("doc","");
        } else {
            param.addBodyParameter("doc", new File(imagelocation));
        }
        // Values come from MyInfo, which holds the edits still unsaved compared with BaseInfo.
        param.addBodyParameter("user.address", mApplication.MyInfo.getAddress());
        param.addBodyParameter("user.firstName", mApplication.MyInfo.getFirstName());
        param.addBodyParameter("user.userName", mApplication.MyInfo.getUserName());
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userupdateUserInfo", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            // A result of "0" sends message 16, which chains to httpgetmyinfo; any
                            // other value sends 2. On a JSON error only the stack trace is printed
                            // and no message is sent.
                            JSONObject js = new JSONObject(result.result);
                            String jsresult = js.getString("result");
                            if ("0".equals(jsresult)) {
                                handler.sendEmptyMessage(16);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        // A transport failure sends 3, which shows the network error status.
                        handler.sendEmptyMessage(3);
                    }
                });

    }

    /**************
     * @Description: 更改信息成功后获取我的信息
     *************/
    private void httpgetmyinfo() {
        // Runs only after a successful update, so the local records can be reloaded from the
        // server.
        RequestParams param = new RequestParams();
        param.addBodyParameter("userId", userid);
        param.addBodyParameter("user.name", mApplication.MyInfo.getName());
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/usergetUserInfoById", param,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        try {
                            JSONObject js = new JSONObject(result.result);
                            String jsresult = js.getString("result");
                            if ("0".equals(jsresult)) {
                                // The data is parsed twice, so MyInfo and BaseInfo are separate
                                // objects. Later edits to MyInfo do not change the BaseInfo
                                // baseline that savechange compares against.
                                JSONObject jsdata = js.getJSONObject("data");
                                LoginModel info = GsonUtils.json2Bean(jsdata.toString(), LoginModel.class);
                                LoginModel baseinfo = GsonUtils.json2Bean(jsdata.toString(), LoginModel.class);
                                mApplication.MyInfo = info;
                                mApplication.BaseInfo = baseinfo;
                                // The stored avatar URL is refreshed from the reloaded record.
                                SharedPreferencesUtils.putString(mContext, "solverelUrl", mApplication.BaseInfo.getUrl());
                                // Success is shown first, and the activity is closed about 1100 ms
                                // later so the status stays visible.
                                handler.sendEmptyMessage(1);
                                handler.sendEmptyMessageDelayed(4, 1100);
                            } else {
                                handler.sendEmptyMessage(2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException arg0, String arg1) {
                        handler.sendEmptyMessage(3);
                    }
                });

    }

    /**************
     * @Description: 注销登录
     *************/
    private void httpexit() {
        // Shown until message 5 dismisses it or message 3 replaces it with an error.
        SVProgressHUD.show(mContext);
        RequestParams registerparam = new RequestParams();
        registerparam.addBodyParameter("userId", userid);
        mApplication.doPost("http://203.0.113.10/PerfectPowerPulse/userexitLogin", registerparam,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> result) {
                        // A server reply other than "0" is reported with the same network-error
                        // message as a transport failure.
                        if ("0".equals(GsonUtils.json2Bean(result.result, BaseHttp.class).getResult())) {
                            handler.sendEmptyMessage(5);
                        } else {
                            handler.sendEmptyMessage(3);
                        }
                    }

                    @Override
                    public void onFailure(HttpException exception, String error) {
                        handler.sendEmptyMessage(3);
                    }
                });
    }

    /**************
     * @Description: 处理线程
     *************/
    Handler handler = new Handler() {
        // The Handler is created with the default constructor, so it is bound to the looper of the
        // thread that built the fragment. Callbacks post codes here rather than touching views
        // directly.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 修改成功
                case 1:
                    SVProgressHUD.showSuccessWithStatus(mContext, getString(R.string.edit_savesuc));
                    break;
                // 修改失败
                case 2:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.edit_savefalse));
                    break;
                // 网络连接失败
                case 3:
                    SVProgressHUD.showErrorWithStatus(mContext, getString(R.string.web_error));
                    break;
                // 关闭Atvitvity
                case 4:
                    // The fragment may have been detached during the 1100 ms delay, so the
                    // activity is checked for null first.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                    break;
                // 注销成功，删除配置文件，打开登录界面
                case 5:
                    SVProgressHUD.dismiss(mContext);
                    // Removes the stored login and profile keys in one edit and commits them.
                    SharedPreferencesUtils.getEdit(mContext).remove("solverelPwd").remove("solverelUserId")
                            .remove("marshelLastName").remove("solverelSex").remove("solverelAddress")
                            .remove("solverelName").remove("solverelUserNme").remove("solverelFirstName")
                            .remove("solverelUrl").remove("solverelLoginPicture").remove("solverelLoginToken")
                            .commit();
                    // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back
                    // cannot return to the profile screens.
                    Intent intent = new Intent(getActivity(), SelectActivity.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                // Message 16 comes from a successful httpmodify and starts the info reload.
                case 16:
                    httpgetmyinfo();
                    break;
                default:
                    break;
            }
        }
    };
}
