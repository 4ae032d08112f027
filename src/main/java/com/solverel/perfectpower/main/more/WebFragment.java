/*
 * Shows one web page with a title bar. newInstance packs the title and URL into the fragment's
 * arguments. onCreateView injects the views, then initdata reads the arguments, initview sets the
 * title and loads the page, and setclick wires the back button. initdata must run before initview,
 * because initview reads title and web.
 */
package com.solverel.perfectpower.main.more;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragment;

public class WebFragment extends BaseFragment {

    @ViewInject(R.id.part_titlebar_center_text)  private TextView mTitleTv;
    @ViewInject(R.id.part_titlebar_left_imagebtn)  private ImageButton mBackBtn;
    @ViewInject(R.id.fragment_web_view)
    private WebView mWeb;

    /**
     * These argument keys are shared by newInstance and initdata. Changing one without the other
     * loses the values.
     */
    private  static String Title = "WebTitle";
    private  static String Web = "WebUrl";

    private String title;
    private String web;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        ViewUtils.inject(this, v);
        initdata();
        initview(v);
        setclick();
        return v;
    }


    //实例化
    public WebFragment newInstance(String title, String web){
        Bundle bundle = new Bundle();
        bundle.putString(Title, title);
        bundle.putString(Web, web);
        WebFragment fragment = new WebFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void initdata() {
        Bundle bundle = getArguments();
        // Without arguments, title and web stay null.
        if(bundle != null) {
            title = bundle.getString(Title);
            web =  bundle.getString(Web);
        }
    }

    @Override
    public void initview(View v) {
        mTitleTv.setText(title);
        mBackBtn.setBackgroundResource(R.drawable.all_back);

        WebSettings  webSettings = mWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);  //设置支持JavaScript,
        webSettings.setUseWideViewPort(true);
        //支持缩放
        mWeb.getSettings().setSupportZoom(true);
        mWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        mWeb.getSettings().setBuiltInZoomControls(true);//是否显示缩放按钮，默认false

        // Links followed after this first load are handled by the WebViewClient set below.
        mWeb.loadUrl(web);

        //设置图片自适应屏幕大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        mWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });


    }

    @Override
    public void setclick() {
        mBackBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.part_titlebar_left_imagebtn:
                // Back closes the whole host activity rather than removing only this fragment.
                getActivity().finish();
                break;
        }
    }
}
