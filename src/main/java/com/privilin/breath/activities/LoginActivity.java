/*
 * Runs the sign-in screen. It offers a phone-and-password form plus WeChat, Weibo and QQ
 * authorization, and each path ends in a POST of the same five-field JSON to a server login
 * endpoint through SendThread. SDK callbacks and broadcasts only store ids or tokens in fields and
 * post a message to hand, which starts the next network step on the main thread. Every server
 * reply goes to loginHandler. loginType is set just before each request so the success path can
 * save and publish which method was used. A successful reply fills UserSet and shared preferences,
 * then broadcasts LOGINSUCCESS, which this activity's own LoginReceiver turns into navigation and
 * finish().
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.Utils;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the QQ login listener passed to mTencent.login, so onComplete, onError
 * and onCancel below belong to the QQ flow.
 */
public class LoginActivity extends Activity implements IUiListener {
	private EditText phoneTv, pwdTv;
	private String phoneNo;// 手机号
	private String pwd;// 密码
	private String accessToken;
	private MyApplication app;
	private Oauth2AccessToken authAccessToken;
	private String wbOpenid;
	private String wechatOpenId;
	private String wechatAccessToken;
	/**
	 * Stays empty until a login request is started from this screen; LoginReceiver uses the empty
	 * value to choose its new-user branch.
	 */
	private String loginType = "";// 登录类型
	private String qqScope = "get_simple_userinfo";
	private String qqAccessToken;
	private String qqOpenid;
	public SsoHandler mSsoHandler;
	public AuthInfo mAuthInfo;
	private String WECHAT_SCOPE = "snsapi_userinfo";// 应用授权作用域
	private String WECHAT_STATE = "wechat_sdk_demo";
	private IWXAPI wxApi;
	private LoginReceiver loginReceiver;
	private WechatReceiver wechatReceiver;
	/**
	 * Holds the WeChat authorization code from the WECHATTOKENGET broadcast; getWechatAccessToken
	 * exchanges it for wechatOpenId and wechatAccessToken.
	 */
	private String wechatToken;
	
	// 微博
	public String wbUrl = "https://api.weibo.com/oauth2/default.html";
	private String wbScope = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog,invitation_write";
	private Tencent mTencent;
	/**
	 * Set to "wb" or "qq" when an authorization starts, so onActivityResult forwards the result
	 * only to the SDK that started it.
	 */
	private String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		app = (MyApplication) getApplicationContext();
		app.add(this);

		// 微博相关
		mAuthInfo = new AuthInfo(this, Params.WBAPPKEY, wbUrl, wbScope);
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		// 微信相关
		wxApi = WXAPIFactory.createWXAPI(this, Params.WECHATAPPID, true);
		wxApi.registerApp(Params.WECHATAPPID);
		// QQ相关
		mTencent = Tencent.createInstance(Params.QQAPPId, this);

		phoneTv = (EditText) findViewById(R.id.phoneTv);
		phoneTv.setBackgroundDrawable(app.getEdit_text_normal());
		pwdTv = (EditText) findViewById(R.id.pwdTv);
		pwdTv.setBackgroundDrawable(app.getEdit_text_normal());
		
