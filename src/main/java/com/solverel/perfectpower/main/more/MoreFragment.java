/*
 * Builds the More tab as a list of fixed rows and sends each tap to its screen. Labels are set at
 * start, and every row reports clicks to this fragment's onClick. Profile, feedback, about and
 * statement open MoreBaseAvticity with the row's localized label as the solverelMoreType extra.
 * Weather and customer service open their own activities. Accessories and FAQ open WebBaseAvtivity
 * with a title and a URL taken from string resources.
 */
package com.solverel.perfectpower.main.more;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

/**
 * The More tab: one row per screen (profile, weather, customer service, accessories, FAQ,
 * feedback, about, statement).
 */
public class MoreFragment extends BaseFragment {

    @ViewInject(R.id.part_titlebar_center_text)
    private TextView mTitleTv;

    @ViewInject(R.id.fragment_more_profile)
    private RelativeLayout mProfileRL;
    @ViewInject(R.id.fragment_more_weather)
    private RelativeLayout mWeatherRL;
    @ViewInject(R.id.fragment_more_customer)
    private RelativeLayout mCustomerRL;
    @ViewInject(R.id.fragment_more_accessories)
    private RelativeLayout mAccessoriesRL;
    @ViewInject(R.id.fragment_more_faq)
    private RelativeLayout mFaqRL;
    @ViewInject(R.id.fragment_more_feedback)
    private RelativeLayout mFeedbackRL;
    @ViewInject(R.id.fragment_more_about)
    private RelativeLayout mAboutRL;
    @ViewInject(R.id.fragment_more_statement)
    private RelativeLayout mStatementRL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_more, container, false);
        // Rows must be injected before initview and setclick, since both use them.
        ViewUtils.inject(this, v);
        initview(v);
        setclick();
        return v;
    }

    @Override
    public void initview(View v) {
        mTitleTv.setText(R.string.tab_more);
        // Every row includes the same item layout, so its label is looked up inside the row.
        setrow(mProfileRL, R.string.edit_myprofile);
        setrow(mWeatherRL, R.string.more_weather);
        setrow(mCustomerRL, R.string.more_customer_service);
        setrow(mAccessoriesRL, R.string.more_accessories);
        setrow(mFaqRL, R.string.more_faq);
        setrow(mFeedbackRL, R.string.more_feedback);
        setrow(mAboutRL, R.string.more_about);
        setrow(mStatementRL, R.string.more_statement);
    }

    /**
     * Sets the label of one row; text is a string resource id, not a literal.
     */
    private void setrow(RelativeLayout row, int text) {
        ((TextView) row.findViewById(R.id.part_tti_left_tv)).setText(text);
    }

    @Override
    public void setclick() {
        // The fragment is the shared listener, and onClick tells rows apart by view id.
        mProfileRL.setOnClickListener(this);
        mWeatherRL.setOnClickListener(this);
        mCustomerRL.setOnClickListener(this);
        mAccessoriesRL.setOnClickListener(this);
        mFaqRL.setOnClickListener(this);
        mFeedbackRL.setOnClickListener(this);
        mAboutRL.setOnClickListener(this);
        mStatementRL.setOnClickListener(this);
    }

    /**
     * MoreBaseAvticity and WebBaseAvtivity pick their page by comparing the extra with these
     * localized strings.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_more_profile:
                // Passing the same resource string that the row shows keeps the row label and the
                // page selector in step.
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.edit_myprofile));
                break;
            case R.id.fragment_more_weather:
                // Weather and customer service have their own activities and take no extras.
                startActivity(WeatherActivity.class);
                break;
            case R.id.fragment_more_customer:
                startActivity(MoreCustomerActivity.class);
                break;
            case R.id.fragment_more_accessories:
                // Accessories and FAQ are web pages: the row label becomes the page title, and a
                // second string resource holds the address.
                startweb(R.string.more_accessories, R.string.more_accessories_url);
                break;
            case R.id.fragment_more_faq:
                startweb(R.string.more_faq, R.string.more_faq_url);
                break;
            case R.id.fragment_more_feedback:
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.more_feedback));
                break;
            case R.id.fragment_more_about:
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.more_about));
                break;
            case R.id.fragment_more_statement:
                startActivity(MoreBaseAvticity.class, "solverelMoreType", getString(R.string.more_statement));
                break;
            default:
                break;
        }
    }

    /**
     * title and url are string resource ids resolved here, so the web screen receives plain text
     * in solverelWebTitle and solverelWebUrl.
     */
    private void startweb(int title, int url) {
        Intent web = new Intent(mContext, WebBaseAvtivity.class);
        web.putExtra("solverelWebTitle", getString(title));
        // Changing a link means editing its url string resource, not this code.
        web.putExtra("solverelWebUrl", getString(url));
        startActivity(web);
    }
}
