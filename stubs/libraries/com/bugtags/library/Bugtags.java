// Stands in for the Bugtags crash-report client: does nothing and sends nothing.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;

public class Bugtags {
	public static final int BTGInvocationEventNone = 0;

	public static void start(String appKey, Application app, int event, BugtagsOptions options) {
	}

	public static void setInvocationEvent(int event) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
	}
}
