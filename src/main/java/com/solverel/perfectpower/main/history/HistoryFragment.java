/*
 * Shows seven history rows, each built from the same icon-and-label row layout, and opens
 * ChartActivity for whichever row is tapped. onCreateView inflates the layout, binds the annotated
 * fields through ViewUtils.inject, fills in each row's icon and label in initview, and then
 * registers this fragment as the click listener in setclick. onClick maps the tapped row's id to
 * that row's label string and passes it on as the chart type, so the text a row shows and the
 * chart it opens come from the same string resource.
 */
package com.solverel.perfectpower.main.history;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

public class HistoryFragment extends BaseFragment {

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;

    @ViewInject(R.id.fragment_history_output)
    private RelativeLayout mOutputRL;
    @ViewInject(R.id.fragment_history_battery)
    private RelativeLayout mBatteryRL;
    @ViewInject(R.id.fragment_history_internal)
    private RelativeLayout mInternalRL;
    @ViewInject(R.id.fragment_history_power)
    private RelativeLayout mPowerRL;
    @ViewInject(R.id.fragment_history_solar)
    private RelativeLayout mSolarRL;
    @ViewInject(R.id.fragment_history_wind)
    private RelativeLayout mWindRL;
    @ViewInject(R.id.fragment_history_ac)
    private RelativeLayout mACRL;

    /**
     * Child views of the rows above, looked up in initview rather than injected, because every row
     * reuses the ids part_iti_image and part_iti_text.
     */
    private ImageView mOutputIv;
    private TextView mOutputTv;

    private ImageView mBatteryIv;
    private TextView mBatteryTv;

    private ImageView mInternalIv;
    private TextView mInternalTv;

    private ImageView mPowerIv;
    private TextView mPowerTv;

    private ImageView mSolarIv;
    private TextView mSolarTv;

    private ImageView mWindIv;
    private TextView mWindTv;

    private ImageView mACIv;
    private TextView mACTv;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_history, container, false);
        // Injection has to come before initview and setclick, since both dereference the injected
        // row fields and would throw NullPointerException otherwise.
        ViewUtils.inject(this, v);
        initview(v);
        setclick();
        return v;
    }

    @Override
    public void initview(View v) {
        mTitleTv.setText(R.string.home_details);
        // The lookup is scoped to the row container on purpose: the same child ids appear in all
        // seven rows, so searching the fragment's root view would return the same child every
        // time.
        mOutputIv= (ImageView) mOutputRL.findViewById(R.id.part_iti_image);
        mOutputTv= (TextView) mOutputRL.findViewById(R.id.part_iti_text);

        mBatteryIv= (ImageView) mBatteryRL.findViewById(R.id.part_iti_image);
        mBatteryTv= (TextView) mBatteryRL.findViewById(R.id.part_iti_text);

        mInternalIv= (ImageView) mInternalRL.findViewById(R.id.part_iti_image);
        mInternalTv= (TextView) mInternalRL.findViewById(R.id.part_iti_text);

        mPowerIv= (ImageView) mPowerRL.findViewById(R.id.part_iti_image);
        mPowerTv= (TextView) mPowerRL.findViewById(R.id.part_iti_text);

        mSolarIv= (ImageView) mSolarRL.findViewById(R.id.part_iti_image);
        mSolarTv= (TextView) mSolarRL.findViewById(R.id.part_iti_text);

        mWindIv= (ImageView) mWindRL.findViewById(R.id.part_iti_image);
        mWindTv= (TextView) mWindRL.findViewById(R.id.part_iti_text);

        mACIv= (ImageView) mACRL.findViewById(R.id.part_iti_image);
        mACTv= (TextView) mACRL.findViewById(R.id.part_iti_text);

        // Icons are set as the ImageView background, not its image source, so any source set on
        // the shared row layout would be drawn on top of them.
        mOutputIv.setBackgroundResource(R.drawable.history_output);
        mOutputTv.setText(R.string.history_output_wattage);

        mBatteryIv.setBackgroundResource(R.drawable.history_battery);
        mBatteryTv.setText(R.string.history_battery_voltage);

        mInternalIv.setBackgroundResource(R.drawable.history_internal);
        mInternalTv.setText(R.string.history_internal_temperature);

        mPowerIv.setBackgroundResource(R.drawable.history_poweruser);
        mPowerTv.setText(R.string.history_used);

        mSolarIv.setBackgroundResource(R.drawable.history_solar);
        mSolarTv.setText(R.string.history_solar_panel);

        mWindIv.setBackgroundResource(R.drawable.history_wind);
        mWindTv.setText(R.string.history_wind_generator);

        mACIv.setBackgroundResource(R.drawable.history_ac);
        mACTv.setText(R.string.history_ac_charge);

    }

    @Override
    public void setclick() {
        // All seven rows share one listener, this fragment, and onClick tells them apart by view
        // id. The order of registration does not matter.
        mBatteryRL.setOnClickListener(this);
        mOutputRL.setOnClickListener(this);
        mInternalRL.setOnClickListener(this);
        mPowerRL.setOnClickListener(this);
        mSolarRL.setOnClickListener(this);
        mWindRL.setOnClickListener(this);
        mACRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Views whose ids match no case are ignored. getString resolves each label in the current
        // locale, so ChartActivity receives translated text as the chart type, not a fixed key.
        switch (v.getId()){
            case R.id.fragment_history_output:
                // The extra key "solverelChartType" is the contract with ChartActivity; renaming
                // it on either side alone breaks chart selection.
                startActivity(ChartActivity.class, "solverelChartType",getString(R.string.history_output_wattage));
                break;
            case R.id.fragment_history_battery:
                // Uses the same string resource as the battery row's label in initview; changing
                // one without the other breaks the match between what the row shows and which
                // chart opens.
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_battery_voltage));
                break;
            case R.id.fragment_history_internal:
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_internal_temperature));
                break;
            case R.id.fragment_history_power:
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_used));
                break;
            case R.id.fragment_history_solar:
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_solar_panel));
                break;
            case R.id.fragment_history_wind:
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_wind_generator));
                break;
            case R.id.fragment_history_ac:
                startActivity(ChartActivity.class,"solverelChartType",getString(R.string.history_ac_charge));
                break;
        }
    }
}
