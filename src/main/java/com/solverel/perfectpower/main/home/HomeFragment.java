/*
 * Drives the battery home screen of a Bluetooth LE device. show() with no argument switches
 * between the connected look and a reset, all-zero disconnected look, and show(String) parses one
 * data string through QppBLEOrder into wattage, voltage, temperature and the visibility of each
 * indicator. Two self-rescheduling Runnables on a shared Handler animate the left battery image
 * stack: leftrun steps through all six frames, and flashrun swaps between the first two. The
 * isleft and isflash flags record which animation is running, so that each is posted only once.
 * onCreateView must run inject, initview and initdata before show is called, and onDestroy removes
 * both Runnables.
 */
package com.solverel.perfectpower.main.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;
import com.solverel.perfectpower.ble.ScanDeviceActivity;
import com.solverel.perfectpower.main.MainActivity;
import com.belletra.libqpp.QppBLEOrder;

public class HomeFragment extends BaseFragment {

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;
    /**
     * Shows "Disconnect" while connected and is hidden while disconnected; show() controls its
     * text, color and visibility.
     */
    @ViewInject(R.id.part_titlebar_left_text)
    public TextView mTitleLeftTv;

    @ViewInject(R.id.fragment_home_text_a_LL)
    private LinearLayout mALL;
    @ViewInject(R.id.fragment_home_text_a_left)
    private TextView mALeftTv;
    @ViewInject(R.id.fragment_home_text_a_right)
    private TextView mARightTv;
    @ViewInject(R.id.fragment_home_text_b_left)
    private TextView mBLeftTv;
    @ViewInject(R.id.fragment_home_text_b_right)
    private TextView mBRightTv;
    @ViewInject(R.id.fragment_home_top_fuse_tv)
    private TextView mFuseTv;
    @ViewInject(R.id.fragment_home_top_ac_tv)
    private TextView mACTv;

    @ViewInject(R.id.fragment_home_top_left_top)
    private ImageView mltopIv;
    @ViewInject(R.id.fragment_home_top_left_right)
    private ImageView mlrightIv;
    @ViewInject(R.id.fragment_home_top_left_left)
    private ImageView mlleftIv;

    @ViewInject(R.id.fragment_home_top_right_right_img)
    private ImageView mrrightIv;
    @ViewInject(R.id.fragment_home_top_right_center_img)
    private ImageView mrcenterIv;
    @ViewInject(R.id.fragment_home_top_right_left_img)
    private ImageView mrleftIv;
    @ViewInject(R.id.fragment_home_image_c_4_img)
    private ImageView mC4Iv;
    @ViewInject(R.id.fragment_home_image_c_3_img)
    private ImageView mC3Iv;
    @ViewInject(R.id.fragment_home_image_c_2_img)
    private ImageView mC2Iv;
    @ViewInject(R.id.fragment_home_image_c_1_img)
    private ImageView mC1Iv;


    @ViewInject(R.id.fragment_home_top_watt_tv)
    private TextView mTopWattTv;
    @ViewInject(R.id.fragment_home_top_watt_unit_tv)
    private TextView mTopWattUnitTv;

    @ViewInject(R.id.fragment_home_info_left)
    private RelativeLayout mInfoLeftRL;
    private TextView mInfoLeftTextTv;
    private TextView mInfoLeftNumTv;
    private TextView mInfoLeftUnitTv;
    private LinearLayout mInfoLeftLL;
    @ViewInject(R.id.fragment_home_info_center)
    private RelativeLayout mInfoCenterRL;
    private TextView mInfoCenterTextTv;
    private TextView mInfoCenterNumTv;
    private TextView mInfoCenterUnitTv;
    private LinearLayout mInfoCenterLL;
    @ViewInject(R.id.fragment_home_info_right)
    private RelativeLayout mInfoRightRL;
    private TextView mInfoRightTextTv;
    private TextView mInfoRightNumTv;
    private TextView mInfoRightUnitTv;
    private LinearLayout mInfoRightLL;

