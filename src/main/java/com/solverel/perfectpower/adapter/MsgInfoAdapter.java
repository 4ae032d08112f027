/*
 * Binds a list of message models into rows of the part_msg_normal layout for a list view. getView
 * inflates a row once, caches its child views in a Viewholder stored as the row's tag, and on each
 * bind resets visibilities, fills the title, date and info text, and picks the row icon from the
 * message's type and read flag. The list reference is held, not copied, so edits to the caller's
 * list appear once the adapter is notified of the change.
 */
package com.solverel.perfectpower.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.model.MsgModel;
import com.solverel.perfectpower.view.CircleImageView;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class MsgInfoAdapter extends CommonListAdapter<MsgModel> {

	/**
	 * Backing data; when null, getCount reports 0, so getView is never reached with a null list.
	 */
	protected ArrayList<MsgModel> mList;
	private Context mContext;
	private String beforetext;
	private String type;

	/**
	 * The type argument is only stored in this class; the context is kept for inflating rows.
	 */
	public MsgInfoAdapter(Context context, ArrayList<MsgModel> UserMsgList,String type) {
		super(context);
		mContext = context;
		mList = UserMsgList;
		this.type=type;
	}

	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList != null ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are inserted or reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		Viewholder vh;
		if (convertview == null) {
			convertview = LayoutInflater.from(mContext).inflate(
					R.layout.part_msg_normal, null);
			vh = new Viewholder();
			vh.image = (ImageView) convertview
					.findViewById(R.id.part_msg_image);
			vh.avatar = (CircleImageView) convertview
					.findViewById(R.id.part_msg_avatar);
			vh.title = (TextView) convertview
					.findViewById(R.id.part_msg_title);
			vh.info = (TextView) convertview.findViewById(R.id.part_msg_info);
			vh.time = (TextView) convertview.findViewById(R.id.part_msg_time);
			vh.main = (TextView) convertview.findViewById(R.id.part_msg_main);
			// The tag lets recycled rows skip the findViewById lookups on later binds.
			convertview.setTag(vh);
		} else {
			vh = (Viewholder) convertview.getTag();
		}
		// Visibility is reset on every bind because a recycled row may carry settings from an
		// earlier message; avatar and main stay hidden in this adapter.
		vh.image.setVisibility(View.VISIBLE);
		vh.main.setVisibility(View.GONE);
		vh.avatar.setVisibility(View.GONE);
		vh.title.setVisibility(View.VISIBLE);
		vh.info.setVisibility(View.VISIBLE);
		vh.time.setVisibility(View.VISIBLE);
		vh.title.setText(mList.get(position).getTitle());
		vh.time.setText(mList.get(position).getCreateDate());
		vh.info.setText(mList.get(position).getInfo());
		// Type "1" selects the function-notice icons; any other type value selects the
		// official-message icons.
		if(mList.get(position).getType().equals("1"))
		{//功能通知
			// isRead "0" picks the unread drawable and "1" the read one; any other value sets
			// nothing, so the row keeps the background it had before recycling.
			if(mList.get(position).getIsRead().equals("0"))
			{
				vh.image
				.setBackgroundResource(R.drawable.message_function_noread);
			}else if(mList.get(position).getIsRead().equals("1")){
				vh.image
				.setBackgroundResource(R.drawable.message_function);
			}
		}else{//官方消息
			if(mList.get(position).getIsRead().equals("0"))
			{
				vh.image.setBackgroundResource(R.drawable.message_official_noread);
			}else if(mList.get(position).getIsRead().equals("1")){
				vh.image
				.setBackgroundResource(R.drawable.message_official);
			}
		}

		return convertview;
	}

	class Viewholder {
		ImageView image;
		CircleImageView avatar;
		TextView title;
		TextView info;
		TextView time;
		TextView main;
	}

	@Override
	public void setimage(String url, ImageView img, int num) {

	}

	@Override
	public void setimage(String url, ImageView img, int defaltbgrecours,
			int displayedbgrecours) {

	}
}
