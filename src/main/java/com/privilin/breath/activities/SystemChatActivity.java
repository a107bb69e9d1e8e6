/*
 * Shows the current user's system messages as a read-only chat thread. onCreate hides the input
 * bar and loads the logo to serve as every message's avatar. It then sends message 1 to hand,
 * which calls getChatData; that shows the dialog and starts a GET SendThread for page 0 of up to
 * 100 messages. The reply handler parses each entry into a MessageEntity appended to list. It then
 * asks hand to render the list (2) or show the empty label (3), and sends 0 to dismiss the dialog.
 * addMessage inflates one incoming-style row per message and appends it to container.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.MessageEntity;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemChatActivity extends Activity {
	private LinearLayout container;
	private RelativeLayout bottomLayout;
	private ScrollView scrollView;
	private TextView noMessageTv;
	private Bitmap fromBitmap;
	private LoadingDialog dialog;
	/**
	 * page and size are sent unchanged with every request; nothing in this class changes them.
	 */
	private int page=0;
	private int size=100;
	/**
	 * Filled by the reply handler in server order and read back to front when rendering.
	 */
	private ArrayList<MessageEntity> list=new ArrayList<MessageEntity>();
	private TextView personNameTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		MyApplication app=(MyApplication)getApplicationContext();
		app.add(this);
		scrollView=(ScrollView)findViewById(R.id.scrollView);
		noMessageTv=(TextView)findViewById(R.id.noMessageTv);
		personNameTv=(TextView)findViewById(R.id.personNameTv);
		container=(LinearLayout)findViewById(R.id.containerLayout);
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		personNameTv.setText("系统消息");
		bottomLayout=(RelativeLayout)findViewById(R.id.bottomLayout);
		bottomLayout.setVisibility(View.GONE);
		fromBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.logo);
		
		// Loading goes through the handler rather than a direct call, so it runs after onCreate
		// has returned.
		hand.sendEmptyMessage(1);
		
	}
	
	Handler hand=new Handler(){

		@Override
		public void handleMessage(Message msg) {
		
			switch (msg.what) {
			case 1:
				getChatData();
				break;
			case 0:
				//完成加载圈
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case 2:
				// Walks from the last index to the first, so entries A, B, C returned by the
				// server appear as rows C, B, A from top to bottom.
				for(int i=list.size()-1;i>=0;i--){
					addMessage(list.get(i));
				}
				break;
			case 3:
				scrollView.setVisibility(View.GONE);
				noMessageTv.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	
	public void getChatData(){
			Handler dataHander=new Handler(){
				public void handleMessage(Message msg) {
					if(msg.what==Params.SUCCESS){
						String responseStr=msg.obj.toString();
						try {
							JSONObject json=new JSONObject(responseStr);
							// When code is absent, optString yields something other than "1", so
							// such a reply is only logged.
							String code=json.optString("code");
							if("1".equals(code)){
								JSONArray array=json.optJSONArray("data");
								// A missing or empty data array is treated as having no messages
								// and switches to the empty label.
								if(array!=null&&array.length()>0){
									for (int i = 0; i < array.length(); i++) {
										MessageEntity message=new MessageEntity();
										JSONObject jo=array.optJSONObject(i);
										message.setContent(jo.optString("content"));
										message.setAssUserId(jo.optString("fromId"));
										message.setUserId(jo.optString("toId"));
										message.setId(jo.optString("id"));
										message.setCreatedTime(jo.optString("createdTime"));
										list.add(message);
									}
									hand.sendEmptyMessage(2);
								}else{
									//没有消息
									hand.sendEmptyMessage(3);
								}
								Log.i("msg","获取系统成功:"+responseStr);
							}else{
								Log.e("msg", "获取系统失败："+responseStr);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("msg", "处理系统异常："+responseStr);
						}
					}else{
						Log.e("msg", "获取系统失败："+msg.obj.toString());
					}
					// Sent after either branch, so the dialog closes whether or not parsing
					// succeeded.
					hand.sendEmptyMessage(0);
				}
			};
		dialog.show();
		String url=Params.URLHEAD+"/realUser/getMySysMsgTips"+"?userId="
		+UserSet.getInstance().getUserId()+"&page="+page+"&size="+size+"&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(dataHander,url,"get").start();
	}
	
	
	@SuppressLint("InflateParams")
	public void addMessage(MessageEntity message){
		// Inflated without a parent; the row gets its layout params when addView attaches it to
		// container.
		View fromView=LayoutInflater.from(this).inflate(R.layout.chat_from, null);
		TextView contentTv=(TextView)fromView.findViewById(R.id.contentTv);
		TextView timeTv=(TextView)fromView.findViewById(R.id.timeTv);
		ImageView headImg=(ImageView)fromView.findViewById(R.id.headImg);
		String content=message.getContent();
		// Only the first occurrence of the phrase is styled: start comes from indexOf and end adds
		// its length, e.g. the phrase at index 5 spans 5 to 9.
		if(content.contains("收货地址")){
			int start=content.indexOf("收货地址");
			int end=start+"收货地址".length();
			SpannableString spanStr=new SpannableString(content);
			ClickableSpan cspan=new ClickableSpan(){

				@Override
				public void onClick(View widget) {
				}
				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					// Draws the phrase in the link color with an underline so it reads as a link.
					ds.setColor(getResources().getColor(R.color.linkColor));
					ds.setUnderlineText(true);
				}
			};
			spanStr.setSpan(cspan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			contentTv.setText(spanStr);
			contentTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SystemChatActivity.this,AddressActivity.class));
				}
			});
		}else{
			contentTv.setText(content);
		}
		// createdTime is handed to Utils.formatChatTime exactly as received from the server.
		timeTv.setText(Utils.formatChatTime(message.getCreatedTime()));
		// Every row shares the single logo bitmap decoded in onCreate.
		headImg.setImageBitmap(fromBitmap);
		container.addView(fromView);
	}

	public void goBack(View view){
		finish();
	}
	//发送
	public void send(View view){
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("系统消息页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("系统消息页面");
		MobclickAgent.onPause(this);
	}
}
