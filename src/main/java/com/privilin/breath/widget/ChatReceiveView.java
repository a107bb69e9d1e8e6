/*
 * Builds one incoming chat bubble by inflating the chat_from layout and filling its avatar, text
 * and time from the constructor arguments. The filled item is then added as this LinearLayout's
 * only child.
 */
package com.privilin.breath.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.R;

@SuppressLint("InflateParams")
/**
 * 聊天消息显示
 */
public class ChatReceiveView extends LinearLayout {
	private Context context;
	private String content;
	private String time;
	private Bitmap bitmap;

	public ChatReceiveView(Context context, String content, String time, Bitmap bitmap) {
		super(context);
		this.context = context;
		this.content = content;
		this.time = time;
		this.bitmap = bitmap;
		initView();
	}

	public void initView() {
		// The layout is inflated with no parent, so the root's XML layout params are dropped and
		// addView gives the item LinearLayout's default wrap-content params.
		RelativeLayout chatItem = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.chat_from, null);
		ImageView headImg = (ImageView) chatItem.findViewById(R.id.headImg);
		TextView contentTv = (TextView) chatItem.findViewById(R.id.contentTv);
		TextView timeTv = (TextView) chatItem.findViewById(R.id.timeTv);
		headImg.setImageBitmap(bitmap);
		contentTv.setText(content);
		timeTv.setText(time);
		addView(chatItem);
	}
}
