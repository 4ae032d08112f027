/*
 * Base list adapter that keeps a Context so subclasses can size row items as a fraction of the
 * screen width.
 */
package com.solverel.perfectpower.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * 列表适配器基类
 */
public abstract class CommonListAdapter<T> extends BaseAdapter implements AdapterMethod {

	private Context context;

	public CommonListAdapter(Context context) {
		this.context = context;
	}

	/** 屏幕宽度的length分之一 */
	@Override
	public int getmyw(int length) {
		// Integer division: a 1080-pixel-wide screen with length 4 gives 270, and length 0 throws.
		return context.getResources().getDisplayMetrics().widthPixels / length;
	}
}
