/*
 * Base FragmentActivity with the same setup as the plain base activity: in onCreate it locks
 * portrait and caches itself, the context, the application singleton and the stored user id, and
 * it adds start-activity and toast helpers. Resume, pause and touch events are passed to Bugtags.
 * The CommandInterface hooks are empty except closekey, which hides the soft keyboard.
 */
package com.solverel.perfectpower.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bugtags.library.Bugtags;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

/**
 * FragmentActivity 基类
 * @ClassName BaseFragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity implements OnClickListener,CommandInterface
{
    /*当前Activity*/
    public Activity mActivity;
    
    /*上下文对象*/
    public Context  mContext;
    
    /*Application对象*/
    public PerfectPowerApplication mApplication;
    
    /**
     * userid comes from shared preferences, defaulting to an empty string; token is not set in
     * this class.
     */
    public String userid,token;

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        // Applied before any subclass layout work so every screen built on this base is
        // portrait-only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity=this;
        mContext=this;
        // The application's onCreate runs before any activity, so the singleton is already
        // assigned here.
        mApplication=PerfectPowerApplication.getInstance();
        userid = SharedPreferencesUtils.getString(mContext, "solverelUserId", "");
    }
    
    /**
     * activity跳转(不传值)
     */
    public <T>void startActivity(Class<T> class1){
        // Builds an explicit intent with no extras for the given class.
        startActivity(new Intent(this, class1));
    }
    
    /**
     * activity跳转(传值)
     */
    public <T>void startActivity(Class<T> class1,String key,String str){
    	// Uses mContext, which is this activity, so it matches the no-extra overload apart from
    	// the single string extra.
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
	 * @see com.solverel.perfectpower.base.CommandInterface#initview()
	 */
	@Override
	public void initview() {
		
	}

	/* (non-Javadoc)
	 * @see com.solverel.perfectpower.base.CommandInterface#setclick()
	 */
	@Override
	public void setclick() {
		
	}

	/* (non-Javadoc)
	 * @see com.solverel.perfectpower.base.CommandInterface#inputlistener()
	 */
	@Override
	public void inputlistener() {
		
	}

	/* (non-Javadoc)
	 * @see com.solverel.perfectpower.base.CommandInterface#initdata()
	 */
	@Override
	public void initdata() {
		
	}

	/* (non-Javadoc)
	 * @see com.solverel.perfectpower.base.CommandInterface#closekey()
	 */
	@Override
	public void closekey() {
		// Null when the window has no decor yet; then nothing is hidden.
		View view =getWindow().peekDecorView();
		if(view!=null){
			InputMethodManager inputmanger=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the onPause call so Bugtags sees each foreground span of the activity.
		Bugtags.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Bugtags.onPause(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#dispatchTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Recorded before dispatch so touches consumed by child views still reach Bugtags.
		Bugtags.onDispatchTouchEvent(this, ev);
		return super.dispatchTouchEvent(ev);
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		
	}
}
