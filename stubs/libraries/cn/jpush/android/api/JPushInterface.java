// Stands in for the JPush Android client: no push server; init makes a registration id once and
// keeps it in its own preferences.
package cn.jpush.android.api;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debug) {
	}

	/**
	 * Only a local id here; real JPush registers with its server.
	 */
	public static void init(Context context) {
		if (!prefs(context).contains("rid"))
			prefs(context).edit().putString("rid", UUID.randomUUID().toString().replace("-", "").substring(0, 16)).commit();
	}

	public static String getRegistrationID(Context context) {
		return prefs(context).getString("rid", "");
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
