/*
 * Hosts a WebFragment for the title and URL passed as the "solverelWebTitle" and "solverelWebUrl"
 * intent extras. onCreate calls initdata, which builds the fragment only when the title equals the
 * accessories or FAQ string and then adds it to web_LL.
 */
package com.solverel.perfectpower.main.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lidroid.xutils.ViewUtils;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.base.BaseFragmentActivity;

/**
 * 用来显示faq和accessories的界面
 */
public class WebBaseAvtivity extends BaseFragmentActivity {

    private FragmentTransaction transaction;
    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        ViewUtils.inject(this);
        initdata();
    }

    @Override
    public void initdata() {
        title = getIntent().getStringExtra("solverelWebTitle");
        url = getIntent().getStringExtra("solverelWebUrl");
        FragmentManager manager = getSupportFragmentManager();
        transaction = manager.beginTransaction();

        Fragment add = null;
        // Any other title leaves add null, so the transaction begun above is never committed and
        // the container stays empty.
        if (getString(R.string.more_accessories).equals(title)) {
            add = new WebFragment().newInstance(title, url);
        } else if (getString(R.string.more_faq).equals(title)) {
            add = new WebFragment().newInstance(title, url);
        }

        // After recreation the fragment manager has restored the page already.
        if (add != null && manager.findFragmentById(R.id.web_LL) == null) {
            transaction.add(R.id.web_LL, add);
            transaction.commit();
        }
    }
}
