/*
 * Backs the settings screen: it shows either login or logout controls from the user's login state,
 * keeps two notice toggles in shared preferences, shows and clears cache size, checks for updates,
 * and shares a download link through QQ, Weibo and WeChat from a bottom popup. Results of the
 * logout request, cache cleanup and update check come back through the handler hand, whose message
 * codes 0 to 5 and 7 each trigger one UI action on the main thread. The cache size moves from
 * calculateCacheSize into cacheSizeStr and is drawn only when message 5 arrives. The WeChat
 * receiver registered in onCreate must be unregistered in onDestroy.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.utils.DataCleanManager;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.igexin.sdk.PushManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.openapi.ShareWeiboApi;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.util.Locale;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {
	/**
	 * Root view of the screen, kept so the share popup can be anchored to it at the bottom.
	 */
	private View setting;
	/**
	 * Share panel, inflated once in onCreate and reused as the popup content on every open.
	 */
	private View shareView;
	private RelativeLayout logoutLayout;
	private RelativeLayout loginLayout;
	private TextView cashSizeTv;
	private CheckedTextView orderCheckedTv;
	private CheckedTextView wifiCheckedTv;
	/**
	 * Created on the first openShare call and reused after that; several lifecycle and key methods
	 * dismiss it when it is showing.
	 */
	private PopupWindow pop;
	private MyDialog	dialog;
	/**
	 * Shared progress dialog for the update check and logout request; message 3 and onDestroy
	 * dismiss it.
	 */
	private LoadingDialog pd;
	private WechatReceiver wechatReceiver;

	/**
	 * Formatted megabyte count written by calculateCacheSize and read by message 5, so message 5
	 * must follow a calculation.
	 */
	private String cacheSizeStr;
	private MyApplication app;
	private TextView qqTv;
	private TextView wbTv;
	private TextView wxTv;
	private TextView wxCirTv;
	private Tencent mTencent;
	private AuthInfo mAuthInfo;// 授权微博
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private IWXAPI wxApi;
	/**
	 * Download link set on each popup open; wechatShare reads it, so a WeChat share relies on
	 * openShare having run first.
	 */
	private String contentUrl;
	
	//微博所需参数
	private String wbScope = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog," + "invitation_write";
	/**
	 * Redirect address given to AuthInfo for the Weibo OAuth flow.
	 */
	private String wbUrl = "https://api.weibo.com/oauth2/default.html";	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setting = LayoutInflater.from(this).inflate(R.layout.setting, null);
		setContentView(setting);
		app = (MyApplication) this.getApplicationContext();
		app.add(SettingActivity.this);
		shareView = LayoutInflater.from(SettingActivity.this).inflate(
				R.layout.share_layout, null);
		this.logoutLayout = (RelativeLayout) findViewById(R.id.logoutLayout);
		this.loginLayout = (RelativeLayout) findViewById(R.id.loginLayout);
		// Same visibility choice as in onResume; exactly one of the two layouts is visible.
		if (UserSet.getInstance().isLogin()) {
			logoutLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		} else {
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		}
		this.cashSizeTv = (TextView) findViewById(R.id.cashSizeTv);
		this.orderCheckedTv = (CheckedTextView) findViewById(R.id.orderCheckedTv);
		this.wifiCheckedTv = (CheckedTextView) findViewById(R.id.wifiCheckedTv);
		this.wifiCheckedTv
				.setChecked(SharedPreferenceHelper.getNetWorkNotice(this));
		this.orderCheckedTv.setChecked(SharedPreferenceHelper
				.getOrderNews(this));
		pd = new LoadingDialog(this);
		pd.setCancelable(true);
		// Toasts a success message whenever a Params.WXSHARE broadcast arrives while this screen
		// exists.
		wechatReceiver=new WechatReceiver();
		IntentFilter wechatFilter=new IntentFilter(Params.WXSHARE);
		registerReceiver(wechatReceiver, wechatFilter);
		// Message 4 runs calculateCacheSize on the main looper, which then posts message 5 to draw
		// the result.
		hand.sendEmptyMessage(4);
	}

	// 计算缓存的大小
	@SuppressLint("SdCardPath")
	public void calculateCacheSize() {
		long fileSize = 0;
		String cacheSize = "0.0";
		// Three locations are summed: the external cache, which may be null when external storage
		// is unavailable, the internal cache, and the umeng_cache folder on external storage.
		File cacheDir = getExternalCacheDir();
		File internalCacheDir = getCacheDir();
		String fileName = Environment.getExternalStorageDirectory()
				+ "/umeng_cache";
		File umeng_cache = new File(fileName);
		if (cacheDir != null) {
			fileSize += DataCleanManager.getFilesLengthByDirectory(cacheDir);
		}
		if (internalCacheDir != null) {
			fileSize += DataCleanManager.getFilesLengthByDirectory(internalCacheDir);
		}
		if (umeng_cache != null) {
			fileSize += DataCleanManager.getFilesLengthByDirectory(umeng_cache);
		}
		// With zero bytes the default "0.0" stays, which the rounding below turns into "0".
		if (fileSize > 0) {
			// Bytes become megabytes with six decimals, e.g. 1572864 bytes gives "1.500000".
			cacheSize = String.format(Locale.US, "%f", (float) fileSize / (1024 * 1024));
		}
		cacheSizeStr = cacheSize;
		// 保留一位小数，小数位为0时只保留整数部分
		if (cacheSizeStr.substring(cacheSizeStr.indexOf(".") + 1,
				cacheSizeStr.indexOf(".") + 2).equals("0")) {
			cacheSizeStr = cacheSizeStr.substring(0, cacheSizeStr.indexOf("."));
		} else {
			cacheSizeStr = cacheSizeStr.substring(0,
					cacheSizeStr.indexOf(".") + 2);
		}
		// The text view is updated only through the handler, after cacheSizeStr is set.
		hand.sendEmptyMessage(5);
	}

	public void goBack(View v) {
		this.finish();
	}

	/**
	 * wifi是否提示 切换
	 * 
	 * @param v
	 */
	public void wifiToggle(View v) {
		// The check mark and the stored preference are flipped together, so the toggle always
		// shows what is saved.
		if (wifiCheckedTv.isChecked()) {
			wifiCheckedTv.setChecked(false);
			SharedPreferenceHelper.saveNetWorkNotice(this, false);
		} else {
			wifiCheckedTv.setChecked(true);
			SharedPreferenceHelper.saveNetWorkNotice(this, true);
		}
	}

	/**
	 * 提醒开关切换
	 * 
	 * @param v
	 */
	public void newsToggle(View v) {
		// Same paired toggle as wifiToggle, for the order-news preference.
		if (orderCheckedTv.isChecked()) {
			orderCheckedTv.setChecked(false);
			SharedPreferenceHelper.saveOrderNews(this, false);
		} else {
			orderCheckedTv.setChecked(true);
			SharedPreferenceHelper.saveOrderNews(this, true);
		}
	}

	public void about(View v) {// 关于呼吸live
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}

	public void rule(View v) {// 使用条规
		Intent intent = new Intent(this, RulesActivity.class);
		startActivity(intent);
	}

	public void suggest(View v) { // 意见反馈
		Intent intent = new Intent(this, SuggestActivity.class);
		startActivity(intent);
	}

	public void goodComment(View v) {// 给个好评
		// Opens this app's own package page through a market URI; without a store app the toast
		// below is shown.
		Uri uri = Uri.parse("market://details?id=" + getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "未找到应用市", Toast.LENGTH_SHORT).show();
		}
	}

	public void shareToFriends(View v) {// 分享给朋友
		openShare("呼吸live", "呼吸live，联动你我他，感受时尚动感的声音！");
	}

	public void openShare(final String roomName, final String content) {
		// Acts as a toggle: a second tap while the popup is showing only closes it.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		} else {
			contentUrl = Params.downloadUrl;
			// Views and the popup are built once; the listeners below are set again on every open
			// so they capture the current roomName and content.
			if (pop == null) {
				qqTv = (TextView) shareView.findViewById(R.id.qqTv);
				wbTv = (TextView) shareView.findViewById(R.id.wbTv);
				wxTv = (TextView) shareView.findViewById(R.id.wxTv);
				wxCirTv = (TextView) shareView.findViewById(R.id.wxCirTv);
				pop = new PopupWindow(shareView, LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				pop.setOutsideTouchable(true);
			}
			qqTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The QQ client object is created on first use and kept for later shares.
					if (mTencent == null) {
						mTencent = Tencent.createInstance(Params.QQAPPId,
								getApplicationContext());
					}
					Toast.makeText(SettingActivity.this, "授权中..",
							Toast.LENGTH_SHORT).show();
					Bundle params = new Bundle();
					// Request parameters for shareToQQ: a type, title, summary, target link, app
					// name and flag value, passed as given.
					params.putInt("req_type", 1);
					params.putString("title", roomName);// 标题
					params.putString("summary", content);// 摘要
					params.putString("targetUrl", contentUrl);// 内容地址
					params.putString("appName", "呼吸live平台");
					params.putInt("cflag", 1);
					mTencent.shareToQQ(SettingActivity.this, params,
							new IUiListener() {
								@Override
								public void onCancel() {
									Log.e("msg", "分享取消");
								}

								@Override
								public void onComplete(Object arg0) {
									Utils.showToast(SettingActivity.this,
											"分享成功", true);
								}

								@Override
								public void onError(UiError arg0) {
									Log.e("msg", "分享失败");
								}
							});
				}
			});
			wbTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The popup is closed before Weibo work starts, since authorization may open
					// another screen.
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
					// A token saved on the application object lets a later share skip
					// authorization while the session stays valid.
					mAccessToken =
							app.getWbAccessToken();// 每次登陆前先判断用户自动登录的token有没有保存过
					if (mAccessToken != null && mAccessToken.isSessionValid()) {
						// 分享
						String accessToken = mAccessToken.getToken();
						// With a valid token the text plus link and the share_logo image are
						// uploaded straight away.
						ShareWeiboApi shareApi = ShareWeiboApi.create(
								SettingActivity.this, Params.WBAPPKEY,
								accessToken);
						shareApi
								.upload(content + contentUrl,
										BitmapFactory.decodeResource(
												getResources(),
												R.drawable.share_logo), "", "",
										new RequestListener() {
											@Override
											public void onWeiboException(
													WeiboException e) {
												Log.e("msg", "微博分享异常" + e.getMessage());
											}

											@Override
											public void onComplete(String arg0) {
												Utils.showToast(
														SettingActivity.this,
														"分享成功", true);
											}
										});
					} else {
						// 授权
						mAuthInfo =
								new AuthInfo(SettingActivity.this,
										Params.WBAPPKEY, wbUrl, wbScope);
						mSsoHandler = new SsoHandler(SettingActivity.this,
								mAuthInfo);
						mSsoHandler.authorize(new WeiboAuthListener() {
							// 授权回调
							@Override
							public void onComplete(Bundle values) {
								// The new token is stored on the application object before
								// uploading, so the next share takes the direct path above.
								mAccessToken =
										Oauth2AccessToken
												.parseAccessToken(values);
								app.setWbAccessToken(mAccessToken);
								// 分享
								String accessToken = mAccessToken.getToken();
								ShareWeiboApi shareApi = ShareWeiboApi.create(
										SettingActivity.this,
										Params.WBAPPKEY, accessToken);
								shareApi
										.upload(
												content + contentUrl,
												BitmapFactory
														.decodeResource(
																getResources(),
																R.drawable.share_logo),
												"", "", new RequestListener() {
													@Override
													public void onWeiboException(
															WeiboException e) {
														Log.e("msg", "微博分享异常"
																+ e.getMessage());
													}

													@Override
													public void onComplete(
															String arg0) {
														Utils.showToast(
																SettingActivity.this,
																"分享成功", true);
													}
												});
							}
							// 授权回调
							@Override
							public void onCancel() {
								Log.e("msg", "微博授权被取");
							}
							// 授权回调
							@Override
							public void onWeiboException(WeiboException err) {
								Log.e("msg", "微博授权异常" + err.getMessage());
							}
						});
					}
				}
			});

			// 微信好友分享
			wxTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(SettingActivity.this, "授权中...",
							Toast.LENGTH_SHORT).show();
					// Flag 0 sends to a single chat; flag 1 sends to the timeline.
					wechatShare(0, roomName, content);// 调用微信分享
				}
			});
			// 微信朋友圈
			wxCirTv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(SettingActivity.this, "授权中。。。",
							Toast.LENGTH_SHORT).show();
					wechatShare(1, roomName, content);// 调用微信分享
				}
			});
			pop.update();
			pop.showAtLocation(setting, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 微信分享
	 * 
	 * @param flag
	 *            (0分享到微信好友，1分享到微信朋友圈)
	 * @param title
	 *            标题
	 * @param content
	 *            内容
	 */
	public void wechatShare(int flag, String title, String content) {
		// The API object is created and registered with the app id once, on first use.
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(SettingActivity.this,
					Params.WECHATAPPID, true);
			wxApi.registerApp(Params.WECHATAPPID);
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = contentUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		// Title and content are joined with a newline into the message title, e.g.
		// "呼吸live\n呼吸live，联动你我他…".
		msg.title = new StringBuilder(String.valueOf(title)).append("\n").append(content)
				.toString();
		Bitmap thumb =
				BitmapFactory.decodeResource(getResources(),
						R.drawable.share_logo);
		msg.setThumbImage(thumb);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Current time in milliseconds serves as the transaction id for the request.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;
		// Only flag 0 picks a chat session; any other value picks the timeline.
		req.scene =
				flag == 0 ? SendMessageToWX.Req.WXSceneSession
						: SendMessageToWX.Req.WXSceneTimeline;
		wxApi.sendReq(req);
	}

	/**
	 * 清除缓存
	 * 
	 * @param v
	 */
	public void clearCash(View v) { // 清除缓存
		// A non-cancelable dialog blocks input while the caches are cleared on the main thread.
		final LoadingDialog loadingDialog=new LoadingDialog(this);
		loadingDialog.setCancelable(false);
		loadingDialog.show();
		DataCleanManager.cleanExternalCache(this);
		DataCleanManager.cleanInternalCache(this);
		String fileName =
				Environment.getExternalStorageDirectory() + "/umeng_cache";
		File umeng_cache = new File(fileName);// 清除友盟缓存
		DataCleanManager.deleteFilesByDirectory(umeng_cache);
		// 清理图片缓存
		FinalBitmap finalBitmap = FinalBitmap.create(this);
		finalBitmap.clearDiskCache();
		finalBitmap.clearCache();
		finalBitmap.clearMemoryCache();
		// Keeps the dialog up for 3000 ms in total; the 1000 ms ticks do nothing.
		new CountDownTimer(3000, 1000) {
			
			@Override
			public void onTick(long arg0) {
				
			}
			
			@Override
			public void onFinish() {
				if(loadingDialog!=null&&loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				cancel();
				// Message 4 recalculates and redraws the size after cleanup.
				hand.sendEmptyMessage(4);
				Utils.showToast(SettingActivity.this, "缓存清理成功", true);
			}
		}.start();
	}

	public void logout(View v) {
		showLogout();
	}
	public void checkUpdate(View v) {
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		// The update check is allowed on any network, not just Wi-Fi.
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		UmengUpdateAgent.update(this);
		// The listener only closes the progress dialog and, when a response says there is no
		// update, posts message 7 for the up-to-date toast.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (updateInfo != null && !updateInfo.hasUpdate) {
					hand.sendEmptyMessage(7);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open share popup and stays on the screen; otherwise the
			// activity finishes.
			if (pop != null && pop.isShowing()) {
				pop.dismiss();
				return false;
			}
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void doLogin(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		// Records IndexActivity as the last activity on the application object before login.
		app.setLastActivity(IndexActivity.class);
	}
	public void showLogout() {
		dialog = new MyDialog(this, "您确定要注销当前用户吗？");
		// Only the two buttons can close the confirmation.
		dialog.setCancelable(false);
		
		dialog.setOkListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the network logout; the dialog is closed right away while the progress
				// dialog covers the request.
				logout();
				dialog.dismiss();
			}
		});
		dialog.setCancleListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void logout() {
		// Created on the main thread inside a click, so its messages are handled there and can
		// post to hand.
		Handler logoutHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					JSONObject json;
					try {
						json = new JSONObject(responseStr);
						String code = json.getString("code");
						String content = json.getString("content");
						// Code "1" means success and leads to message 1; any other code leads to
						// message 2 and logs the content text.
						if ("1".equals(code)) {
							hand.sendEmptyMessage(1);
						} else {
							hand.sendEmptyMessage(2);
							Log.e("msg", "注销失败" + content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// Any result other than Params.SUCCESS triggers the network check of message
					// 0.
					hand.sendEmptyMessage(0);
				}
				// Sent in every branch so the progress dialog always closes.
				hand.sendEmptyMessage(3);
			}
		};
		pd.show();
		// Account id, user id and the push client id are appended as query parameters to the
		// signout address.
		String url =
				Params.URLHEAD + "/login/signout?" + "account_id="
						+ UserSet.getInstance().getAccountId() + "&userId="
						+ UserSet.getInstance().getUserId() + "&clientId="
						+ PushManager.getInstance().getClientid(this);
		// The request runs on SendThread, which reports back to logoutHandler.
		SendThread st = new SendThread(logoutHandler, url, "post");
		st.start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Rechecked on each resume so coming back from the login screen shows the right layout.
		if (UserSet.getInstance().isLogin()) {
			logoutLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
		} else {
			logoutLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
		}
		// Page-level analytics start here and end in onPause, keeping the calls paired.
		MobclickAgent.onPageStart("设置页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("设置页面");
		MobclickAgent.onPause(this);
		// The popup is closed when the screen leaves the foreground.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both windows are dismissed so neither stays attached after the activity is gone.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		// Paired with registerReceiver in onCreate; the receiver is registered once per instance.
		unregisterReceiver(wechatReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Weibo SSO delivers its result here, so without this forward the authorization callbacks
		// in openShare would never run.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Inner receiver for Params.WXSHARE broadcasts, letting a WeChat share result show a toast on
	 * this screen.
	 */
	class WechatReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Utils.showToast(SettingActivity.this, "分享成功", true);
		}
	}
	/**
	 * Created as a field while the activity is built on the main thread, so every case below runs
	 * on the main looper.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Utils.checkNetWork(SettingActivity.this);
					break;
				case 1:// 退出登录
					// Local login state, stored preferences and a logout broadcast are cleared or
					// sent before moving to the login screen and closing this one.
					UserSet.getInstance().setLogin(false);
					SharedPreferenceHelper.clearData(SettingActivity.this);
					sendBroadcast(new Intent(Params.LOGOUTSUCCESS));
					Utils.showToast(SettingActivity.this, "注销成功", true);
					app.setLastActivity(IndexActivity.class);
					Intent logoutIntent =
							new Intent(SettingActivity.this, LoginActivity.class);
					startActivity(logoutIntent);
					SettingActivity.this.finish();
					break;
				case 2:// 注销失败
					Utils.showToast(SettingActivity.this, "注销失败", false);
					break;
				case 3:// 关闭对话框
					if (pd != null && pd.isShowing()) {
						pd.dismiss();
					}
					break;
				case 4:// 更新缓存大小
					calculateCacheSize();
					break;
				case 5:// 显示缓存大小
					// Shows the value from cacheSizeStr, e.g. "(1.5M)" or "(0M)".
					cashSizeTv.setText("(" + cacheSizeStr + "M)");
					break;
				case 7://更新
					Utils.showToast(SettingActivity.this, "当前为最新版", true);
					break;
			}
		}
	};
}