    @ViewInject(R.id.fragment_home_contection_btn)
    public Button mConnectBLEBtn;
    @ViewInject(R.id.fragment_home_get_btn)
    public Button mGetBtn;
    @ViewInject(R.id.fragment_home_set_btn)
    public Button mSetBtn;

    @ViewInject(R.id.fragment_home_contection_blue)
    private ImageView mBlueRssiImg;

    /**
     * Six-frame image stacks filled by initdata, where each array index is a frame number;
     * setImgShow makes exactly one index visible at a time.
     */
    private ImageView[] mLeftImg;
    private ImageView[] mRightImg;
    @ViewInject(R.id.fragment_home_left_battery_0)
    private ImageView mLeftImg0;
    @ViewInject(R.id.fragment_home_left_battery_1)
    private ImageView mLeftImg1;
    @ViewInject(R.id.fragment_home_left_battery_2)
    private ImageView mLeftImg2;
    @ViewInject(R.id.fragment_home_left_battery_3)
    private ImageView mLeftImg3;
    @ViewInject(R.id.fragment_home_left_battery_4)
    private ImageView mLeftImg4;
    @ViewInject(R.id.fragment_home_left_battery_5)
    private ImageView mLeftImg5;
    @ViewInject(R.id.fragment_home_right_battery_0)
    private ImageView mRightImg0;
    @ViewInject(R.id.fragment_home_right_battery_1)
    private ImageView mRightImg1;
    @ViewInject(R.id.fragment_home_right_battery_2)
    private ImageView mRightImg2;
    @ViewInject(R.id.fragment_home_right_battery_3)
    private ImageView mRightImg3;
    @ViewInject(R.id.fragment_home_right_battery_4)
    private ImageView mRightImg4;
    @ViewInject(R.id.fragment_home_right_battery_5)
    private ImageView mRightImg5;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        ViewUtils.inject(this, v);
        initview(v);
        // initdata builds the frame arrays that setImgShow iterates over, so any show call made
        // before it would throw NullPointerException.
        initdata();
        setclick();
        return v;
    }

    /**
     * 连接设备app的更新数据
     */
    public void show() {
        // The connection state comes from mApplication. While connected, this method only relabels
        // controls and leaves the live values to show(String).
        if (mApplication.isConnectBLE()) {
            mConnectBLEBtn.setText(R.string.battery_checking);
            mTitleLeftTv.setText("Disconnect");
            mTitleLeftTv.setTextColor(getResources().getColor(R.color.white_normal));
            mTitleLeftTv.setVisibility(View.VISIBLE);
            mBlueRssiImg.setBackgroundResource(R.drawable.battery_blue_3);
        } else {
            mConnectBLEBtn.setText(R.string.battery_connection);
            mTitleLeftTv.setVisibility(View.GONE);

            mTopWattTv.setTextColor(getResources().getColor(R.color.white_hint_a));
            mTopWattUnitTv.setTextColor(getResources().getColor(R.color.white_hint_a));
            mBLeftTv.setTextColor(getResources().getColor(R.color.white_hint_b));
            mBRightTv.setTextColor(getResources().getColor(R.color.white_hint_b));
            mALeftTv.setTextColor(getResources().getColor(R.color.white_hint_b));
            mARightTv.setTextColor(getResources().getColor(R.color.white_hint_b));

            // Clearing both flags together with removing the callbacks lets the next show(String)
            // start an animation again instead of assuming one is still running.
            isflash = false;
            isleft = false;
            if (handler != null) {
                handler.removeCallbacks(flashrun);
                handler.removeCallbacks(leftrun);
            }

            // Frame 0 leaves only the first image of each stack visible, giving a fixed resting
            // picture once the animations have stopped.
            setImgShow(0, mRightImg);
            setImgShow(0, mLeftImg);

            mInfoLeftNumTv.setText("0");
            // The "0" placeholder is drawn at size 32, while show(String) uses size 20 for live
            // readings, so the size also tells the two states apart.
            mInfoLeftNumTv.setTextSize(32);
            mTopWattTv.setText("0");
            mInfoCenterNumTv.setText("0");
            mInfoCenterNumTv.setTextSize(32);
            mInfoRightNumTv.setText("0");
            mInfoRightNumTv.setTextSize(32);

            mFuseTv.setVisibility(View.INVISIBLE);
            mACTv.setVisibility(View.INVISIBLE);
            mrrightIv.setVisibility(View.INVISIBLE);
            mrcenterIv.setVisibility(View.INVISIBLE);
            mrleftIv.setVisibility(View.INVISIBLE);
            mC4Iv.setVisibility(View.INVISIBLE);
            mC3Iv.setVisibility(View.INVISIBLE);
            mC2Iv.setVisibility(View.INVISIBLE);
            mC1Iv.setVisibility(View.INVISIBLE);
            mltopIv.setVisibility(View.INVISIBLE);
            mlrightIv.setVisibility(View.INVISIBLE);
            mlleftIv.setVisibility(View.INVISIBLE);
            mBlueRssiImg.setBackgroundResource(R.drawable.battery_blue_1);
        }
    }

    /**
     * 更新设备数据
     *
     * @param datastr
     */
    public void show(String datastr) {
        // Power is parsed twice from the same string, so the info box and the large top figure
        // always show the same value.
        mInfoLeftNumTv.setText(QppBLEOrder.getPower(datastr));
        mInfoLeftNumTv.setTextSize(20);
        mTopWattTv.setText(QppBLEOrder.getPower(datastr));
        mInfoCenterNumTv.setText(QppBLEOrder.getVol(datastr));
        mInfoCenterNumTv.setTextSize(20);
        mInfoRightNumTv.setText(QppBLEOrder.getTemp(datastr));
        mInfoRightNumTv.setTextSize(20);
        mTopWattTv.setTextColor(getResources().getColor(R.color.yellow_text));
        mTopWattUnitTv.setTextColor(getResources().getColor(R.color.yellow_unit));
        mBLeftTv.setTextColor(getResources().getColor(R.color.green_normal));
        mBRightTv.setTextColor(getResources().getColor(R.color.red_normal));
        mALeftTv.setTextColor(getResources().getColor(R.color.blue_normal));
        mARightTv.setTextColor(getResources().getColor(R.color.blue_normal));

        // Flag index 2 selects the cycling animation. It is posted only when isleft is false,
        // because each run reposts itself, and a second post would start a second chain that
        // advances the frames twice as fast.
        if (QppBLEOrder.isShow(datastr, 2)) {
            if (!isleft) {
                handler.post(leftrun);
                isleft = true;
            }
            // flashrun is stopped here because both animations write to mLeftImg and would
            // otherwise overwrite each other's frames.
            isflash = false;
            handler.removeCallbacks(flashrun);
        } else {
            isleft = false;
            if (handler != null) {
                handler.removeCallbacks(leftrun);
            }
            // Double.valueOf throws NumberFormatException when the voltage text is not a number,
            // so a malformed data string stops this method before any indicator below is updated.
            double voltage = Double.valueOf(QppBLEOrder.getVol(datastr));
            // The range is inclusive at both ends: 10.0 and 10.9 flash, 10.5 flashes, while 10.95
            // and 9.8 fall through to the fixed frames.
            if (voltage <= 10.9 && voltage >= 10) {
                if (!isflash) {
                    handler.post(flashrun);
                    isflash = true;
                }
            } else {
                isflash = false;
                if (handler != null) {
                    handler.removeCallbacks(flashrun);
                }
                // The stacks show the frames reported by the device. A frame number outside 0 to 5
                // matches no index in setImgShow, which then hides all six images of that stack.
                setImgShow(QppBLEOrder.getOutputFrame(datastr), mRightImg);
                setImgShow(QppBLEOrder.getBatteryFrame(datastr), mLeftImg);
            }
        }
        // Each flag index from 3 to 11 and from 13 to 15 controls one indicator. INVISIBLE keeps
        // each hidden indicator's layout space, so the views around it do not move as flags
        // change.
        if (QppBLEOrder.isShow(datastr, 3)) {
            mFuseTv.setVisibility(View.VISIBLE);
        } else {
            mFuseTv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 4)) {
            mACTv.setVisibility(View.VISIBLE);
        } else {
            mACTv.setVisibility(View.INVISIBLE);
        }

        if (QppBLEOrder.isShow(datastr, 5)) {
            mrrightIv.setVisibility(View.VISIBLE);
        } else {
            mrrightIv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 6)) {
            mrcenterIv.setVisibility(View.VISIBLE);
        } else {
            mrcenterIv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 7)) {
            mrleftIv.setVisibility(View.VISIBLE);
        } else {
            mrleftIv.setVisibility(View.INVISIBLE);
        }

        if (QppBLEOrder.isShow(datastr, 8)) {
            mC4Iv.setVisibility(View.VISIBLE);
        } else {
            mC4Iv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 9)) {
            mC3Iv.setVisibility(View.VISIBLE);
        } else {
            mC3Iv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 10)) {
            mC2Iv.setVisibility(View.VISIBLE);
        } else {
            mC2Iv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 11)) {
            mC1Iv.setVisibility(View.VISIBLE);
        } else {
            mC1Iv.setVisibility(View.INVISIBLE);
        }

        if (QppBLEOrder.isShow(datastr, 13)) {
            mltopIv.setVisibility(View.VISIBLE);
        } else {
            mltopIv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 14)) {
            mlrightIv.setVisibility(View.VISIBLE);
        } else {
            mlrightIv.setVisibility(View.INVISIBLE);
        }
        if (QppBLEOrder.isShow(datastr, 15)) {
            mlleftIv.setVisibility(View.VISIBLE);
        } else {
            mlleftIv.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the image at position frame and sets every other one to GONE. For example, frame 2 in
     * a six-image array shows index 2 and collapses indices 0, 1, 3, 4 and 5.
     */
    private void setImgShow(int frame, ImageView[] mImage) {
        for (int i = 0; i < mImage.length; i++) {
            if (i == frame) {
                mImage[i].setVisibility(View.VISIBLE);
            } else {
                mImage[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void initview(View v) {
        mTitleTv.setText(R.string.home_battrey);
        mTitleLeftTv.setTextColor(getResources().getColor(R.color.white_normal));
        // The three info blocks reuse the part_tt_* child ids, so each lookup is scoped to its own
        // container to get that block's children.
        mInfoLeftTextTv = (TextView) mInfoLeftRL.findViewById(R.id.part_tt_text);
        mInfoLeftNumTv = (TextView) mInfoLeftRL.findViewById(R.id.part_tt_num);
        mInfoLeftUnitTv = (TextView) mInfoLeftRL.findViewById(R.id.part_tt_unit);
        mInfoLeftLL = (LinearLayout) mInfoLeftRL.findViewById(R.id.part_tt_info);

        mInfoCenterTextTv = (TextView) mInfoCenterRL.findViewById(R.id.part_tt_text);
        mInfoCenterNumTv = (TextView) mInfoCenterRL.findViewById(R.id.part_tt_num);
        mInfoCenterUnitTv = (TextView) mInfoCenterRL.findViewById(R.id.part_tt_unit);
        mInfoCenterLL = (LinearLayout) mInfoCenterRL.findViewById(R.id.part_tt_info);

        mInfoRightTextTv = (TextView) mInfoRightRL.findViewById(R.id.part_tt_text);
        mInfoRightNumTv = (TextView) mInfoRightRL.findViewById(R.id.part_tt_num);
        mInfoRightUnitTv = (TextView) mInfoRightRL.findViewById(R.id.part_tt_unit);
        mInfoRightLL = (LinearLayout) mInfoRightRL.findViewById(R.id.part_tt_info);

        mInfoLeftNumTv.setText("0");
        mInfoLeftUnitTv.setText(R.string.battery_1_watts);
        mInfoLeftTextTv.setText(R.string.battery_output_wattage);
        mInfoCenterNumTv.setText("0");
        mInfoCenterUnitTv.setText(R.string.battery_2_volts);
        mInfoCenterTextTv.setText(R.string.battery_battery_voltage);
        mInfoRightNumTv.setText("0");
        mInfoRightUnitTv.setText(R.string.battery_3_f);
        mInfoRightTextTv.setText(R.string.battery_internal_temperature);

        // Runs once, after the first measure pass: it copies the right info block's measured width
        // and height onto the center and left blocks so all three have the same size, then removes
        // itself. Returning false cancels that draw pass, so the resized layout is drawn in place
        // of the unsized one.
        mInfoRightLL.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {

                    @Override
                    public boolean onPreDraw() {
                        int height = mInfoRightLL.getMeasuredHeight();
                        int width = mInfoRightLL.getMeasuredWidth();
                        RelativeLayout.LayoutParams para = new RelativeLayout.LayoutParams(
                                width, height);
                        mInfoCenterLL.setLayoutParams(para);
                        mInfoLeftLL.setLayoutParams(para);
                        mInfoRightLL.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        return false;
                    }
                });

    }

    @Override
    public void initdata() {
        // Frame numbers from QppBLEOrder and the animation counters index straight into these
        // arrays, so index order must follow the visual order of the battery images in the layout.
        mLeftImg = new ImageView[6];
        mLeftImg[0] = mLeftImg0;
        mLeftImg[1] = mLeftImg1;
        mLeftImg[2] = mLeftImg2;
        mLeftImg[3] = mLeftImg3;
        mLeftImg[4] = mLeftImg4;
        mLeftImg[5] = mLeftImg5;
        mRightImg = new ImageView[6];
        mRightImg[0] = mRightImg0;
        mRightImg[1] = mRightImg1;
        mRightImg[2] = mRightImg2;
        mRightImg[3] = mRightImg3;
        mRightImg[4] = mRightImg4;
        mRightImg[5] = mRightImg5;
    }

    @Override
    public void setclick() {
        mConnectBLEBtn.setOnClickListener(this);
        mALL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_home_contection_btn:
                // The button's current text acts as the connection state. Only the text
                // "connection" starts scanning, and ScanDeviceActivity's result comes back under
                // MainActivity.ToConnectBLE.
                if (mConnectBLEBtn.getText().toString().equals(getString(R.string.battery_connection))) {
                    // The request code identifies the scan result in onActivityResult.
                    startActivityForResult(new Intent(mContext, ScanDeviceActivity.class), MainActivity.ToConnectBLE);
                } else if (mConnectBLEBtn.getText().toString().equals(getString(R.string.battery_checking))) {

                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both Runnables keep reposting themselves every 500 ms, so without removing them here
        // they would keep running and touching views after the fragment is destroyed.
        handler.removeCallbacks(leftrun);
        handler.removeCallbacks(flashrun);
    }

    /**
     * A Handler created with no arguments binds to the Looper of the thread that creates the
     * fragment, and both animations run on that thread.
     */
    Handler handler = new Handler();
    private int leftcount = 0, rightcount = 0, flashcount = 0;
    private boolean isleft = false, isflash = false;

    // 电池左侧循环播放功能
    Runnable leftrun = new Runnable() {
        @Override
        public void run() {
            setImgShow(leftcount, mLeftImg);
            // Frames run 0, 1, 2, 3, 4, 5 and then back to 0. After frame 5 is shown, leftcount is
            // greater than 4 and resets, so one full cycle takes 6 × 500 ms = 3 s.
            if (leftcount > 4) {
                leftcount = 0;
            } else {
                leftcount++;
            }
            handler.postDelayed(leftrun, 500);
        }
    };
    // 电池左侧闪烁变换功能
    Runnable flashrun = new Runnable() {
        @Override
        public void run() {
            setImgShow(flashcount, mLeftImg);
            // flashcount alternates between 0 and 1, so the first two frames swap every 500 ms,
            // one full blink per second.
            if (flashcount >= 1) {
                flashcount = 0;
            } else {
                flashcount++;
            }
            handler.postDelayed(flashrun, 500);
        }
    };
}
