/*
 * Shows a private-message conversation with one other user and sends new messages to that user. On
 * start it reads the partner's id, avatar path and nickname from the Intent, registers a receiver
 * for pushed messages and asks hand to load the history. Each request runs on a SendThread and
 * reports to a Handler built for that call, which forwards the result to hand. Each message
 * becomes an inflated bubble view added to a LinearLayout inside a ScrollView, and each added
 * bubble schedules a delayed scroll to the bottom. A sent message appears only after the server
 * replies with code 1.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecretChatActivity extends Activity {
	/**
	 * The partner's avatar path, used for received bubbles; when it is empty those bubbles show
	 * defaultUser.
	 */
	private String headPath;
	private String toUserId;
	private String nickName;
	private Bitmap defaultUser;
	private EditText chatInputTv;
	private LoadingDialog dialog;
	private SecretReceiver receiver;
	private TextView personNameTv;
	private ScrollView scrollView;
	private LinearLayout container;
	private int page = 0;
	/**
	 * History is always fetched as page 0 with up to 100 messages; page is never changed in this
	 * class.
	 */
	private int size = 100;
	/**
	 * Filled from the server by getChatData and read in reverse order by message 2.
	 */
	private ArrayList<MessageEntity> list = new ArrayList<MessageEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// Opens the soft keyboard as soon as the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		MyApplication app = (MyApplication) getApplicationContext();
		app.add(this);
		personNameTv = (TextView) findViewById(R.id.personNameTv);
		container = (LinearLayout) findViewById(R.id.containerLayout);
		chatInputTv = (EditText) findViewById(R.id.chatInputTv);
		chatInputTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String msg = chatInputTv.getText().toString().trim().replaceAll(" ", "");
					if (Utils.isEmpty(msg)) {
						Utils.showToast(SecretChatActivity.this, "私信内容不能为空", false);
					}else {
						MessageEntity entity = new MessageEntity();
						entity.setContent(msg);
						// getTimeDifference is in seconds, hence the factor 1000L; the long sum is
						// computed before "" turns it into text, for example 1000000 ms plus a
						// difference of 3 gives "1003000".
						entity.setDate(System.currentTimeMillis() + 
								UserSet.getInstance().getTimeDifference() * 1000L + "");
						entity.setUserId(UserSet.getInstance().getUserId());
						entity.setAssUserId(toUserId);
						// This path leaves flowType unset; message 3 sets it to "20" once the
						// server accepts the message.
						chatInputTv.setText("");
						sendMessage(entity);
					}
				}
				return true;
			}
		});
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		defaultUser = app.getDefaultUser();
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		toUserId = getIntent().getStringExtra("id");
		headPath = getIntent().getStringExtra("headPath");
		nickName = getIntent().getStringExtra("nickName");
		personNameTv.setText(nickName);
		receiver = new SecretReceiver();
		// Registered here and unregistered in onDestroy, so pushed messages are handled for the
		// activity's whole lifetime.
		IntentFilter filter = new IntentFilter(Params.SECRETMESSAGE);
		registerReceiver(receiver, filter);
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.clearMemoryCache();
		hand.sendEmptyMessage(1);
	}
	
	/**
	 * Message codes: 0 closes the loading dialog, 1 loads history, 2 shows the loaded history, 3
	 * shows a message the server accepted, 4 scrolls to the bottom.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getChatData();
				break;
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 2:
				// Walks from the last entry to the first, so the response's first entry is added
				// last and ends up at the bottom, where newly sent messages are also appended.
				for (int i = list.size() - 1; i >= 0; i--) {
					addMessage(list.get(i));
				}
				break;
			case 3://发送成功
				MessageEntity message = (MessageEntity) msg.obj;
				message.setFlowType("20");
				addMessage(message);
				break;
			case 4://每次添加一条消息就调用
				// Each addMessage queues message 4 after 500 ms; dropping the pending ones means a
				// batch of bubbles added together, such as the history, scrolls once instead of
				// once per bubble.
				hand.removeMessages(4);
				// Posting makes fullScroll run on a later pass of the main loop instead of inside
				// this handleMessage.
				hand.post(scrollRun);
				break;
			}
			
		};
	};
	
	Runnable scrollRun = new Runnable() {
		
		@Override
		public void run() {
			scrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}
	};
	
	/**
	 * 获取聊天记录
	 */
	public void getChatData() {
		Handler dataHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {//获取成功
							// optJSONObject returns null when data is missing; the chained call
							// then throws and ends in the catch below.
							JSONArray array = json.optJSONObject("data").optJSONArray("content");
							if (array != null && array.length()>0) {
								for (int i = 0; i < array.length(); i++) {
									MessageEntity entity = new MessageEntity();
									JSONObject jo = array.optJSONObject(i);
									entity.setContent(jo.optString("content"));
									entity.setDate(jo.optString("date"));
									// createdTime overwrites the value just taken from date, so
									// the shown time comes from createdTime.
									entity.setDate(jo.optString("createdTime"));
									entity.setAssUserId(jo.optString("assUserId"));
									entity.setUserId(jo.optString("userId"));
									entity.setFlowType(jo.optString("flowType"));
									entity.setId(jo.optString("id"));
									list.add(entity);
								}
								// History is shown only when at least one message came back; the
								// dialog closes either way through message 0.
								hand.sendEmptyMessage(2);
							}
							Log.i("msg", "获取私信成功:" + responseStr);
						}else {
							Log.e("msg", "获取私信失败：" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("msg", "处理私信异常：" + responseStr);
					}
				}else {
					Log.e("msg", "获取私信失败：" + msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			};
		};
		dialog.show();
		String u = Params.URLHEAD + 
				"/privateLetter/findPrivateLetters?userId=" + UserSet.getInstance().getUserId() + 
				"&fromId=" + toUserId + 
				"&page=" + page + "&size=" + size + 
				"&account_id=" + UserSet.getInstance().getAccountId();
		new SendThread(dataHandler, u, "get").start();
		
	}
	
	@SuppressLint("InflateParams")
	public void addMessage(MessageEntity entity) {
		ImageView headImg;
		if ("20".equals(entity.getFlowType())) {//我发出去的
			View sendView = LayoutInflater.from(this).inflate(R.layout.chat_send, null);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			sendView.setLayoutParams(params);
			TextView contentTv = (TextView) sendView.findViewById(R.id.contentTv);
			TextView timeTv = (TextView) sendView.findViewById(R.id.timeTv);
			headImg = (ImageView) sendView.findViewById(R.id.headImg);
			contentTv.setText(entity.getContent());
			timeTv.setText(Utils.formatChatTime(entity.getDate()));
			if (Utils.isEmpty(UserSet.getInstance().getPicPath())) {
				headImg.setImageBitmap(defaultUser);
			}else {
				Utils.display(this, headImg, UserSet.getInstance().getPicPath(), defaultUser);
			}
			container.addView(sendView);
			// Triggers the coalesced scroll handled by message 4.
			hand.sendEmptyMessageDelayed(4, 500);
		}else {
			View fromView = LayoutInflater.from(this).inflate(R.layout.chat_from, null);
			TextView contentTv = (TextView) fromView.findViewById(R.id.contentTv);
			TextView timeTv = (TextView) fromView.findViewById(R.id.timeTv);
			headImg = (ImageView) fromView.findViewById(R.id.headImg);
			contentTv.setText(entity.getContent());
			timeTv.setText(Utils.formatChatTime(entity.getDate()));
			if (Utils.isEmpty(headPath)) {
				headImg.setImageBitmap(defaultUser);
			}else {
				Utils.display(this, headImg, headPath, defaultUser);
			}
			container.addView(fromView);
			hand.sendEmptyMessageDelayed(4, 500);
		}
		// Both sent and received avatars open OtherActivity with toUserId.
		headImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SecretChatActivity.this, OtherActivity.class).putExtra("userId", toUserId));
			}
		});
	}
	
	/**
	 * 发送私信
	 */
	public void sendMessage(final MessageEntity entity) {
		// Forwards the same entity to hand as message 3 only when code is "1"; every reply,
		// including failures, then sends 0 to close the dialog.
		Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Message message = hand.obtainMessage();
							message.obj = entity;
							message.what = 3;
							message.sendToTarget();
							Log.i("msg", "私信发送成功:" + responseStr);
						}else {
							Log.e("msg", "发送私信失败:" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					Log.e("msg", "发送私信失败:" + msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			};
		};
		dialog.show();
		// The content and the sender's name are URL-encoded and the ids are appended as they are;
		// although the request is a POST, all fields travel in the query string.
		String u = Params.URLHEAD + 
				"/privateLetter/sendPrivateLetter?" +
				"fromId=" + UserSet.getInstance().getUserId() + 
				"&toId=" + toUserId + 
				"&content=" + encodeParam(entity.getContent()) + 
				"&account_id=" + UserSet.getInstance().getAccountId() + 
				"&fromNikeName=" + encodeParam(UserSet.getInstance().getUserName());
		new SendThread(myHandler, u, "post").start();
	}
	
	/**
	 * A null value becomes the text "null" through String.valueOf; Java always supports UTF-8, so
	 * the fallback is not expected to run.
	 */
	private static String encodeParam(String value) {
		String s = String.valueOf(value);
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * Button handler; besides the empty check it rejects any ASCII or full-width punctuation
	 * listed in regEx, a check the keyboard send action does not make.
	 */
	public void send(View v) {
		String msg = chatInputTv.getText().toString().trim().replaceAll(" ", "");
		if (Utils.isEmpty(msg)) {
			Utils.showToast(this, "私信内容不能为空", false);
		}else {
			String regEx = "[`~@#$%^&*()+=|{}':;'\\[\\].<>/~@#￥%&*（）——+|{}【】‘；：”“’]";//特殊字符
			Pattern p = Pattern.compile(regEx);  
			Matcher m = p.matcher(msg);
			if (m.find()) {
				Utils.showToast(this, "评论不能包含特殊字符哦~", false);
			}else {
				MessageEntity entity = new MessageEntity();
				entity.setContent(msg);
				entity.setDate(System.currentTimeMillis() + 
						UserSet.getInstance().getTimeDifference() * 1000L + "");
				entity.setUserId(UserSet.getInstance().getUserId());
				entity.setAssUserId(toUserId);
				// Set here and again by message 3 after a successful send.
				entity.setFlowType("20");
				chatInputTv.setText("");
				sendMessage(entity);
			}
		}
	}
	
	public void goBack(View v) {
		finish();
	}
	
	class SecretReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context arg0, Intent it) {
			// Handles only Params.SECRETMESSAGE broadcasts and shows a message only when its
			// assUserId matches this conversation's partner.
			if (it.getAction().equals(Params.SECRETMESSAGE)) {
				MessageEntity msg = (MessageEntity) it.getExtras().getSerializable("entity");
				if (msg != null) {
					if (toUserId.equals(msg.getAssUserId())) {
						addMessage(msg);
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("发私信页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("发私信页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate; afterwards the image loader's memory cache is
		// cleared and the VM is asked to collect garbage.
		unregisterReceiver(receiver);
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.clearMemoryCache();
		System.gc();
	}
}
