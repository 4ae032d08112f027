/*
 * Static helpers that show AlertDialogs and hand the user's choice to a listener: one OK button, a
 * Cancel and OK pair, a single-line text input, or a list of items. Every dialog except the list
 * one is not cancelable, so the user must press a button, and exactly one listener method runs.
 */
package com.solverel.perfectpower.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * 提示框
 */
public class Dialog {

	public interface DialogClickListener {
		void confirm();

		void cancel();
	}

	public interface DialogInputClickListener {
		void confirm(String result);

		void cancel();
	}

	public interface DialogItemClickListener {
		void confirm(String result);
	}

	/** 一个按钮，带图标和标题 */
	public static void showRadioDialog(Context context, int icon, String title, String msg,
			final DialogClickListener listener) {
		radio(context, msg, listener).setIcon(icon).setTitle(title).show();
	}

	/** 一个按钮 */
	public static void showRadioDialog(Context context, String msg, DialogClickListener listener) {
		radio(context, msg, listener).show();
	}

	private static AlertDialog.Builder radio(Context context, String msg, final DialogClickListener listener) {
		// Only a positive button exists, so this dialog never calls listener.cancel; listener must
		// be non-null or the click throws.
		return new AlertDialog.Builder(context).setMessage(msg).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.confirm();
					}
				});
	}

	/** 取消、确定两个按钮 */
	public static void showSelectDialog(Context context, String title, String msg, String cancelText,
			String confirmText, final DialogClickListener listener) {
		// The negative button maps to cancel and the positive to confirm, whatever texts are
		// passed in.
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setCancelable(false)
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.cancel();
					}
				}).setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.confirm();
					}
				}).show();
	}

	/** 输入框，确定时返回输入内容 */
	public static void showSelectDialog(Context context, final DialogInputClickListener listener) {
		// The EditText is final so the OK handler can read it when pressed; confirm receives the
		// text as typed, which may be empty.
		final EditText input = new EditText(context);
		input.setSingleLine();
		new AlertDialog.Builder(context).setView(input).setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.cancel();
					}
				}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.confirm(input.getText().toString());
					}
				}).show();
	}

	/** 列表选择，返回选中的项 */
	public static void showListDialog(Context context, String title, final String[] items,
			final DialogItemClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into items, so confirm gets the chosen string itself;
						// this dialog is cancelable, and closing it with Back calls no listener
						// method.
						listener.confirm(items[which]);
					}
				}).show();
	}
}
