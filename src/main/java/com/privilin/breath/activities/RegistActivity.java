/*
 * Registers a phone number in three chained requests, then logs in with the new account. The code
 * button runs isRegist(), which asks the server whether the number exists; if it does not, hand
 * calls requestCode(), which starts the countdown on success. doRegist() checks the form and posts
 * the registration, and on success hand calls login(). login() stores the returned account in
 * UserSet and preferences, broadcasts the login and finishes. The mobileNo and password fields
 * carry values between these steps, and each request ends by sending message 0 so that hand closes
 * the dialog.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckedTextView;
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

public class RegistActivity extends Activity {

	private Button codeBtn;
	// 60-second countdown shown on the code button after a code is sent
	CountDownTimer timer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long rest) {
			// rest is in milliseconds, so integer division shows whole seconds; for example 59500
			// shows "59".
			codeBtn.setText(rest / 1000 + "");
		}

		@Override
		public void onFinish() {
			codeBtn.setText("获取验证码");
			// The button becomes clickable again only when the countdown ends; requestCode()
			// disables it.
			codeBtn.setClickable(true);
		}
	};
	private EditText phoneTv;
	private EditText codeTv;
	private EditText passTv1;
	private TextView ruleClickTv;
	private CheckedTextView ruleCheck;
	private WebView webView;
	private LoadingDialog dialog;

	/**
	 * Output of Utils.encryptStr on the entered password. It is set in regist(), and login() sends
	 * it and saves it.
	 */
	private String password;
	/**
	 * Set from the phone box by isRegist() or regist(). requestCode() and login() send this stored
	 * value and do not read the box again.
	 */
	private String mobileNo;

	/**
	 * Moves the flow forward on the main thread: 1 goes from the existence check to requesting a
	 * code, and 3 goes from registration to login.
	 */
	Handler hand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing())
					dialog.dismiss();
				break;
			case 1:
				requestCode();
				break;
			case 2:
				Utils.showToast(RegistActivity.this, "该手机已经被注册", false);
				break;
			case 3:
				login();
				break;
			case 4:
				Utils.showToast(RegistActivity.this, "登录失败", false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regist);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		MyApplication myApplication = (MyApplication) getApplicationContext();
		myApplication.add(this);
		webView = (WebView) findViewById(R.id.webView);
		phoneTv = (EditText) findViewById(R.id.phoneTv);
		phoneTv.setBackgroundDrawable(myApplication.getEdit_text_normal());
		codeTv = (EditText) findViewById(R.id.codeTv);
		codeTv.setBackgroundDrawable(myApplication.getEdit_text_normal());
		passTv1 = (EditText) findViewById(R.id.passTv1);
		passTv1.setBackgroundDrawable(myApplication.getEdit_text_normal());
		ruleCheck = (CheckedTextView) findViewById(R.id.ruleCheck);
		ruleCheck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A CheckedTextView does not toggle itself on click, so this listener flips the
				// state.
				ruleCheck.setChecked(!ruleCheck.isChecked());
			}
		});
		codeBtn = (Button) findViewById(R.id.codeBtn);
		dialog = new LoadingDialog(RegistActivity.this);
		dialog.setCancelable(false);

		ruleClickTv = (TextView) findViewById(R.id.ruleClickTv);
		// The cast works only if getText() returns a plain String. The span starts 8 characters
		// from the end, so shorter text would make setSpan throw.
		String source = (String) ruleClickTv.getText();
		SpannableString span = new SpannableString(source);
		// Style the last 8 characters as a link
		span.setSpan(new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setColor(getResources().getColor(R.color.linkColor));
				ds.setUnderlineText(true);
			}

			// No action is attached here, so the span only changes colour and underline.
			@Override
			public void onClick(View widget) {
			}
		}, source.length() - 8, source.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ruleClickTv.setText(span);
	}

	public void goBack(View view) {
		finish();
	}

	public void doRegist(View view) {
		regist();
	}

	public void requieCode(View view) {
		isRegist();
	}

	public void showItems(View view) {
		// Opening the terms also ticks the agreement box, which regist() requires.
		if (!ruleCheck.isChecked()) {
			ruleCheck.setChecked(true);
		}
		webView.loadUrl(Params.ITEMURL);
		webView.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hides the terms view without calling super, so the page stays open; a later Back with
		// the view gone reaches super and closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.getVisibility() == View.VISIBLE) {
			webView.setVisibility(View.GONE);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void isRegist() {
		mobileNo = phoneTv.getText().toString();
		// An invalid number shows a toast and sends no request.
		if (!(Utils.isMobileNO(mobileNo))) {
			Utils.showToast(RegistActivity.this, "请输入正确手机号", false);
			codeBtn.setClickable(true);
		} else {
			Handler checkHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == Params.SUCCESS) {
						String responseStr = msg.obj.toString();
						try {
							JSONObject json = new JSONObject(responseStr);
							String code = json.optString("code");
							if ("1".equals(code)) {
								// optBoolean gives false when "data" is missing, and that case is
								// treated as unregistered, so a code is requested.
								boolean registed = json.optBoolean("data");
								if (!registed)
									hand.sendEmptyMessage(1);
								else
									hand.sendEmptyMessage(2);
							}else {
								Log.e("msg", "检查是否注册失败：" + responseStr);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else {
						Log.e("msg", "检查是否注册失败：" + msg.obj.toString());
					}
					// Runs after every check response; requestCode() disables the button again.
					codeBtn.setClickable(true);
					hand.sendEmptyMessage(0);
				}
			};
			dialog.show();
			String url = Params.URLHEAD + "/login/checkMobileNo?mobileNo=" + mobileNo;
			SendThread thread = new SendThread(checkHandler, url, "get");
			thread.start();
		}
	}

	public void requestCode() {
		// Disabled so repeat taps cannot send more requests while one is pending.
		codeBtn.setClickable(false);
		Handler codeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							// Cancelling first restarts the count from 60 if an earlier countdown
							// is still running.
							timer.cancel();
							timer.start();
							Utils.showToast(RegistActivity.this, "验证码已发送，请查收", true);
						} else {
							Utils.showToast(RegistActivity.this, "验证码获取失败:" + responseStr, false);
							codeBtn.setClickable(true);
						}
					} catch (Exception e) {
						codeBtn.setClickable(true);
						e.printStackTrace();
					}
				} else {
					codeBtn.setClickable(true);
					Utils.showToast(RegistActivity.this, "验证码获取失败:" + msg.obj.toString(), false);
					Log.e("msg", "获取验证码失败：" + msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("mobileNo", mobileNo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Params.URLHEAD + "/checkcode/get";
		SendThread thread = new SendThread(codeHandler, url, "post", json);
		thread.start();
	}

	public void regist() {
		mobileNo = phoneTv.getText().toString();
		// Checks run in order: phone format, non-empty code of at least 4 chars, non-empty
		// password of at least 6 chars, then the terms box. The first failure shows a toast and
		// nothing is sent; for example code "123" reports a format error.
		if ((Utils.isMobileNO(mobileNo))) {

			String code = codeTv.getText().toString();
			if (Utils.isEmpty(code)) {
				Utils.showToast(RegistActivity.this, "验证码不能为空", false);
			} else if (code.length() < 4) {
				Utils.showToast(RegistActivity.this, "验证码格式错误", false);
			} else {
				String pass1 = passTv1.getText().toString();

				if (Utils.isEmpty(pass1)) {
					Utils.showToast(RegistActivity.this, "密码不能为空", false);
				} else if (pass1.length() < 6) {
					Utils.showToast(RegistActivity.this, "密码不能少于6位", false);
				} else if (!ruleCheck.isChecked()) {
					Utils.showToast(RegistActivity.this, "请阅读并同意呼吸live条款", false);
				} else {
					// Kept in the field so that login() sends and saves the same value.
					password = Utils.encryptStr(pass1);
					Handler registHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (msg.what == Params.SUCCESS) {
								String responseStr = msg.obj.toString();
								try {
									JSONObject json = new JSONObject(responseStr);
									String code = json.optString("code");
									String content = json.optString("content");
									if ("1".equals(code)) {
										// Success goes straight to login with the stored mobileNo
										// and password.
										hand.sendEmptyMessage(3);
										Log.i("msg", "注册成功：" + responseStr);
									} else {
										Utils.showToast(RegistActivity.this, "注册失败," + content, false);
										Log.e("msg", "注册失败：" + responseStr);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								Utils.showToast(RegistActivity.this, "注册失败" + msg.obj.toString(), false);
								Log.e("msg", "注册失败:" + msg.obj.toString());
							}
							hand.sendEmptyMessage(0);
						}
					};
					dialog.setCancelable(false);
					dialog.show();
					JSONObject json = new JSONObject();
					try {
						json.put("mobileNo", mobileNo);
						// The phone number also serves as the first nickname.
						json.put("nickName", mobileNo);
						json.put("password", password);
						json.put("deviceNo", Utils.getDiviceId(RegistActivity.this));
						json.put("checkcode", code);
						json.put("terminalType", Params.DIVECETYPE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					String url = Params.URLHEAD + "/login/registerWithMobileNo";
					SendThread thread = new SendThread(registHandler, url, "post", json);
					thread.start();
				}

			}
		} else {
			Utils.showToast(RegistActivity.this, "手机号格式错误", false);
		}
	}

	public void login() {
		Handler loginHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							// UserSet is filled and the preferences are written before the two
							// broadcasts are sent and the activity finishes.
							JSONObject data = json.optJSONObject("data");
							String accountId = data.optString("account_id");
							String userId = data.optString("user_id");
							String userName = data.optString("user_nickname");
							String picPath = data.optString("user_headPath");
							UserSet.getInstance().setPicPath(picPath);
							UserSet.getInstance().setAccountId(accountId);
							UserSet.getInstance().setUserId(userId);
							UserSet.getInstance().setUserName(userName);
							UserSet.getInstance().setRongToken(data.optString("rong_token"));
							UserSet.getInstance().setLogin(true);
							UserSet.getInstance().setNewUser(data.optBoolean("isNewUser"));
							SharedPreferenceHelper.saveAccount(RegistActivity.this, mobileNo, password);
							SharedPreferenceHelper.saveUserInfo(RegistActivity.this, accountId, userId, userName);
							SharedPreferenceHelper.savePicpath(RegistActivity.this, picPath);
							SharedPreferenceHelper.setLoginType(RegistActivity.this, Params.WITHNAMELOGIN);
							UserSet.getInstance().setLoginType(Params.WITHNAMELOGIN);

							Log.i("msg", "登录成功");

							sendBroadcast(new Intent(Params.LOGINSUCCESS));
							sendBroadcast(new Intent(Params.USERINFOUPDATED));
							finish();

						} else {
							Log.e("msg", "登录失败:" + responseStr);
							Utils.showToast(RegistActivity.this, json.optString("content"), false);
						}
					} catch (Exception e) {
						Log.e("msg", "登录失败:" + responseStr);
						Utils.showToast(RegistActivity.this, responseStr, false);
					}
				} else {
					Log.e("msg", "登录失败:" + msg.obj.toString());
					Utils.showToast(RegistActivity.this, msg.obj.toString(), false);
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		JSONObject json = new JSONObject();
		try {
			// The credentials are the number and the encrypted password saved by regist();
			// appClientId is the push SDK's client id for this device.
			json.put("nameLicense", mobileNo);
			json.put("passwordLicense", password);

			json.put("appClientId", PushManager.getInstance().getClientid(this));
			json.put("deviceNo", Utils.getDiviceId(this));
			json.put("terminalType", Params.DIVECETYPE);
		} catch (Exception e) {
		}
		String url = Params.URLHEAD + "/login/mobileNumSignin";
		SendThread thread = new SendThread(loginHandler, url, "post", json);
		thread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so onTick no longer updates the button after the activity is
		// destroyed.
		timer.cancel();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("注册页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("注册页面");
		MobclickAgent.onPause(this);
	}
}
