// Replaces the SVProgressHUD library: a small dialog over the activity, a spinner or a status text
// with a mark of its kind; a status closes itself after a second. One HUD shows at a time.
package com.bigkoo.svprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SVProgressHUD {
	private static Dialog current;

	public static void show(Context context) {
		open(context, new ProgressBar(context));
	}

	public static void showInfoWithStatus(Context context, String status) {
		showStatus(context, status, android.R.drawable.ic_dialog_info);
	}

	public static void showSuccessWithStatus(Context context, String status) {
		showStatus(context, status, android.R.drawable.checkbox_on_background);
	}

	public static void showErrorWithStatus(Context context, String status) {
		showStatus(context, status, android.R.drawable.ic_dialog_alert);
	}

	/** Closes what shows, whichever context opened it. */
	public static void dismiss(Context context) {
		if (current != null) current.dismiss();
		current = null;
	}

	/** The TextView holds exactly the status; the mark is its left drawable. */
	private static void showStatus(Context context, String status, int mark) {
		TextView text = new TextView(context);
		text.setText(status);
		text.setPadding(32, 32, 32, 32);
		text.setCompoundDrawablePadding(16);
		text.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
		final Dialog d = open(context, text);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				d.dismiss();
				if (current == d) current = null;
			}
		}, 1000);
	}

	private static Dialog open(Context context, View content) {
		dismiss(context);
		Dialog d = new Dialog(context);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(content);
		d.show();
		return current = d;
	}
}
