/*
 * Base support Fragment mirroring the base activity: onCreate caches the host activity as both
 * activity and context, plus the application singleton and the stored user id, and the helpers
 * start activities and show toasts through that cached context. The view, click, input and data
 * hooks are empty for subclasses to override; closekey hides the soft keyboard of the host window.
 */
package com.solverel.perfectpower.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.solverel.perfectpower.util.SharedPreferencesUtils;

/**
 * Fragment基类
 * @ClassName BaseFragment
 */
public class BaseFragment extends Fragment implements OnClickListener{
    /*当前Activity*/
    public Activity mActivity;
    
    /*上下文对象*/
    public Context  mContext;
    
    /*Application对象*/
    public PerfectPowerApplication mApplication;
    
    public String userid,token;

    @Override
    public void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        // The fragment is already attached when onCreate runs, so getActivity is non-null here;
        // mContext holds the same activity.
        mActivity=getActivity();
        mContext=getActivity();
        mApplication=PerfectPowerApplication.getInstance();
        userid = SharedPreferencesUtils.getString(mContext, "solverelUserId", "");
    }
        
    /**
     * activity跳转
     */
    public <T>void startActivity(Class<T> class1){
        // Fragment.startActivity goes through the host activity, so this works only while the
        // fragment is attached.
        startActivity(new Intent(mContext, class1));
    }
    
    public <T>void startActivity(Class<T> class1,String key,String str){
    	Intent tonew = new Intent(mContext, class1);
    	tonew.putExtra(key, str);
        startActivity(tonew);
    }
    
    /**
     * show提示框
     */
    public void showToast(String message) {
    	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
	}

	/**
	 * Takes the inflated root view, unlike the no-argument activity version, so lookups can run
	 * against it.
	 */
	public void initview(View view) {
		
	}

	public void setclick() {
		
	}

	public void inputlistener() {
		
	}

	public void initdata() {
		
	}

	public void closekey() {
		// getActivity is called again here, so closekey must run while the fragment is attached.
		View view =getActivity().getWindow().peekDecorView();
		if(view!=null){
			InputMethodManager inputmanger=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
	}
}