		// 注册登录成功的广播
		loginReceiver = new LoginReceiver();
		// Both receivers stay registered for the activity's whole life and are unregistered in
		// onDestroy. loginHandler also sends LOGINSUCCESS, so this screen reacts to its own
		// successful login.
		IntentFilter filter = new IntentFilter(Params.LOGINSUCCESS);
		registerReceiver(loginReceiver, filter);
		// 获取微信callback token的广播
		wechatReceiver = new WechatReceiver();
		IntentFilter wechatFilter = new IntentFilter(Params.WECHATTOKENGET);
		registerReceiver(wechatReceiver, wechatFilter);
	}

	/**
	 * 微信callback广播接收（通知再次请求获取微信的accessToken）
	 */
	class WechatReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread; it only records the code and posts what 3 so hand starts
			// the token exchange.
			wechatToken = intent.getStringExtra("wechatToken");
			hand.sendEmptyMessage(3);
		}
	}
	
	/**
	 * 根据获取到code的值再次去获取access_token
	 */
	public void getWechatAccessToken() {
		// 请求网址
		String url = Params.WECHATTOKENURL + "?appid=" + Params.WECHATAPPID + "&secret=" + Params.WECHATAPPSECRET
	               + "&code=" + wechatToken + "&grant_type=authorization_code";
		
		// The GET url trades the code in wechatToken for a token with
		// grant_type=authorization_code. This handler is built on the main thread reached through
		// hand, so SendThread's reply is handled there too. On success it reads openid and
		// access_token and posts what 4 to go on to the server login; if the body is not JSON,
		// only the stack trace is printed and the flow stops.
		Handler accessHand = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						wechatOpenId = json.optString("openid");
						wechatAccessToken = json.optString("access_token");
						Log.i("msg", "获取微信信息成功wechatOpenId=" + wechatOpenId);
						hand.sendEmptyMessage(4);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取微信token失败" + msg.obj.toString());
				}

				hand.sendEmptyMessage(0);
			}
		};
		Utils.showToast2(this, "加载中...");
        new SendThread(accessHand, url, "get").start(); 
	}

	// 手机用户登录
	public void loginByPhone(View view) {
		// Only moves focus to the phone field; the request itself is made by doLogin.
		phoneTv.requestFocus();
	}

	// 微信用户登录
	public void loginByWx(View view) {
		if (wxApi == null) {
			Utils.showToast(this, "您没有安装微信哦~", false);
		} else {
			// No token comes back from sendReq; the code arrives later through the broadcast
			// handled by WechatReceiver.
			SendAuth.Req req = new SendAuth.Req();
			req.scope = WECHAT_SCOPE;// 用于应用程序向微信申请用户信息
			req.state = WECHAT_STATE;
			wxApi.sendReq(req);
		}
	}

	// 微博用户登录
	public void loginByWb(View view) {
		// flag must be set before authorize, because the SSO result returns through
		// onActivityResult, which checks it.
		flag = "wb";
		mSsoHandler.authorize(new AuthListener());
	}

	// QQ登录
	public void loginByQq(View view) {
		flag = "qq";
		Toast.makeText(this, "授权中...", Toast.LENGTH_SHORT).show();
		mTencent.login(this, qqScope, this);
	}

	// 注册用户登录
	public void doLogin(View view) {
		phoneNo = phoneTv.getText().toString().trim();// 获取输入的手机号
		pwd = pwdTv.getText().toString();// 获取输入的密码
		// Example: " 13800000000 " trims to 11 characters and passes; "138 0000 0000" keeps its
		// inner spaces and fails. The password is not trimmed and must have at least 6 characters.
		if (Utils.isEmpty(phoneNo) || phoneNo.contains(" ") || phoneNo.length() != 11) {
			Utils.showToast(this, "请输入正确的手机号", false);
		} else if (Utils.isEmpty(pwd) || pwd.length() < 6) {
			Utils.showToast(this, "密码输入有误", false);
		} else {
			Utils.showToast2(this, "加载中...");
			
			JSONObject json = new JSONObject();
			try {
				json.put("nameLicense", phoneNo);
				// The password is sent as Utils.encryptStr(pwd), not as typed.
				json.put("passwordLicense", Utils.encryptStr(pwd));
				json.put("appClientId", PushManager.getInstance().getClientid(this));
				json.put("deviceNo", Utils.getDiviceId(this));
				json.put("terminalType", Params.DIVECETYPE);
			} catch (Exception e) {}

			// Set before the thread starts, so loginHandler, which reads this field, records the
			// method of this request.
			loginType = Params.WITHNAMELOGIN;
			String url = Params.URLHEAD + "/login/mobileNumSignin";
			new SendThread(loginHandler, url, "post", json).start(); 
		}
	}

	// 找回密码
	public void go2findPwd(View view) {
		// Prefills the find-password screen with the phone field's raw text, unvalidated, with
		// isModify false.
		startActivity(new Intent(this, FindPasswordActivity.class).putExtra("mobile",
				phoneTv.getText().toString()).putExtra("isModify", false));
	}

	// 注册
	public void go2regist(View view) {
		startActivity(new Intent(this, RegistActivity.class));
	}

	public void goBack(View view) {
		// With no recorded previous activity, leaving this screen exits the whole app through
		// app.exit(). Otherwise the earlier activity is brought forward, and
		// FLAG_ACTIVITY_REORDER_TO_FRONT reuses its existing instance.
		if (app.getLastActivity() == null) {
			app.exit();
		} else {
			startActivity(new Intent(this, app.getLastActivity())
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			finish();
		}
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same rule as goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (app.getLastActivity() == null) {
				// 若不是从其他activity跳转过来的（即直接启动本activity），返回时直接退出应用
				app.exit();
			} else {
				startActivity(new Intent(this, app.getLastActivity())
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				finish();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTencent = null;
		// Undoes the two registerReceiver calls from onCreate; leaving them registered would leak
		// the receivers.
		unregisterReceiver(loginReceiver);
		unregisterReceiver(wechatReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name must match the onPageEnd call in onPause so start and end pair up.
		MobclickAgent.onPageStart("登录页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("登录页面");
		MobclickAgent.onPause(this);
	}
	
	////////////////////////////////////////////////QQ相关///////////////////////////////////////////////////

	@Override
	public void onComplete(Object response) {
		// optString returns an empty string for a missing key, so an absent openid is sent to the
		// server as "".
		JSONObject json = (JSONObject) response;
		qqOpenid = json.optString("openid");
		qqAccessToken = json.optString("access_token");
		Log.i("msg", "openId=" + qqOpenid);
		// Posts what 1 so hand runs go2loginByQQ.
		hand.sendEmptyMessage(1);
	}

	@Override
	public void onError(UiError error) {
		Log.i("msg", error.toString());
	}

	@Override
	public void onCancel() {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result reaches only the SDK whose flow flag records; with flag still empty, neither
		// SDK sees it.
		if (mTencent != null && "qq".equals(flag)) {
			mTencent.onActivityResult(requestCode, resultCode, data);
		}

		if (mSsoHandler != null && "wb".equals(flag)) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * Bound to the main thread, it turns callbacks from SDKs and other threads into the next step:
	 * 1 QQ server login, 2 Weibo server login, 3 WeChat code exchange, 4 WeChat server login.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				go2loginByQQ();
				break;
			case 2:
				go2loginByWeiBo();
				break;
			case 3:
				getWechatAccessToken();
				break;
			case 4:
				go2loginByWeChat();
				break;
			default:
				break;
			}
		}
	};
	
	public void go2loginByQQ() {
		// 获取到openid和accessToken之后，去服务器登录
		JSONObject json = new JSONObject();
		try {
			// Same JSON shape as doLogin, with the openid as nameLicense and the QQ token as
			// passwordLicense; between the social methods only the url and loginType differ.
			json.put("nameLicense", qqOpenid);
			json.put("passwordLicense", qqAccessToken);
			json.put("appClientId", PushManager.getInstance().getClientid(this));
			json.put("deviceNo", Utils.getDiviceId(this));
			json.put("terminalType", Params.DIVECETYPE);
		} catch (Exception e) {}

		loginType = Params.QQLOGIN;
		
		Utils.showToast2(this, "加载中...");
		String url = Params.URLHEAD + "/login/qq";
		new SendThread(loginHandler, url, "post", json).start(); 
	}
	
	public void go2loginByWeiBo() {
		// 获取到openid和accessToken之后，去服务器登录
		JSONObject json = new JSONObject();
		try {
			// wbOpenid comes from the users/show reply in MyRequestListener; accessToken comes
			// from AuthListener.
			json.put("nameLicense", wbOpenid);
			json.put("passwordLicense", accessToken);
			json.put("appClientId", PushManager.getInstance().getClientid(this));
			json.put("deviceNo", Utils.getDiviceId(this));
			json.put("terminalType", Params.DIVECETYPE);
		} catch (Exception e) {}

		loginType = Params.WBLOGIN;

		Utils.showToast2(this, "加载中...");
		String url = Params.URLHEAD + "/login/sina";
		new SendThread(loginHandler, url, "post", json).start(); 
	}
	
	public void go2loginByWeChat() {
		// 获取到openid和accessToken之后，去服务器登录
		JSONObject json = new JSONObject();
		try {
			// Both fields are filled by accessHand before it posts what 4.
			json.put("nameLicense", wechatOpenId);
			json.put("passwordLicense", wechatAccessToken);
			json.put("appClientId", PushManager.getInstance().getClientid(this));
			json.put("deviceNo", Utils.getDiviceId(this));
			json.put("terminalType", Params.DIVECETYPE);
		} catch (Exception e) {}

		loginType = Params.WXLOGIN;

		Utils.showToast2(this, "加载中...");
		String url = Params.URLHEAD + "/login/wechat";
		new SendThread(loginHandler, url, "post", json).start(); 
	}
	
	// 登录结果接收
	Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Handles replies from all four login requests, on the main thread.
			if (msg.what == Params.SUCCESS) {
				String responseStr = msg.obj.toString();
				try {
					JSONObject json = new JSONObject(responseStr);
					String code = json.optString("code");
					// Only code "1" counts as success; any other code shows the server's content
					// text.
					if ("1".equals(code)) {
						JSONObject data = json.optJSONObject("data");
						String accountId = data.optString("account_id");
						String userId = data.optString("user_id");
						String userName = data.optString("user_nickname");
						String picPath = data.optString("user_headPath");
						// 更新userset数据
						UserSet.getInstance().setPicPath(picPath);
						UserSet.getInstance().setAccountId(accountId);
						UserSet.getInstance().setUserId(userId);
						UserSet.getInstance().setUserName(userName);
						UserSet.getInstance().setLogin(true);
						UserSet.getInstance().setNewUser(data.optBoolean("isNewUser"));//是否是新用户
						
						// 保存账号密码
						SharedPreferenceHelper.savePicpath(LoginActivity.this, picPath);
						SharedPreferenceHelper.saveAccount(LoginActivity.this, phoneNo, Utils.encryptStr(pwd));
						SharedPreferenceHelper.saveUserInfo(LoginActivity.this, accountId, userId, userName);
						// loginType is written both to preferences and to UserSet, so later
						// screens can read the method either way.
						SharedPreferenceHelper.setLoginType(LoginActivity.this, loginType);
						UserSet.getInstance().setLoginType(loginType);// 更新全局的登录方式变量
						
						// 发送登录成功及用户信息更新的广播
						sendBroadcast(new Intent(Params.LOGINSUCCESS));
						sendBroadcast(new Intent(Params.USERINFOUPDATED));

						Log.i("msg", "登录成功:" + responseStr);
					} else {
						Log.e("msg", "登录失败:" + responseStr);
						Utils.showToast(LoginActivity.this, "登录失败：" + json.optString("content"), false);
					}
				} catch (Exception e) {
					// A body that is not valid JSON is shown raw in the toast.
					Log.e("msg", "登录失败:" + responseStr);
					Utils.showToast(LoginActivity.this, responseStr, false);
				}
			} else {
				// When SendThread reports failure, obj holds the error text that is shown.
				Log.e("msg", "登录失败:" + msg.obj.toString());
				Utils.showToast(LoginActivity.this, msg.obj.toString(), false);
			}
			
			hand.sendEmptyMessage(0);
		}
	};

	//////////////////////////////////////////////////微博相关///////////////////////////////////////////////////
	
	class AuthListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			// parseAccessToken reads the token from the SSO bundle; if the session is invalid, the
			// returned "code" value is shown instead.
			authAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (authAccessToken.isSessionValid()) {
				accessToken = authAccessToken.getToken();
				// 使用获取到的Token获取用户信息
				UsersAPI usersAPI = new UsersAPI(LoginActivity.this, Params.WBAPPKEY,
						authAccessToken);
				// The uid is parsed to a long for the users/show call, whose result arrives in
				// MyRequestListener.
				usersAPI.show(Long.parseLong(authAccessToken.getUid()), new MyRequestListener());
			} else {
				String code = values.getString("code");
				Toast.makeText(LoginActivity.this, "授权失败code: " + code, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(LoginActivity.this, "授权被取消", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginActivity.this, "Auth exception : " + e.getMessage(),
					Toast.LENGTH_LONG).show();
		}
	}

	class MyRequestListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			// An empty response is ignored, so the Weibo login stops at this point.
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject json = new JSONObject(response);
					// The profile's "id" field serves as the Weibo open id; posting what 2 hands
					// the server login to hand on the main thread.
					wbOpenid = json.optString("id");
					Log.i("msg", "微博opid=" + wbOpenid);

					hand.sendEmptyMessage(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// The failure is only logged; the user sees no message.
			Log.e("msg", "获取用户信息失败：" + e.toString());
		}
	}
	
	/**
	 * 登录成功后经过一系列跳转结束，关闭登录界面
	 */
	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// A broadcast whose type is WITHOUTNAMELOGIN is ignored and the screen stays open.
			if (Params.WITHOUTNAMELOGIN.equals(type)) {
				
			} else {
				// An empty loginType means the success did not come from a request started here;
				// only then does isNewUser choose NickNameActivity with first-in set to true.
				if (Utils.isEmpty(loginType)) {
					// 是否是新用户
					if (UserSet.getInstance().isNewUser()) {
						SharedPreferenceHelper.setFirstIn(LoginActivity.this, true);
						startActivity(new Intent(LoginActivity.this, NickNameActivity.class));
					} else {
						SharedPreferenceHelper.setFirstIn(LoginActivity.this, false);
						if (app.getLastActivity() == null) {
							startActivity(new Intent(LoginActivity.this, IndexActivity.class));
						} else {
							// lastActivity is cleared after this jump so a later login does not
							// return to it again.
							startActivity(new Intent(LoginActivity.this, app.getLastActivity())
									.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
							// 跳转完毕后清空last activity
							app.setLastActivity(null);
						}
					}
				} else {
					// Logins started here always set first-in false and never open
					// NickNameActivity, whatever UserSet reports.
					SharedPreferenceHelper.setFirstIn(LoginActivity.this, false);
					if (app.getLastActivity() == null) {
						startActivity(new Intent(LoginActivity.this, IndexActivity.class));
					} else {
						startActivity(new Intent(LoginActivity.this, app.getLastActivity())
								.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						// 跳转完毕后清空last activity
						app.setLastActivity(null);
					}
				}
				
				// Every branch except WITHOUTNAMELOGIN ends here, after the next activity has been
				// started.
				finish();
			}
		}
	}
	
}
