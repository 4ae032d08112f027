/*
 * Shows the app name and the installed version on the About page.
 */
package com.solverel.perfectpower.main.more;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

/**************
 * @Description: 关于：应用名称和版本
 *************/
public class AboutFragment extends BaseFragment {

    @ViewInject(R.id.fragment_about_name_tv)
    private TextView mNameTv;
    @ViewInject(R.id.fragment_about_version_tv)
    private TextView mVersionTv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        // Injection must run before initview, which writes to the injected TextViews.
        ViewUtils.inject(this, v);
        initview(v);
        return v;
    }

    @Override
    public void initview(View v) {
        mNameTv.setText(R.string.app_name);
        // Starts empty so the label can still be formatted if the package lookup fails.
        String version = "";
        try {
            // The version comes from the manifest's versionName.
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version fills the format argument of the about_version string, so a version of 2.1
        // appears wherever that string puts its placeholder.
        mVersionTv.setText(getString(R.string.about_version, version));
    }
}
