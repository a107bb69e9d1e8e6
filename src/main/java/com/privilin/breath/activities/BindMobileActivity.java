/*
 * Lets the user attach a mobile number to their account. Tapping the code button first asks the
 * server whether the number is already registered, and only if it is not does it request a
 * verification code and start a 60-second countdown on the button. Submitting checks the
 * 6-character code and the number, then posts a bind request with the user id, number, code and a
 * password. Each request runs on a SendThread and reports to its own Handler, which forwards
 * results to the shared `hand` as what-codes 0 (close the loading dialog), 1 (return the number
 * and finish), 2 (already registered) and 3 (request a code).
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class BindMobileActivity extends Activity{
	
	private ImageView registLogImg;
	private Button codeBtn;//获取验证码按钮
	private EditText phoneTv;//手机号码
	private EditText passTv;//密码编辑框
	private EditText codeTv;//验证码编辑框
	private LoadingDialog dialog;
	/**
	 * Set from the phone field by isRegist or submit. requestCode and bindMobileNo send this
	 * stored value, not whatever the field holds later.
	 */
	private String mobileNo;
	private String checkCode;
	
	/**
	 * Main-thread dispatcher for outcomes posted by the per-request handlers. The what-codes are
	 * the only contract between them.
	 */
	Handler hand =new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Every request handler sends 0 when it finishes, including on failure, so the
				// non-cancelable dialog is closed here and only here.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case 1:
				if(mobileNo.equals(mobileNo)){
					// Hands the bound number back to the caller under the "mobile" extra with
					// RESULT_OK.
					setResult(RESULT_OK, new Intent(BindMobileActivity.this,UserInfoActivity.class).putExtra("mobile", mobileNo));
					finish();
				}
				break;
			case 2:
				codeBtn.setClickable(true);
				// isRegist left the button disabled, so the registered case must re-enable it or
				// the user could not retry with another number.
				Utils.showToast(BindMobileActivity.this, "该手机号已经被注册", false);
				break;
			case 3:
				//如果手机号合法，则请求验证码
				if(Utils.isMobileNO(mobileNo)){
					requestCode();
				}
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Counts down 60 seconds in 1-second ticks. It starts only from requestCode and is cancelled
	 * in onDestroy.
	 */
	CountDownTimer timer = new CountDownTimer(60*1000, 1000) {
		
		@Override
		public void onTick(long millisUntilFinished) {
			// Shows whole seconds left, e.g. 42500 ms remaining gives 42500/1000 = "42".
			codeBtn.setText(new StringBuilder().append(millisUntilFinished/1000).toString());
		}
		
		@Override
		public void onFinish() {
			// Restores the label and clickability once the full minute has passed.
			codeBtn.setText("获取验证码");
			codeBtn.setClickable(true);
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		MyApplication app=(MyApplication) getApplicationContext();
		app.add(this);

		phoneTv=(EditText) findViewById(R.id.phoneTv);
		phoneTv.setBackgroundDrawable(app.getEdit_text_normal());
		codeTv=(EditText) findViewById(R.id.codeTv);
		codeTv.setBackgroundDrawable(app.getEdit_text_normal());
		passTv=(EditText) findViewById(R.id.passTv);
		passTv.setBackgroundDrawable(app.getEdit_text_normal());
		codeBtn=(Button) findViewById(R.id.codeBtn);
		registLogImg=(ImageView) findViewById(R.id.registLogImg);
		dialog=new LoadingDialog(BindMobileActivity.this);
		// The user cannot dismiss the dialog; it closes only through what-code 0 on `hand`.
		dialog.setCancelable(false);
		
		//初始化头像
		if (Utils.isEmpty(UserSet.getInstance().getPicPath())) {
			registLogImg.setImageBitmap(app.getDefaultUser());
		} else {
			Utils.display(BindMobileActivity.this, registLogImg, UserSet.getInstance().getPicPath(),app.getDefaultUser());
		}

		//如果已经绑定，则隐藏密码框
		if (UserSet.getInstance().isBind()) {
			passTv.setVisibility(View.GONE);
		}
	}
	
	public void goBack(View view){
		finish();
	}
	
	//检验手机是否被注册
	public void isRegist(){
		// Disabled at once so repeated taps cannot start parallel checks. Every failure path below
		// turns it back on.
		codeBtn.setClickable(false);
		// Unlike submit, this text is not trimmed before validation.
		mobileNo=phoneTv.getText().toString();
		if (!Utils.isMobileNO(mobileNo)) {
			Utils.showToast(BindMobileActivity.this, "请输入正确手机号", false);
			codeBtn.setClickable(true);
			return;
		}
		
		Handler check=new Handler(){
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json=new JSONObject(responseStr);
						String code=json.optString("code");
						// A "code" of "1" means the check ran; the boolean "data" then tells
						// registered (what 2) from free (what 3, which goes on to requestCode).
						if ("1".equals(code)) {
							boolean registed =json.optBoolean("data");
							if(registed){
								hand.sendEmptyMessage(2);
							}else{
								hand.sendEmptyMessage(3);
							}
						}else{
							codeBtn.setClickable(true);
							Log.e("msg", "检查是否注册失败："+responseStr);
						}
					} catch (Exception e) {
						codeBtn.setClickable(true);
						e.printStackTrace();
					}
				}else{
					codeBtn.setClickable(true);
					Log.e("msg", "检查是否注册失败："+msg.obj.toString());
				}
				// Sent after every outcome, success or not, so the loading dialog always closes.
				hand.sendEmptyMessage(0);
			};
		};
		dialog.show();
		// Number and account id are appended straight into the query string for a GET request.
		String url=Params.URLHEAD+"/login/checkMobileNo?mobileNo="+mobileNo+"&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(check, url, "get").start();
	}
	
	//发送验证码
	public void requieCode(View view){
		isRegist();
	}
	
	//提交
	public void submit(View view){
		mobileNo=phoneTv.getText().toString().trim();
		checkCode=codeTv.getText().toString().trim();
		
		// The code must be non-empty and exactly 6 characters, e.g. "12345" fails with the format
		// toast.
		if(Utils.isEmpty(checkCode)){
			Utils.showToast(BindMobileActivity.this, "验证码不能为空", false);
			return;
		}else if(checkCode.length()!=6){
			Utils.showToast(BindMobileActivity.this, "验证码格式不对", false);
			return;
		}
		
		if(!Utils.isMobileNO(mobileNo)){
			Utils.showToast(BindMobileActivity.this, "请输入正确的手机号", false);
			return;
		}
		
		// The password is validated inside bindMobileNo, so submit returns early only for code or
		// number errors.
		bindMobileNo();
	}
	
	//请求验证码
	public void requestCode() {
		codeBtn.setClickable(false);
		// Cancel before start so a second request restarts the countdown from 60 instead of
		// running two timers.
		timer.cancel();
		timer.start();
		Handler codeHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code=json.optString("code");
						// On success the button stays disabled and timer.onFinish re-enables it.
						// On failure it is re-enabled at once.
						if ("1".equals(code)) {
							Utils.showToast(BindMobileActivity.this,"验证码已发送，请查收", true);
						} else {
							codeBtn.setClickable(true);
							Log.e("msg", "获取验证码失败："+responseStr);
						}
					} catch (Exception e) {
						codeBtn.setClickable(true);
						e.printStackTrace();
					}
				} else {
					codeBtn.setClickable(true);
					Log.e("msg", "获取验证码失败："+msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			};
		};
		dialog.show();
		JSONObject json = null;
		try {
			json = new JSONObject();
			// The code is requested for the stored mobileNo that isRegist has just validated.
			json.put("mobileNo", mobileNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String phoneUrl = Params.URLHEAD + "/checkcode/get";
		new SendThread(codeHandler, phoneUrl, "post", json).start();
	}
	
	//绑定
	public void bindMobileNo(){
		String pass;
		//已绑定时使用本地保存的密码
		if(UserSet.getInstance().isBind()){
			 pass=SharedPreferenceHelper.getPassword(BindMobileActivity.this);
		}else{//未绑定时使用密码框中输入的密码
			pass=passTv.getText().toString().trim();
			if(Utils.isEmpty(pass)){
				Utils.showToast(BindMobileActivity.this, "密码不能为空", false);
				return;
			}else if(pass.length()<6){
				Utils.showToast(BindMobileActivity.this, "密码不能少于6位", false);
				return;
			}
			
			pass=Utils.encryptStr(pass);
		}
		
		Handler bindHandler=new Handler(){
			public void handleMessage(Message msg) {
				
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json=new JSONObject(responseStr);
						String content=json.optString("content");
						String code=json.optString("code");
						// Only code "1" counts as bound. Any other code shows the server's
						// "content" text to the user.
						if("1".equals(code)){
							hand.sendEmptyMessage(1);
							Log.i("msg", "绑定成功："+responseStr);
						}else{
							Utils.showToast(BindMobileActivity.this, content, false);
						}
					} catch (Exception e) {
						Utils.showToast(BindMobileActivity.this, "绑定失败，请稍后重试", false);
					}
				}else{
					Utils.showToast(BindMobileActivity.this, "绑定失败，请稍后重试", false);
				}
				hand.sendEmptyMessage(0);
			};
		};
		JSONObject json=new JSONObject();
		try {
			json.put("userId", UserSet.getInstance().getUserId());
			json.put("mobileNo", mobileNo);
			json.put("checkcode", checkCode);
			json.put("password", pass);
		} catch (Exception e) {
		}
		// Shown only after every validation return above, so a rejected password never leaves the
		// dialog open.
		dialog.show();
		String url=Params.URLHEAD+"/login/bindToMoblie?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(bindHandler, url, "post", json).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so onTick does not write to the button after the activity is
		// destroyed.
		timer.cancel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page tracking: onPageStart/onResume here are paired with onPageEnd/onPause in
		// onPause.
		MobclickAgent.onPageStart("绑定手机页面");//统计页面
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("绑定手机页面");
		MobclickAgent.onPause(this);
	}
}
