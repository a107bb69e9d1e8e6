/*
 * Collects free-text feedback, keeps a live character counter, and posts the text to the server.
 * onCreate schedules run, which reads the edit box every 500 ms and sends message 3 to hand with
 * the length. The task keeps rescheduling itself until onKeyDown or onDestroy removes it. doSend
 * shows the loading dialog and starts a SendThread whose reply goes to a local handler. That
 * handler then sends codes to hand: 1 toasts and finishes, 0 runs the network check, 2 dismisses
 * the dialog.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class SuggestActivity extends Activity {

	private EditText suggestEdit;
	private TextView textNoTv;
	private LinearLayout optionLayout;
	private LoadingDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.suggest);
		MyApplication app=(MyApplication)getApplicationContext();
		app.add(this);
		suggestEdit=(EditText)findViewById(R.id.suggestEdit);
		textNoTv=(TextView)findViewById(R.id.textNoTv);
		optionLayout=(LinearLayout)findViewById(R.id.optionLayout);
		optionLayout.setVisibility(View.GONE);
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		
		// The first count refresh runs half a second after creation; run keeps itself going from
		// then on.
		hand.postDelayed(run, 500);
	
	}

	/**
	 * Each case runs on the thread that created the activity, so both the send reply and the
	 * counter task reach the views through here.
	 */
	Handler hand=new Handler(){


		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Utils.showToast(SuggestActivity.this, "反馈成功", true);
				finish();
				break;
			case 0:
				Utils.checkNetWork(SuggestActivity.this);
				break;
			case 2:
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case 3:
				// arg1 carries the length computed in run, e.g. 12 typed characters shows 12/140.
				int textNo=msg.arg1;
				textNoTv.setText(textNo+"/140");
				break;
			}
		}
	};
	
	public void goBack(View v){
		finish();
	}
	public void doSend(View v){
		// Trimmed so that whitespace-only input counts as empty and is rejected below.
		final String content=suggestEdit.getText().toString().trim();
		
		if(TextUtils.isEmpty(content)){
			Utils.showToast(this, "请输入反馈内", false);
		}else{
			Handler sendHandler=new Handler(){
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// The reply is parsed only on success; the server accepts with code "1", and
					// any other code is only logged, so the activity stays open.
					if(msg.what==Params.SUCCESS){
						final String responseStr=msg.obj.toString().trim();
							try {
								final JSONObject json=new JSONObject(responseStr);
								String code=json.getString("code");
								String content=json.getString("content");
								if("1".equals(code)){
									hand.sendEmptyMessage(1);
								}else{
									Log.e("msg", "反馈失败"+content);
								}

							} catch (JSONException e) {
								Utils.showToast(SuggestActivity.this, "反馈失败", false);
								e.printStackTrace();
							}
		
					}else{
						// A non-success result from the thread goes to the network check instead
						// of a toast.
						hand.sendEmptyMessage(0);
					}
					//完成加载圈
					hand.sendEmptyMessage(2);
				}
			};
			// The dialog cannot be cancelled, so it stays until message 2 arrives after the reply,
			// whichever branch ran.
			dialog.show();
			// userId and account_id come from the UserSet singleton; content is appended to the
			// query string URL-encoded.
			String url=Params.URLHEAD+"/feedbackMsg/add?userId="+UserSet.getInstance().getUserId()+"&content="+Uri.encode(content)+"&account_id="+UserSet.getInstance().getAccountId();
			// Uses POST with a null fourth argument; every field travels in the URL built above.
			new SendThread(sendHandler,url,"post",null).start();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back removes the counter task before finishing so it stops posting to the handler; the
		// event still goes to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			hand.removeCallbacks(run);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	Runnable run=new Runnable() {
		@Override
		public void run() {
			//定时刷新已输入的字数
			String content=suggestEdit.getText().toString();
			Message msg=hand.obtainMessage();
			msg.what=3;
			// An empty box gives 0; otherwise the untrimmed length is used, so spaces count.
			if(TextUtils.isEmpty(content)){
				msg.arg1=0;
			}else{
				msg.arg1=suggestEdit.getText().length();
			}
			msg.sendToTarget();
			// Reschedules itself, so the counter keeps updating until the callback is removed.
			hand.postDelayed(this, 500);
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("反馈页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("反馈页面");
		MobclickAgent.onPause(this);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here in case the activity ends while a send is still pending.
		if(dialog.isShowing()){
			dialog.dismiss();
		}
		hand.removeCallbacks(run);
	}
}
