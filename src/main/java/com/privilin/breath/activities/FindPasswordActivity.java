/*
 * Resets an account password using the phone number and an SMS code, then logs in with the new
 * password. requieCode calls isRegist, which asks the server whether the number is registered. If
 * it is, hand message 1 runs requestCode, which sends the code and starts a 60-second countdown on
 * codeBtn. doSave calls resetPassword, which validates the input and posts the reset. On success,
 * hand message 2 runs login, which stores the returned user data in UserSet and
 * SharedPreferenceHelper, broadcasts LOGINSUCCESS and USERINFOUPDATED, and finishes. Each request
 * runs on a SendThread that reports to its own Handler, and each of those handlers sends hand
 * message 0 to dismiss the loading dialog.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.igexin.sdk.PushManager;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class FindPasswordActivity extends Activity{
	private EditText phoneTv;
	private EditText codeTv;
	private EditText passTv1;
	private TextView titleTv;
	/**
	 * This is the number sent in every request. It comes from the "mobile" extra or, when that
	 * extra is empty, from phoneTv at request time.
	 */
	private String mobileNo;
	/**
	 * This holds the output of Utils.encryptStr from resetPassword. login sends it and caches it
	 * with saveAccount.
	 */
	private String password;
	private LoadingDialog dialog;
	private Button codeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_pass);
		
		MyApplication app = (MyApplication)getApplicationContext();
		app.add(this);
		//强制隐藏键盘
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		
		titleTv=(TextView) findViewById(R.id.titleTv);
		
		phoneTv=(EditText) findViewById(R.id.phoneTv);
		phoneTv.setBackgroundDrawable(app.getEdit_text_normal());
		
		codeTv=(EditText) findViewById(R.id.codeTv);
		codeTv.setBackgroundDrawable(app.getEdit_text_normal());
		
		passTv1=(EditText) findViewById(R.id.passTv1);
		passTv1.setBackgroundDrawable(app.getEdit_text_normal());
		
		codeBtn=(Button) findViewById(R.id.codeBtn);
		
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		
		mobileNo=getIntent().getStringExtra("mobile");
		// A passed-in number is shown masked: the first three characters, then "****", then
		// everything from index 7. For example, 13812345678 is shown as 138****5678. The masked
		// text is not read back, because isRegist and resetPassword read phoneTv only when the
		// extra is empty.
		if(!Utils.isEmpty(mobileNo)){
			String phoneStr=mobileNo;
			String childStart=phoneStr.substring(0, 3);
			String childEnd=phoneStr.substring(7, phoneStr.length());
			phoneTv.setText(new StringBuilder(childStart).append("****").append(childEnd));
		}
		
		boolean isModify=getIntent().getBooleanExtra("isModify",false);
		// isModify only makes phoneTv unfocusable and changes the title. The reset flow stays the
		// same.
		if(isModify){
			//只做修改密码
			phoneTv.setFocusable(false);
			titleTv.setText("修改密码");
		}
	}
	

	public void goBack(View view){
		finish();
	}
	
	public void doSave(View view){
		resetPassword();
	}
	
	public void requieCode(View view){
		isRegist();
	}
	
	/**
	 * 判断当前手机号是否注册过
	 */
	public void isRegist(){
		// The button is disabled while the check runs. It is re-enabled on an invalid number or
		// when the response arrives.
		codeBtn.setClickable(false);
		if (Utils.isEmpty(getIntent().getStringExtra("mobile"))) {
			mobileNo = phoneTv.getText().toString();
		}
		if (!Utils.isMobileNO(mobileNo)) {
			Utils.showToast(FindPasswordActivity.this, "请输入正确手机号", false);
			codeBtn.setClickable(true);
		} else {
			// The no-argument Handler binds to the current thread's looper, which is the UI thread
			// here, so SendThread's result is handled on the main thread.
			Handler checkHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == Params.SUCCESS) {
						String responseStr = msg.obj.toString();
						try {
							JSONObject json = new JSONObject(responseStr);
							String code = json.optString("code");
							// A code of "1" means the request succeeded, and the boolean "data"
							// says whether the number is registered. Only registered numbers go on
							// to request a code.
							if ("1".equals(code)) {
								boolean registed =json.optBoolean("data");
								if (registed) {
									// 已经注册过
									hand.sendEmptyMessage(1);
								}else{
									//未注册
									Utils.showToast(FindPasswordActivity.this, "当前手机号未注册", false);
								}
							}else{
								Log.e("msg","检查是否注册失败："+ responseStr);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						Log.e("msg","检查是否注册失败："+ msg.obj.toString());
					}
					// The button is re-enabled here even when message 1 is queued. requestCode
					// disables it again before sending.
					codeBtn.setClickable(true);
					// This message is queued after any message 1, so requestCode runs before
					// message 0 is handled.
					hand.sendEmptyMessage(0);
				}
			};
			dialog.show();
			String url=new StringBuilder(Params.URLHEAD)
					.append("/login/checkMobileNo?mobileNo=")
					.append(mobileNo)
					.append("&account_id=")
					.append(UserSet.getInstance().getAccountId()).toString();
			new SendThread(checkHandler, url, "get").start();
		}
	}
	
	/**
	 * This main-thread dispatcher handles three messages: 0 dismisses the loading dialog if it is
	 * showing, 1 requests a code, and 2 logs in.
	 */
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				if(dialog.isShowing())
					dialog.dismiss();
				break;
			case 1:
				requestCode();
				break;
			case 2:
				login();
				break;
			}
			
		};
	};
	
	/**
	 * 获取验证码
	 */
	public void requestCode(){
		// Unlike isRegist and resetPassword, this falls back to phoneTv only when mobileNo itself
		// is empty.
		if(Utils.isEmpty(mobileNo)){
			mobileNo=phoneTv.getText().toString();
		}
		if(!Utils.isMobileNO(mobileNo)){
			Utils.showToast(FindPasswordActivity.this, "请输入正确手机号", false);
			codeBtn.setClickable(true);
		}else{
			codeBtn.setClickable(false);
			Handler codeHandler=new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what==Params.SUCCESS){
						String responseStr=msg.obj.toString();
						try {
							JSONObject json=new JSONObject(responseStr);
							String code=json.optString("code");
							if("1".equals(code)){
								//验证码发送成功
								timer.cancel();
								timer.start();
								Utils.showToast(FindPasswordActivity.this, "验证码已发送，请查收", true);
							}else{
								Utils.showToast(FindPasswordActivity.this, "验证码已发送失败", false);
								Log.e("msg", "获取验证码失败："+responseStr);
								codeBtn.setClickable(true);
							}
						} catch (Exception e) {
							codeBtn.setClickable(true);
							e.printStackTrace();
						}
					}else{
						codeBtn.setClickable(true);
						Log.e("msg", "获取验证码失败："+msg.obj.toString());
					}
					hand.sendEmptyMessage(0);
				}
			};
			dialog.show();
			JSONObject json=null;
			try {
				json=new JSONObject();
				json.put("mobileNo", mobileNo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			String url=new StringBuilder(Params.URLHEAD).append("/checkcode/get").toString();
			// The code request is a POST with the JSON body {"mobileNo": mobileNo}.
			new SendThread(codeHandler, url, "post",json).start();
		}
	}
	
	/**
	 * 重置密码
	 */
	public void resetPassword(){
		if(Utils.isEmpty(getIntent().getStringExtra("mobile"))){
			mobileNo=phoneTv.getText().toString();
		}
		if(!Utils.isMobileNO(mobileNo)){
			Utils.showToast(FindPasswordActivity.this, "请输入正确手机号", false);
			codeBtn.setClickable(true);
		}else{
			String checkCode=codeTv.getText().toString();
			// The checks run in order: number, then code, then password. Both the code and the
			// password need at least 6 characters, and longer values pass. The first failure
			// focuses its field and stops.
			if(Utils.isEmpty(checkCode)){
				codeTv.requestFocus();
				Utils.showToast(FindPasswordActivity.this, "验证码不能为空", false);
			}else if(checkCode.length()<6){
				codeTv.requestFocus();
				Utils.showToast(FindPasswordActivity.this, "验证码需6位", false);
			}else{
				String pass1=passTv1.getText().toString();
				if(Utils.isEmpty(pass1)){
					Utils.showToast(FindPasswordActivity.this, "密码不能为空", false);
					passTv1.requestFocus();
				}else if(pass1.length()<6){
					Utils.showToast(FindPasswordActivity.this, "密码不能少于6位", false);
					passTv1.requestFocus();
				}else{
					// Only the encrypted form is sent. It is also kept in the field so login can
					// send the same value.
					password=Utils.encryptStr(pass1);
					Handler resetHandler=new Handler(){
						@Override
						public void handleMessage(Message msg) {
							if(msg.what==Params.SUCCESS){
								String resposeStr=msg.obj.toString();
								try {
									JSONObject json=new JSONObject(resposeStr);
									String code=json.optString("code");
									if("1".equals(code)){
										//重置成功
										Utils.showToast(FindPasswordActivity.this, "密码重置成功", true);
										//登陆
										hand.sendEmptyMessage(2);
									}else{
										Utils.showToast(FindPasswordActivity.this, "重置密码失败", false);
									}
								} catch (Exception e) {
								}
							}else{
								Utils.showToast(FindPasswordActivity.this, "重置密码失败:"+msg.obj.toString(), false);
							}
							// Message 0 is queued after message 2, so login starts before the
							// dismiss message is handled.
							hand.sendEmptyMessage(0);
						}
					};
					JSONObject json=new JSONObject();
					try {
						json.put("mobileNo", mobileNo);
						json.put("password", password);
						json.put("checkcode", checkCode);
					} catch (Exception e) {
					}
					// The current account_id from UserSet is sent as a query parameter, and the
					// body carries the number, encrypted password and code.
					String url=new StringBuilder(Params.URLHEAD).append("/login/resetPassword?account_id=").append(UserSet.getInstance().getAccountId()).toString();
					new SendThread(resetHandler, url, "post", json).start();
				}
			}
		}
	}
	
	public void login(){
		Handler loginHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String responseStr=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(responseStr);
						String code=json.optString("code");
						if("1".equals(code)){
							// optJSONObject returns null when "data" is missing. The exception
							// that follows is caught below, which logs and toasts the raw
							// response.
							JSONObject data=json.optJSONObject("data");
							String accountId=data.optString("account_id");
							String userId=data.optString("user_id");
							String userName=data.optString("user_nickname");
							String picPath=data.optString("user_headPath");
							UserSet.getInstance().setPicPath(picPath);
							UserSet.getInstance().setAccountId(accountId);
							UserSet.getInstance().setUserId(userId);
							UserSet.getInstance().setUserName(userName);
							UserSet.getInstance().setRongToken(data.optString("rong_token"));
							UserSet.getInstance().setLogin(true);
							UserSet.getInstance().setNewUser(data.optBoolean("isNewUser"));
							//缓存手机号和密码
							SharedPreferenceHelper.saveAccount(FindPasswordActivity.this, mobileNo, password);
							SharedPreferenceHelper.saveUserInfo(FindPasswordActivity.this, accountId, userId, userName);
							SharedPreferenceHelper.savePicpath(FindPasswordActivity.this, picPath);
							SharedPreferenceHelper.setLoginType(FindPasswordActivity.this, Params.WITHNAMELOGIN);
							UserSet.getInstance().setLoginType(Params.WITHNAMELOGIN);
							//发送登陆成功广播
							sendBroadcast(new Intent(Params.LOGINSUCCESS));
							//更新用户信息
							sendBroadcast(new Intent(Params.USERINFOUPDATED));
							// The activity finishes only on a successful login. On any failure it
							// stays open.
							finish();
						}else{
							Log.e("msg", "登录失败:"+responseStr);
							Utils.showToast(FindPasswordActivity.this, json.optString("content"), false);
						}
					} catch (Exception e) {
						Log.e("msg", "登录失败:"+responseStr);
						Utils.showToast(FindPasswordActivity.this, responseStr, false);
					}
				}else{
					Log.e("msg", "登录失败:"+msg.obj.toString());
					Utils.showToast(FindPasswordActivity.this, msg.obj.toString(), false);
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		JSONObject json=new JSONObject();
		try {
			json.put("nameLicense", mobileNo);
			json.put("passwordLicense", password);
			json.put("appClientId", PushManager.getInstance().getClientid(FindPasswordActivity.this));
			json.put("deviceNo", Utils.getDiviceId(FindPasswordActivity.this));
			json.put("terminalType", Params.DIVECETYPE);
		} catch (Exception e) {
		}
		String url=new StringBuilder(Params.URLHEAD).append("/login/mobileNumSignin?account_id=").append(UserSet.getInstance().getAccountId()).toString();
		new SendThread(loginHandler, url, "post", json).start();
	}
	
	
	
	/**
	 * The countdown runs 60 seconds with 1-second ticks. Each tick shows the remaining whole
	 * seconds, so a rest of 59400 ms shows "59". The button stays unclickable until onFinish.
	 */
	CountDownTimer timer=new CountDownTimer(60 * 1000, 1 * 1000){
		@Override
		public void onTick(long rest) {
			codeBtn.setText(new StringBuilder("").append(rest / 1000));
		}

		@Override
		public void onFinish() {
			codeBtn.setText("获取验证码");
			codeBtn.setClickable(true);
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling here stops onTick and onFinish from touching codeBtn after the activity is
		// destroyed.
		timer.cancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The page name here must match the one in onPause so MobclickAgent pairs the start and
		// end of the page.
		MobclickAgent.onPageStart("找回密码页面");
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("找回密码页面");
		MobclickAgent.onPause(this);
	}
	
}
