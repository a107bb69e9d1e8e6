/*
 * Report screen for a live room. The user toggles any of four preset reasons and may add free
 * text. doSend joins the checked labels, each followed by a comma, appends the typed text with all
 * spaces removed, and posts it with the user's id, name and the roomId extra from the launching
 * intent. A self-reposting Runnable reads the edit field every 500 ms and sends its length to
 * `hand` as what 3 to update the "n/140" counter until back or onDestroy removes it. The request
 * handler reports through `hand`: 1 for success and finish, 0 for a network check, 2 to close the
 * dialog.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ComplainActivity extends Activity implements View.OnClickListener {
	private TextView titleTv;// 标题
	private EditText suggestEdit;
	private CheckedTextView radioBtn1;
	private CheckedTextView radioBtn2;
	private CheckedTextView radioBtn3;
	private CheckedTextView radioBtn4;
	private TextView textNoTv;// 已输入字数的提示框
	private LoadingDialog dialog;
	/**
	 * Read once from the "roomId" intent extra and sent as "liveRoomId"; it may be null if the
	 * caller omitted it.
	 */
	private String roomId;//房间号id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest);
		
		MyApplication app=(MyApplication) getApplicationContext();
		app.add(this);

		roomId=getIntent().getStringExtra("roomId");
		titleTv = (TextView) findViewById(R.id.titleTv);
		titleTv.setText("举报");

		suggestEdit = (EditText) findViewById(R.id.suggestEdit);
		textNoTv = (TextView) findViewById(R.id.textNoTv);
		radioBtn1 = (CheckedTextView) findViewById(R.id.radioBtn1);
		radioBtn2 = (CheckedTextView) findViewById(R.id.radioBtn2);
		radioBtn3 = (CheckedTextView) findViewById(R.id.radioBtn3);
		radioBtn4 = (CheckedTextView) findViewById(R.id.radioBtn4);

		radioBtn1.setOnClickListener(this);
		radioBtn2.setOnClickListener(this);
		radioBtn3.setOnClickListener(this);
		radioBtn4.setOnClickListener(this);

		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		// Starts the counter polling loop. It keeps reposting itself, so it must be removed on
		// exit (see onKeyDown and onDestroy).
		hand.postDelayed(run, 500);// 每500毫秒刷新一次已输入字数
	}

	/**
	 * 返回上一页面
	 * 
	 * @param v
	 */
	public void goBack(View v) {
		finish();
	}

	public void doSend(View v) {
		// With reasons 1 and 3 checked and the text "a b", content becomes "label1,label3,ab". A
		// trailing comma remains when no text is typed.
		String content="";
		if(radioBtn1.isChecked()){
			content+=radioBtn1.getText().toString()+",";
		}
		if(radioBtn2.isChecked()){
			content+=radioBtn2.getText().toString()+",";
		}
		if(radioBtn3.isChecked()){
			content+=radioBtn3.getText().toString()+",";
		}
		if(radioBtn4.isChecked()){
			content+=radioBtn4.getText().toString()+",";
		}
		String inputContent=suggestEdit.getText().toString().trim().replaceAll(" ", "");
		content+=inputContent;
		
		// Empty only when no reason is checked and the text, after removing spaces, is empty.
		if(TextUtils.isEmpty(content)){
			Utils.showToast(this,"请输入获取选择反馈内容", false);
			return;
		}
		
		Handler send=new Handler(){
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				// Whatever the result, what 2 below closes the dialog. A non-success response also
				// triggers Utils.checkNetWork through what 0.
				if(msg.what==Params.SUCCESS){
					String responseStr=msg.obj.toString().trim();
					try {
						JSONObject json=new JSONObject(responseStr);
						// getString throws if "code" or "content" is missing. The catch below then
						// shows a failure toast.
						String code=json.getString("code");
						String content=json.getString("content");
						// Code "1" shows the success toast and finishes through `hand`. Any other
						// code shows the server's "content" text.
						if("1".equals(code)){
							hand.sendEmptyMessage(1);
						}else{
							Utils.showToast(ComplainActivity.this, content, false);
							Log.e("msg", "反馈失败："+content);
						}
						
					} catch (JSONException e) {
						Utils.showToast(ComplainActivity.this, "举报失败", false);
						e.printStackTrace();
					}
				}else{
					hand.sendEmptyMessage(0);
				}
				hand.sendEmptyMessage(2);
			};
		};
		// Dialog shown only after the empty-content check, so an early return never leaves it
		// open.
		dialog.show();
		String url=Params.URLHEAD+"/complainServer/complain?account_id="+UserSet.getInstance().getAccountId();
		JSONObject jobj=new JSONObject();
		try {
			jobj.put("userId", UserSet.getInstance().getUserId());
			jobj.put("liveRoomId", roomId);
			jobj.put("content", content);
			jobj.put("userName", UserSet.getInstance().getUserName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new SendThread(send, url, "post", jobj).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Stops the polling loop before finishing; the key still goes on to super.onKeyDown.
			hand.removeCallbacks(run);
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("举报页面");// 统计页面
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("举报页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the dialog if a request is still pending when the activity is destroyed, and
		// stops the polling loop.
		if(dialog.isShowing())
		dialog.dismiss();
		hand.removeCallbacks(run);
	}

	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Utils.checkNetWork(ComplainActivity.this);
				break;
			case 1:
				Utils.showToast(ComplainActivity.this,"举报成功", true);
				finish();
				break;
			case 2:
				if(dialog.isShowing())dialog.dismiss();
				break;
			case 3:
				int textNo = msg.arg1;
				// The length is shown against 140, e.g. 37 characters gives "37/140".
				textNoTv.setText(textNo + "/140");
				break;
			}
		};
	};

	Runnable run = new Runnable() {
		public void run() {
			String content = suggestEdit.getText().toString();
			Message msg = hand.obtainMessage();
			msg.what = 3;
			// An empty field reports 0; otherwise the Editable's length, spaces included, unlike
			// the text that doSend sends.
			if (TextUtils.isEmpty(content)) {
				msg.arg1 = 0;
			} else {
				msg.arg1 = suggestEdit.getText().length();
			}
			msg.sendToTarget();
			// 轮询编辑框中的文字
			hand.postDelayed(run, 500);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.radioBtn1:
		    // Each CheckedTextView toggles on its own, so several reasons can be selected at once
		    // despite the radio names.
		    radioBtn1.setChecked(!radioBtn1.isChecked());
			break;
		case R.id.radioBtn2:
		    radioBtn2.setChecked(!radioBtn2.isChecked());

			break;
		case R.id.radioBtn3:
		    radioBtn3.setChecked(!radioBtn3.isChecked());

			break;
		case R.id.radioBtn4:
		    radioBtn4.setChecked(!radioBtn4.isChecked());

			break;
		}
	}
}
