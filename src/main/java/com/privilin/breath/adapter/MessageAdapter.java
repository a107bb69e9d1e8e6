/*
 * Renders private-message conversation rows from MessageListItem: avatar, nickname, last message,
 * time and an unread counter badge. A nonzero counter draws the name and message in
 * seedingTextColor and shows the badge; zero draws them in blackText and hides it. A tap opens
 * SecretChatActivity for that conversation and restyles the row as read. A long press posts a
 * message to the caller's Handler.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.activities.SecretChatActivity;
import com.privilin.breath.entities.MessageListItem;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
	
	private ArrayList<MessageListItem> list;
	private Context context;
	private int blackText;
	private Handler handler;
	private int seedingTextColor;
	private MyApplication app;

	public MessageAdapter(Context context, ArrayList<MessageListItem> list, Handler handler) {
		this.list = list;
		this.context = context;
		this.handler = handler;
		// Both colours are resolved once here instead of on every row.
		seedingTextColor = context.getResources().getColor(R.color.seedingTextColor);
		blackText = context.getResources().getColor(R.color.blackText);
		app = (MyApplication) context.getApplicationContext();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MessageListItem message = list.get(position);
		// A new row is inflated on every call and convertView is ignored, so the listeners below
		// capture this row's views, item and position.
		final View view = LayoutInflater.from(context).inflate(R.layout.message_list_item, null);
		// The height is 72 dp converted to pixels: at density 2.0 that gives 144 px; the width is
		// the full screen.
		view.setLayoutParams(new AbsListView.LayoutParams(app.getScreenWidth(), (int)(72 * app.getDensity())));
		ImageView headImg = (ImageView) view.findViewById(R.id.headImg);
		final TextView numberTv = (TextView) view.findViewById(R.id.numberTv);
		final TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
		final TextView contentTv = (TextView) view.findViewById(R.id.contentTv);
		TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
		
		if(Utils.isEmpty(message.getHeadPath())){
			headImg.setImageBitmap(app.getDefaultUser());
		}else{
			Utils.display(context, headImg, message.getHeadPath(),app.getDefaultUser());
		}
		if(message.getPrivateLetterTipCounter() == 0){
			nameTv.setTextColor(blackText);
			contentTv.setTextColor(blackText);
			numberTv.setVisibility(View.GONE);
		}else{
			nameTv.setTextColor(seedingTextColor);
			contentTv.setTextColor(seedingTextColor);
			numberTv.setVisibility(View.VISIBLE);
			numberTv.setText(message.getPrivateLetterTipCounter()+"");
		}
		nameTv.setText(message.getNickName());
		contentTv.setText(message.getLastPriveteContent());
		timeTv.setText(Utils.daysFromNow(message.getTime()));
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Besides the id, the avatar path and nickname are passed so the chat screen can
				// show them.
				context.startActivity(new Intent(context,//私信界面
						SecretChatActivity.class).putExtra("id", message.getId())
						.putExtra("headPath", message.getHeadPath())
						.putExtra("nickName", message.getNickName()));
				
				// Only this row's views are restyled; the item's counter is left unchanged, so the
				// next getView for it draws from the model again.
				nameTv.setTextColor(blackText);
				contentTv.setTextColor(blackText);
				numberTv.setVisibility(View.GONE);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Returning false leaves the event unconsumed when the list is empty.
				if(list.size() == 0){
					return false;
				}else{
					// handler is used without a null check, so long presses need a non-null
					// Handler from the constructor; it receives what 5 with the row position in
					// arg1.
					Message msg = handler.obtainMessage();
					msg.what = 5;
					msg.arg1 = position;
					msg.sendToTarget();
					return true;
				}
			}
		});
		
		return view;
	}

}
