/*
 * Base Activity that locks the screen to portrait and caches itself, the application singleton and
 * the stored user id on creation, then offers shortcuts for starting activities and showing short
 * toasts. Resume, pause and every touch event are forwarded to Bugtags so sessions and user steps
 * are recorded. The CommandInterface hooks are empty except closekey, which hides the soft
 * keyboard; subclasses override the rest.
 */
package com.solverel.perfectpower.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.bugtags.library.Bugtags;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

/**
 * Activity基类
 * @ClassName BaseActivity
 */
public class BaseActivity extends Activity implements OnClickListener,CommandInterface
{
    /*当前Activity*/
    public Activity mActivty;
    
    /*上下文对象*/
    public Context  mContext;
    
    /*Application对象*/
    public PerfectPowerApplication mApplication;
    
    /**
     * userid is read from shared preferences in onCreate and is an empty string when no id is
     * stored; token is not assigned in this class.
     */
    public String userid,token;

    @Override
    protected void onCreate(Bundle arg0)
    {
        super.onCreate(arg0);
        // Set here so every subclass is portrait-only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivty=this;
        mContext=this;
        // Works because the platform runs the application's onCreate, which assigns the singleton,
        // before any activity is created.
        mApplication=PerfectPowerApplication.getInstance();
        userid = SharedPreferencesUtils.getString(mContext, "solverelUserId", "");
    }
    
    /**
     * activity跳转(不传值)
     */
    public <T>void startActivity(Class<T> class1){
        // The type parameter lets any activity class be passed as the target.
        startActivity(new Intent(this, class1));
    }
    
    /**
     * activity跳转(传值)
     */
    public <T>void startActivity(Class<T> class1,String key,String str){
    	// Attaches one string extra under key; the target reads it back with getStringExtra(key).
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
		// peekDecorView returns null when no window decor exists yet, in which case there is no
		// window to hide a keyboard from.
		View view =getWindow().peekDecorView();
		if(view!=null){
			InputMethodManager inputmanger=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Flag 0 hides the keyboard however it was shown.
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Bugtags needs each resume and pause to know which activity is in the foreground.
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
		// Handed to Bugtags before super so the touch is recorded even when a view consumes it.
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
