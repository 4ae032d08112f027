/*
 * Opens the main screen, forwarding the broadcast's extras, when a push notification is tapped;
 * other actions are ignored.
 */
package com.solverel.perfectpower.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/**
 * 点击推送通知后打开主页面(消息页)
 * @ClassName PushReceiver
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			// NEW_TASK is required because a receiver's Context is not an activity.
			context.startActivity(new Intent(context, MainActivity.class).putExtras(intent)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
