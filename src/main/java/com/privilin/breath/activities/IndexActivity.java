/*
 * Main tabbed home screen: four fragment pages sit in a ViewPager with matching checkable tab
 * buttons, the user's login is restored or an anonymous login is made at start, a share popup
 * targets QQ, Weibo and WeChat, and a playback notification tracks the player services. Most
 * control runs through the Handler hand. onCreate schedules message 11 (checkLogin). That either
 * restores the saved user and posts 4, or posts 0, which polls for the push client id and then
 * posts 1 for anonymous login. Broadcast receivers registered in onCreate feed network, login,
 * order, guide and playback events into the same handler or straight into the views. The static
 * fields instance, pop, shareView and contentView let static share methods run from elsewhere, so
 * they assume onCreate has already run.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.IndexAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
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

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class IndexActivity extends FragmentActivity {

	//定义页面上的组件
	private View orderTagView;
	public ViewPager indexPager;
	private CheckedTextView currentCheckedTextView;
	private RelativeLayout indexLayout,guideLayout;
	private static View shareView;
	/**
	 * Built lazily on the first openShare call and reused afterwards; hidePop, onResume and the
	 * back key dismiss it.
	 */
	public static PopupWindow pop;
	
	//定义变量成员
	private long clickTime=0;
	/**
	 * Used by ConnectiveChangeBroacastReceiver to decide whether a "connected" event should rerun
	 * checkLogin. A disconnect always clears it, so the next connected event logs in again and
	 * sets it back to true.
	 */
	private boolean firstComeIn=true;
	/**
	 * Pager index 0 to 3 of the highlighted tab, kept in step with currentCheckedTextView. It is
	 * not changed when a logged-out user is sent to login instead of page 3.
	 */
	private int currentPage=0;
	private IndexAdapter adapter;
	/**
	 * Filled in onCreate from checkIds in the same order, so index i in both arrays matches pager
	 * page i.
	 */
	private CheckedTextView[] checkedTvs={null,null,null,null};
	private int[] checkIds={R.id.homeCheck,R.id.discoverCheck,R.id.orderCheck,R.id.mineCheck};
	private static View contentView;
	
	//分享比较相关
	private static TextView qqTv, wbTv, wxTv, wxCirTv;
	static Tencent mTencent;
	private static IWXAPI wxApi;
	//分享主要数据
	static Oauth2AccessToken mAccessToken; 
	static SsoHandler mSsoHandler;
	static AuthInfo mAuthInfo;
	/**
	 * wbScope and wbUrl are only used to build AuthInfo when no valid Weibo token is cached.
	 * contentUrl is reset on every openShare call and read by all share targets. wbContent and
	 * token are consumed later by handler case 8.
	 */
	static String contentUrl, wbContent, wbScope = "email,direct_messages_read,direct_messages_write,"
		    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
		    + "follow_app_official_microblog,invitation_write", wbUrl = "https://api.weibo.com/oauth2/default.html", token;
	
	//通知
	private boolean needJump=false;
	/**
	 * Set from the launch extras in onCreate. The target activity is started once after login is
	 * restored or succeeds, and needJump is then cleared so later refreshes do not reopen it.
	 */
	private Intent intent=null;
	
	//////全局相关
	private MyApplication app;
	/**
	 * Set in onCreate; the static share methods use it as their Context and to reach hand from
	 * callbacks.
	 */
	public static IndexActivity instance;
	private NotificationManager nManager;
	
	/////接收器
	private LoginReceiver loginReceiver;
	private ConnectiveChangeBroacastReceiver connectReceiver;
	private WechatReceiver wechatReceiver;
	private OrderOpenReceiver orderReceiver;
	private PlayReceiver playReceiver;
	
	///////播放相关
	private Notification notification;
	private Bitmap play_normal_icon,pause_normal_icon;
	private ImageView musicImg,introImg,introlikeImg;
	private AnimationDrawable musicAnim;
	
	private LoadingDialog dialog;
	/**
	 * Single main-thread dispatch point. Codes: 0 wait for push id, 1 anonymous login, 2 refresh
	 * adapter, 3 share-success toast, 4 login done, 5 login failed, 6 refresh without login, 7
	 * send WeChat request, 8 Weibo upload, 9 and 10 guide, 11 checkLogin.
	 */
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String app_clientId = PushManager.getInstance().getClientid(IndexActivity.this);
				// The push client id may not exist yet right after start. The message re-posts
				// itself every 500 ms with no limit until the id is non-empty, because anonymous
				// login sends it as appClientId.
				if(Utils.isEmpty(app_clientId)){
					hand.sendEmptyMessageDelayed(0, 500);
				}else{
					hand.sendEmptyMessage(1);
				}
				break;
			case 1:
				/////匿名登录
				loginWithOutName();
				break;
			case 2:
				adapter.notifyDataSetChanged();
				break;
			case 3:
				Utils.showToast(getApplicationContext(), "分享成功", true);
				break;
			case 4:
				// The dialog was shown by checkLogin or loginWithOutName and may already be
				// dismissed, so this is checked first.
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				//刷新相关界面
				sendBroadcast(new Intent(Params.REFRESHHOME));
				sendBroadcast(new Intent(Params.REFRESHDISCOVER));
				sendBroadcast(new Intent(Params.REFRESHORDER));
				// This covers the case where login finished through the LOGINSUCCESS broadcast,
				// not through checkLogin, which starts the jump itself.
				if(needJump&&intent!=null){
					startActivity(intent);
					needJump=false;
				}
				break;
			case 5:
				// Anonymous login failed, so the user is sent to the login screen and this class
				// is recorded in the application as the last activity.
				startActivity(new Intent(IndexActivity.this, LoginActivity.class));
				app.setLastActivity(IndexActivity.class);
				Utils.showToast(IndexActivity.this, "登录失败", false);
				break;
			case 6:
				//刷新相关界面
				sendBroadcast(new Intent(Params.REFRESHHOME));
				sendBroadcast(new Intent(Params.REFRESHDISCOVER));
				sendBroadcast(new Intent(Params.REFRESHORDER));
				break;
			case 7:
				// The request was completed with its thumbnail on a background thread by
				// getNetPicWx; it is sent here on the main thread.
				SendMessageToWX.Req req=(SendMessageToWX.Req)msg.obj;
				wxApi.sendReq(req);
				break;
			case 8:
				// The 150x150 bitmap comes from getNetPicWb. It is recycled in both the error and
				// the success callback once the upload has ended.
				final Bitmap bmp=(Bitmap)msg.obj;
				ShareWeiboApi shareApi = ShareWeiboApi.create(IndexActivity.this, Params.WBAPPKEY, token);
				shareApi.upload(wbContent, bmp, "", "", new RequestListener() {
					@Override
					public void onWeiboException(WeiboException e) {
						Log.e("msg","微博分享异常："+e.getMessage());
						bmp.recycle();
					}
					@Override
					public void onComplete(String response) {
						hand.sendEmptyMessage(3);
						bmp.recycle();
					}
				});
				break;
			case 9:
				showGuide();
				// The flag is saved right away, so OrderOpenReceiver will not post 9 again on
				// later showIndexGuide broadcasts.
				SharedPreferenceHelper.setIndexGuide(IndexActivity.this);
				break;
			case 10:
				showNextGuide();
				break;
			case 11:
				checkLogin();
				break;				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Kept static because the static openShare uses it as the anchor view for the popup.
		contentView=LayoutInflater.from(this).inflate(R.layout.index, null);
		setContentView(contentView);
		
		indexLayout=(RelativeLayout)findViewById(R.id.indexLayout);
		
		nManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		UmengUpdateAgent.update(this);
		//保证在所有网络环境下都能自动更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		
		instance=this;
		app=(MyApplication)getApplicationContext();
		app.add(IndexActivity.this);
		shareView = LayoutInflater.from(this).inflate(R.layout.share_layout, null);
		
		// Play and pause icons for the notification's button; both are recycled in onDestroy.
		play_normal_icon=BitmapFactory.decodeResource(getResources(), R.drawable.play_normal_icon);
		pause_normal_icon= BitmapFactory.decodeResource(getResources(), R.drawable.pause_normal_icon);
		
		indexPager=(ViewPager)findViewById(R.id.indexPager);
		adapter=new IndexAdapter(getSupportFragmentManager());
		indexPager.setAdapter(adapter);
		// With four tabs, a limit of 4 keeps every page's fragment alive while the user switches
		// tabs.
		indexPager.setOffscreenPageLimit(4);		
		indexPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int selectPage) {
				if(currentPage!=selectPage){
					// Page 3 needs a logged-in user. Otherwise the login screen opens while
					// currentPage and the highlighted tab stay as they were, and onResume later
					// moves the pager back to currentPage.
					if(!UserSet.getInstance().isLogin()&&selectPage==3){
						startActivity(new Intent(IndexActivity.this,LoginActivity.class));
						app.setLastActivity(IndexActivity.class);
					}else{
						currentCheckedTextView.setChecked(false);
						currentCheckedTextView=checkedTvs[selectPage];
						currentCheckedTextView.setChecked(true);
						currentPage=selectPage;
						// Opening the order page clears its new-content badge, as
						// go2orderOrRefresh also does.
						if(selectPage==2){
							if(orderTagView.getVisibility()==View.VISIBLE){
								orderTagView.setVisibility(View.GONE);
							}
						}
					}
				}
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		for(int i=0;i<checkedTvs.length;i++){
			checkedTvs[i]=(CheckedTextView)findViewById(checkIds[i]);
		}
		// Must be set before any page change, because onPageSelected unchecks this view first.
		currentCheckedTextView=checkedTvs[0];
		
		musicImg=(ImageView)findViewById(R.id.musicImg);
		musicImg.setBackgroundDrawable(app.getWave_anim2());
		musicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A program counts as playing only when the play type matches and its matching
				// room or download item exists together with app.isPlaying(). Every other case
				// shows the same toast.
				if(Params.SEEDING.equals(app.getPlayType())){
					NowPlayingInfoEntity room=app.getRoom();
					if(app.isPlaying()&&room!=null){
						startActivity(new Intent(IndexActivity.this,NowPlayingActivity.class).putExtra("roomId",room.getRoomId()));
					}else{
						Utils.showToast(IndexActivity.this, "您没有播放任何节目哦", false);
					}
				}else if(Params.HISTORY.equals(app.getPlayType())){
					DownloadItemEntity item=app.getItem();
					if(app.isPlaying()&&item!=null){
						startActivity(new Intent(IndexActivity.this,NowPlayingActivity.class).putExtra("roomId",item.getRoomId()).putExtra("playHistory", true).putExtra("item", item));
					}else{
						Utils.showToast(IndexActivity.this, "您没有播放任何节目哦", false);
					}
				}else{
					Utils.showToast(IndexActivity.this, "您没有播放任何节目哦", false);	
				}
			}
		});
		
		guideLayout=(RelativeLayout)findViewById(R.id.guideLayout);
		introImg=(ImageView)findViewById(R.id.introImg);
		introlikeImg=(ImageView)findViewById(R.id.introlikeImg);
		introImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
				// Posting stopAlpha undoes the dimming that showGuide applied to the main layout.
				hand.post(stopAlpha);
			}
		});
		introlikeImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				guideLayout.setVisibility(View.GONE);
				hand.post(stopAlpha);
			}
		});
		
		orderTagView=findViewById(R.id.orderTagView);
		
		// Read after setBackgroundDrawable above, so it is the application's wave animation;
		// musicStart and musicStop drive it.
		musicAnim = (AnimationDrawable) musicImg.getBackground();
		
		connectReceiver=new ConnectiveChangeBroacastReceiver();
		IntentFilter connecFilter=new IntentFilter();
		connecFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// These five receivers are unregistered in onKeyDown's exit branch.
		registerReceiver(connectReceiver, connecFilter);
		
		wechatReceiver=new WechatReceiver();
		IntentFilter wechatFilter=new IntentFilter(Params.WXSHARE);
		registerReceiver(wechatReceiver, wechatFilter);
		
		loginReceiver=new LoginReceiver();
		IntentFilter loginFilter=new IntentFilter();
		loginFilter.addAction(Params.LOGINSUCCESS);
		loginFilter.addAction(Params.LOGOUTSUCCESS);
		loginFilter.addAction(Params.CHANGETOWITHOUTNAME);
		registerReceiver(loginReceiver, loginFilter);
		
		orderReceiver=new OrderOpenReceiver();
		IntentFilter orderFilter=new IntentFilter();
		orderFilter.addAction(Params.showIndexGuide);
		orderFilter.addAction(Params.ORDEROPEN);
		registerReceiver(orderReceiver, orderFilter);
		
		playReceiver=new PlayReceiver();
		IntentFilter playFilter=new IntentFilter();
		playFilter.addAction(Params.GO2MINE);
		playFilter.addAction(Params.CHANGEPLAYSTATE);
		playFilter.addAction("play_error");
		playFilter.addAction("playOver");
		registerReceiver(playReceiver, playFilter);
		
		//根据推送消息类型决定登录后跳转的页面
		Bundle bd=getIntent().getExtras();
		// Any extras at all set needJump. If the type matches none of the cases, intent stays null
		// and no jump happens.
		if(bd!=null){
			needJump=true;
			String type=bd.getString("type");
			if(Params.SECRETMESSAGE.equals(type)){
				intent=new Intent(this,SecretMessageListActivity.class);
			}else if(Params.CONMENT.equals(type)){
				intent=new Intent(this,MyConmentActivity.class);
			}else if(Params.SYSTEMMESSAGE.equals(type)){
				intent=new Intent(this,SystemChatActivity.class);
			}else if(Params.SUBJECTOPEN.equals(type)){
				String liveRoomId=bd.getString("liveRoomId");
				intent=new Intent(this,NowPlayingActivity.class).putExtra("roomId", liveRoomId);
			}
		}
		
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		
		// checkLogin runs one second after creation through message 11, not directly.
		hand.sendEmptyMessageDelayed(11, 1000);
	}
	
	/**
	 * Restores the login from saved preferences when there is network. Missing login type, missing
	 * user info or any empty id falls back to message 0, the anonymous-login path. A non-anonymous
	 * type marks the user logged in and restores the picture path; an anonymous type restores ids
	 * but leaves login false. Both post 4 after 500 ms to close the dialog and broadcast
	 * refreshes.
	 */
	public void checkLogin(){
		String netWorkType=Utils.getNetWorkInfo(this);
		// An empty network description means no connection.
		if(!Utils.isEmpty(netWorkType)){
			String loginTyp=SharedPreferenceHelper.getLoginType(this);
			if(Utils.isEmpty(loginTyp)){
				//如果获取到的登录方式不合法 则调用要求匿名登录方法
				hand.sendEmptyMessage(0);
			}else{
				if(!loginTyp.equals(Params.WITHOUTNAMELOGIN)){
					JSONObject json=SharedPreferenceHelper.getUserInfo(this);
					if(json!=null){
						String accountId=json.optString("accountId"),userId=json.optString("userId"),nickName=json.optString("nickName");
						if(Utils.isEmpty(accountId)||Utils.isEmpty(userId)||Utils.isEmpty(nickName)){
							hand.sendEmptyMessage(0);
						}else{
							UserSet.getInstance().setAccountId(accountId);
							UserSet.getInstance().setUserId(userId);
							UserSet.getInstance().setUserName(nickName);
							UserSet.getInstance().setPicPath(SharedPreferenceHelper.getPicpath(IndexActivity.this));
							UserSet.getInstance().setLogin(true);
							if(!dialog.isShowing()){
								dialog.show();
							}
							// The pending jump starts at once here and needJump is cleared, so
							// case 4 does not start it a second time.
							hand.sendEmptyMessageDelayed(4, 500);
							if(needJump&&intent!=null){
								startActivity(intent);
								needJump=false;
							}
							UserSet.getInstance().setLoginType(loginTyp);
						}						
					}else{
						hand.sendEmptyMessage(0);
					}
					
				}else{
					JSONObject json=SharedPreferenceHelper.getUserInfo(this);
					if(json!=null){
						String accountId=json.optString("accountId"),userId=json.optString("userId"),nickName=json.optString("nickName");
						if(Utils.isEmpty(accountId)||Utils.isEmpty(userId)||Utils.isEmpty(nickName)){
							hand.sendEmptyMessage(0);
						}else{
							UserSet.getInstance().setAccountId(accountId);
							UserSet.getInstance().setUserId(userId);
							UserSet.getInstance().setUserName(nickName);
							UserSet.getInstance().setLogin(false);
							if(!dialog.isShowing()){
								dialog.show();
							}
							hand.sendEmptyMessageDelayed(4, 500);
							if(needJump&&intent!=null){
								startActivity(intent);
								needJump=false;
							}
							UserSet.getInstance().setLoginType(loginTyp);
						}
					}else{
						hand.sendEmptyMessage(0);
					}
				}
			}
		}else{
			// With no network, pages are still asked to refresh after one second. The connectivity
			// receiver calls checkLogin again when the network returns.
			hand.sendEmptyMessageDelayed(6, 1000);
		}
	}
	
	/**
	 * 匿名登录
	 */
	public void loginWithOutName(){
		// Receives SendThread's result on the main thread, since this method runs from hand.
		// Success needs both msg.what == Params.SUCCESS and a response code of "1". Every other
		// outcome, including a parse failure, posts 5.
		Handler lHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String responseStr=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(responseStr);
						String code=json.optString("code");
						if("1".equals(code)){
							JSONObject data=json.optJSONObject("data");
							String accountId=data.optString("account_id"),userId=data.optString("user_id"),userName=data.optString("user_nickname");
							String picPath=data.optString("user_headPath");
							UserSet.getInstance().setPicPath(picPath);
							UserSet.getInstance().setAccountId(accountId);
							UserSet.getInstance().setUserId(userId);
							UserSet.getInstance().setUserName(userName);
							UserSet.getInstance().setLogin(false);
							UserSet.getInstance().setNewUser(data.optBoolean("isNewUser"));
							//匿名登录成功后 只保存用户的id accountId userName 方便下次启动时如本地数据获取不到再用这三个作参数请求服务器登录
							SharedPreferenceHelper.saveUserInfo(IndexActivity.this, accountId, userId, userName);
							//如果上一个登录的是第三方登录 则之前的用户名以及密码不能再用了 清除掉
							SharedPreferenceHelper.clearPassword(IndexActivity.this);
							//保存登录状态为匿名登录
							SharedPreferenceHelper.setLoginType(IndexActivity.this, Params.WITHOUTNAMELOGIN);
							UserSet.getInstance().setLoginType(Params.WITHOUTNAMELOGIN);
							//匿名登录成功后 通知更新使用到了用户信息的界面
							sendBroadcast(new Intent(Params.LOGINSUCCESS).putExtra("type", Params.WITHOUTNAMELOGIN));
							
							Log.i("msg","匿名登录成功:"+responseStr);
							
						}else{
							hand.sendEmptyMessage(5);
							Log.e("msg","匿名登录失败:"+responseStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(5);
						Log.e("msg","匿名登录失败:"+responseStr);
					}
				}else{
					hand.sendEmptyMessage(5);
					Log.e("msg","匿名登录失败:"+msg.obj.toString());
				}
				// The dialog is closed on every outcome.
				if(dialog!=null&&dialog.isShowing()){
					dialog.dismiss();
				}
			}
		};
		JSONObject jobj=new JSONObject();
		// A failure while filling the body is ignored, and the request goes out with whatever
		// fields were added.
		try {
			jobj.put("deviceNo", Utils.getDiviceId(IndexActivity.this));
			jobj.put("terminalType", Params.DIVECETYPE);
			jobj.put("appClientId", PushManager.getInstance().getClientid(IndexActivity.this));
		} catch (Exception e1) {
		}
		if(dialog!=null&&!dialog.isShowing()){
			dialog.show();
		}
		String url=Params.URLHEAD+"/login/anon";
		// SendThread delivers its result to lHandler.
		new SendThread(lHandler, url, "post", jobj).start();
	}
	
	/**
	 * Dims the main layout and makes it unclickable, then shows both guide images; tapping either
	 * image or calling guideChange undoes this.
	 */
	public void showGuide(){
		hand.post(startAlpha);
		guideLayout.setVisibility(View.VISIBLE);
		introImg.setVisibility(View.VISIBLE);
		introImg.setImageBitmap(app.getIntro());
		showNextGuide();
	}
	
	public void showNextGuide(){
		introlikeImg.setVisibility(View.VISIBLE);
		introlikeImg.setImageBitmap(app.getIntrolike());
	}
	
	public void guideChange(View view){
		guideLayout.setVisibility(View.GONE);
		hand.post(stopAlpha);
	}
	
	/**
	 * 首页按钮点击
	 * @param view
	 */
	public void go2homeOrRefresh(View view){
		if(currentPage==0){
			sendBroadcast(new Intent(Params.REFRESHHOME));
		}else{
			indexPager.setCurrentItem(0);
		}
	}
	
	/**
	 * 发现按钮点击
	 * @param view
	 */
	public void go2discoverOrRefresh(View view){
		if(currentPage==1){
			sendBroadcast(new Intent(Params.REFRESHDISCOVER));
		}else{
			indexPager.setCurrentItem(1);
		}
	}
	
	/**
	 * 收听按钮点击
	 * @param view
	 */
	public void go2orderOrRefresh(View view){
		if(currentPage==2){
			sendBroadcast(new Intent(Params.REFRESHORDER));
		}else{
			indexPager.setCurrentItem(2);
		}
		orderTagView.setVisibility(View.GONE);
	}
	
	/**
	 * 我的按钮点击
	 * @param view
	 */
	public void go2mineOrRefresh(View view){
		// Checked before switching, so a logged-out user never reaches page 3 from the tab button.
		if(!UserSet.getInstance().isLogin()){
			startActivity(new Intent(this,LoginActivity.class));
			app.setLastActivity(IndexActivity.class);
		}else{
			if(currentPage==3){
				sendBroadcast(new Intent(Params.REFRESHMINE));
			}else{
				indexPager.setCurrentItem(3);
			}
		}
	}
	
	/**
	 * 隐藏分享菜单
	 */
	public static void hidePop(){
		if(pop!=null&&pop.isShowing()){
			pop.dismiss();
		}
	}

	/**
	 * 点击返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open share popup. Otherwise two presses within 2000 ms exit: a
		// press at t=0 shows the toast and stores 0, a press at t=1500 exits, and a press at
		// t=2500 would show the toast again. Other keys go to the superclass.
		boolean isClose=false;
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(pop!=null&&pop.isShowing()){
				pop.dismiss();
			}else{
				long now=System.currentTimeMillis();
				if(now-clickTime>2000){
					Toast.makeText(IndexActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					clickTime=now;
				}else{
					//清除通知栏中播放控制条
					nManager.cancel(Params.NOTIFICATIONCODE);
					//退出时 注完接收器
					unregisterReceiver(connectReceiver);
					unregisterReceiver(wechatReceiver);
					unregisterReceiver(loginReceiver);
					unregisterReceiver(orderReceiver);
					unregisterReceiver(playReceiver);
					//清除页面card
					indexPager.removeAllViews();
					//关闭播放器 清除通知栏播放控制条
					stopService(new Intent(IndexActivity.this,QPlayService.class).putExtra("state", 0).putExtra("url", ""));
					stopService(new Intent(IndexActivity.this,PlayService.class).putExtra("state", 0).putExtra("url", ""));
					adapter.saveCach();
					app.exit();
					isClose=true;
				}
			}
		}else{
			isClose=super.onKeyDown(keyCode, event);
		}
		return isClose;
	}
	
	/**
	 * 显示分享平台菜单
	 */
	public static void openShare(final SeedingRoom room) {
		// A second call while the popup is showing just closes it. The text views and popup are
		// created once, but the click listeners are rebuilt on every open so they capture the
		// current room and picture.
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		} else {
			contentUrl = Params.WEBURL + room.getId();
			if(pop==null){
				qqTv = (TextView) shareView.findViewById(R.id.qqTv);
				wbTv = (TextView) shareView.findViewById(R.id.wbTv);
				wxTv = (TextView) shareView.findViewById(R.id.wxTv);
				wxCirTv = (TextView) shareView.findViewById(R.id.wxCirTv);
				pop = new PopupWindow(shareView, LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
				pop.setOutsideTouchable(true);
			}
			// Derives a thumbnail URL by inserting "_head" before the last extension: "x/room.jpg"
			// becomes "x/room_head.jpg". An empty or null path is passed through unchanged.
			String picPath = room.getPicPath(),
					pic = Utils.isEmpty(picPath) ? picPath
							: picPath.substring(0,picPath.lastIndexOf(".")) + "_head" + picPath.substring(picPath.lastIndexOf("."));

			qqTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The QQ API object is created on first use with the application context and
					// reused.
					if(mTencent==null){
						mTencent=Tencent.createInstance(Params.QQAPPId, instance.getApplicationContext());
					}
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
					String content;
					// Uses the program name when a program exists with status "20"; otherwise uses
					// the room intro. The Weibo and WeChat listeners choose their text the same
					// way.
					if (room.getProgram() != null&& "20".equals(room.getProgram().getStatus())) {
						content = room.getProgram().getName();
					} else {
						content = room.getIntro();
					}
					//QQ分享
					Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title", room.getLivingRoomName());
					params.putString("summary", content);
					params.putString("targetUrl", contentUrl);
					params.putString("imageUrl", pic);
					params.putString("appName", "呼吸live");
					params.putInt("cflag", 1);
					mTencent.shareToQQ(instance, params, new IUiListener() {
						@Override
						public void onError(UiError arg0) {
							Log.e("msg","分享失败");
						}
						@Override
						public void onCancel() {
							Log.e("msg","分享取消");
						}
						@Override
						public void onComplete(Object arg0) {
							// Success goes through message 3 on the activity's handler for the
							// toast.
							instance.hand.sendEmptyMessage(3);
						}
					});
				}
			});

			wbTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
					if (room.getProgram() != null&& "20".equals(room.getProgram().getStatus())) {
						wbContent = "我正在收听【" + room.getLivingRoomName() + "】，"
								+ room.getProgram().getName()
								+ "的现场直播，节目精彩极了，快来听听>>"
								+ contentUrl;
					} else {
						wbContent = "我正在收听【" + room.getLivingRoomName() + "】，"
								+ room.getIntro() + "，节目精彩极了，快来听听>>"
								+ contentUrl;
					}
					final MyApplication app = (MyApplication) instance.getApplicationContext();
					mAccessToken = app.getWbAccessToken();
					// With a valid cached token the picture is fetched straight away. Otherwise
					// SSO authorization runs first, its token is stored in the application, and
					// then the picture is fetched; the SSO result arrives through
					// onActivityResult.
					if (mAccessToken != null && mAccessToken.isSessionValid()) {
						Toast.makeText(instance, "分享中...", Toast.LENGTH_SHORT)
								.show();
						token = mAccessToken.getToken();
						instance.getNetPicWb(pic);
					} else {
						mAuthInfo = new AuthInfo(instance, Params.WBAPPKEY, wbUrl,
								wbScope);
						mSsoHandler = new SsoHandler(instance, mAuthInfo); 
						mSsoHandler.authorize(new WeiboAuthListener() {
							
							@Override
							public void onWeiboException(WeiboException e) {
								Utils.showToast(instance, "微博分享失败："+e.getMessage(), false);
							}
							@Override
							public void onComplete(Bundle values) {
								// 从 Bundle 中解析 Token
								mAccessToken = Oauth2AccessToken
										.parseAccessToken(values);
								app.setWbAccessToken(mAccessToken);
								token = mAccessToken.getToken();
								instance.getNetPicWb(pic);
							}
							@Override
							public void onCancel() {
								Log.e("msg","微博授权被取消");
							}
						});
					}
				}
			});

			wxTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
					String content;
					if (room.getProgram() != null&& "20".equals(room.getProgram().getStatus())) {
						content = room.getProgram().getName();
					} else {
						content = room.getIntro();
					}
					wechatShare(0, room.getLivingRoomName(), content, pic);
				}
			});

			wxCirTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}
					String content;
					if (room.getProgram() != null&& "20".equals(room.getProgram().getStatus())) {
						content = room.getProgram().getName();
					} else {
						content = room.getIntro();
					}
					wechatShare(1, room.getLivingRoomName(), content, pic);
				}
			});
			
			pop.update();
			pop.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 微信分享
	 * 
	 * @param flag
	 *            0朋友 1朋友圈
	 * @param title
	 * @param content
	 * @param imgUrl
	 */
	public static void wechatShare(int flag, String title, String content,
			String imgUrl) {
		// The WeChat API is created and registered with the app id only once.
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(instance, Params.WECHATAPPID,
					true);
			wxApi.registerApp(Params.WECHATAPPID);
		}
		// 初始化一个WXWebpageObject对象
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = contentUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = content;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time serves as the request's transaction id.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
				: SendMessageToWX.Req.WXSceneTimeline;
		// 获取缩略图后再发送数据到微信
		instance.getNetPicWx(imgUrl,req,msg);
	}
	
	public void getNetPicWx(final String picPath,final SendMessageToWX.Req req,final WXMediaMessage msg){
		// The message is obtained on the calling thread, so the worker thread only fills obj and
		// sends it.
		final Message ms=hand.obtainMessage();
		ms.what=7;
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try {
					URL url=new URL(picPath);
					URLConnection conn=url.openConnection();
					InputStream inputStream=conn.getInputStream();
					Bitmap bmp=BitmapFactory.decodeStream(inputStream);
					// The download is scaled to a 150x150 thumbnail before the original is
					// recycled. Any failure ends the thread without posting, so no share request
					// is sent.
					msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 150, 150, true));
					req.message=msg;
					bmp.recycle();
					inputStream.close();
					ms.obj=req;
					ms.sendToTarget();
					System.gc();
				} catch (Exception e) {
					
				}
			}
		}).start();
	}
	
	/**
	 * Downloads the Weibo picture off the main thread and hands a 150x150 copy to handler case 8
	 * for upload. On failure nothing is posted.
	 */
	public void getNetPicWb(final String picPath){
		final Message ms=hand.obtainMessage();
		ms.what=8;
		new Thread(new Runnable() {		
			@Override
			public void run() {
				try {
					URL url=new URL(picPath);
					URLConnection conn=url.openConnection();
					InputStream inputStream=conn.getInputStream();
					Bitmap bmp=BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					Bitmap bm=Bitmap.createScaledBitmap(bmp, 150, 150, true);
					bmp.recycle();
					ms.obj=bm;
					ms.sendToTarget();
				} catch (Exception e) {
			
				}
			}
		}).start();
	}
	
	/**
	 * Starts the live player service with state 0 for the application's current audio path.
	 */
	public void play(View v){
		startService(new Intent(this, QPlayService.class).putExtra("url", app.getAudioPath()).putExtra("state", 0).putExtra("progress",0));
	}

	@Override
	protected void onResume() {
		MobclickAgent.onPageStart("首页页面"); // 统计页面
		MobclickAgent.onResume(this);
		hidePop();
		try {
			if(app.isPlaying()){
				hand.post(musicStart);
			}else{
				hand.post(musicStop);
			}
		} catch (Exception e) {
		}
		if(indexPager.getCurrentItem()==3&&!UserSet.getInstance().isLogin()){
			indexPager.setCurrentItem(currentPage);
		}
		adapter.notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("首页页面");
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		play_normal_icon.recycle();
		pause_normal_icon.recycle();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// SSO 授权回调
		// 重要：发起 SSO 登陆的 Activity 必须重写onActivityResults
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	Runnable startAlpha=new Runnable() {
		@Override
		public void run() {
			// A zero duration with fillAfter applies the dim at once and keeps it; stopAlpha
			// reverses it from 0.15 back to 1.0.
			AlphaAnimation alpha=new AlphaAnimation(1.0f,0.15f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			indexLayout.startAnimation(alpha);
			indexLayout.setClickable(false);
		}
	};
	
	Runnable stopAlpha=new Runnable() {
		@Override
		public void run() {
			AlphaAnimation alpha=new AlphaAnimation(0.15f,1.0f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			indexLayout.startAnimation(alpha);
			indexLayout.setClickable(true);
		}
	};
	
	Runnable musicStart=new Runnable() {
		@Override
		public void run() {
			// The isRunning check avoids restarting an animation that is already running.
			if (!musicAnim.isRunning()) {
				musicAnim.start();
			}
		}
	};
	
	Runnable musicStop=new Runnable() {	
		@Override
		public void run() {
			if(musicAnim.isRunning()){
				musicAnim.stop();
			}
		}
	};

	@SuppressLint("InlinedApi")
	public Notification getPlayerNotification(Context context,boolean isPlaying){
		nManager.cancel(Params.NOTIFICATIONCODE);
		MyApplication app=(MyApplication)context.getApplicationContext();
		// Tapping the notification reopens this activity in a new task with any earlier task
		// cleared.
		Intent intent=new Intent(context,IndexActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pintent=PendingIntent.getActivity(context, 10, intent, 0);
		
		RemoteViews remoteView=new RemoteViews(context.getPackageName(), R.layout.player_on_notification_bar);
		NowPlayingInfoEntity room=app.getRoom();
		
		if(room==null){
			return null;
		}
		
		String programNo=room.getProgramNo(),name=room.getProgramName(),time=Utils.getHourAndMinute();
		remoteView.setTextViewText(R.id.titleTv, "第"+programNo+"期");
		remoteView.setTextViewText(R.id.columnNameTv, name);
		remoteView.setTextViewText(R.id.timeTv, time);
		
		if(isPlaying){
			remoteView.setImageViewBitmap(R.id.playImg, pause_normal_icon);
			if(Params.HISTORY.equals(app.getPlayType())){
				// With FLAG_UPDATE_CURRENT and request code 0, each rebuild replaces the extras of
				// the earlier pending intent for the same service.
				remoteView.setOnClickPendingIntent(R.id.playImg, 
						PendingIntent.getService(context, 0, new Intent(context, PlayService.class).putExtra("url", app.getAudioPath()).putExtra("state", 3).putExtra("progress",0), PendingIntent.FLAG_UPDATE_CURRENT));
			}else if(Params.SEEDING.equals(app.getPlayType())){
				remoteView.setOnClickPendingIntent(R.id.playImg, 
						PendingIntent.getService(context, 0, new Intent(context, QPlayService.class).putExtra("url", app.getAudioPath()).putExtra("state", 0).putExtra("progress",0), PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}else{
			remoteView.setImageViewBitmap(R.id.playImg, play_normal_icon);
			if(Params.HISTORY.equals(app.getPlayType())){
				remoteView.setOnClickPendingIntent(R.id.playImg, 
						PendingIntent.getService(context, 0, new Intent(context, PlayService.class).putExtra("url", app.getAudioPath()).putExtra("state", 4).putExtra("progress",0), PendingIntent.FLAG_UPDATE_CURRENT));
			}else if(Params.SEEDING.equals(app.getPlayType())){
				remoteView.setOnClickPendingIntent(R.id.playImg, 
						PendingIntent.getService(context, 0, new Intent(context, QPlayService.class).putExtra("url", app.getAudioPath()).putExtra("state", 1).putExtra("progress",0), PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}
		
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.logo);
		builder.setContentIntent(pintent);
		builder.setAutoCancel(false);
		builder.setContent(remoteView);
		
		Notification notification=builder.build();
		notification.contentView=remoteView;
		//FLAG_ONGOING_EVENT 将通知置于通知栏置顶 不可移除 
		//FLAG_NO_CLEAR 防止通知栏中相关控件被通知栏中的清除按钮删掉
		notification.flags=Notification.FLAG_ONGOING_EVENT|Notification.FLAG_NO_CLEAR;
		return notification;
	}
	
	/**
	 * The sequence depends on firstComeIn. The first connected event after it is true (including
	 * the one at registration) only clears it. A disconnect shows a toast and clears it. The next
	 * connected event then reruns checkLogin and sets it back to true.
	 */
	class ConnectiveChangeBroacastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				String netWork=Utils.getNetWorkInfo(IndexActivity.this);
				if(Utils.isEmpty(netWork)){
					firstComeIn=false;
					Utils.showToast(IndexActivity.this, "世上最遥远的距离就是没有网络~", false);
				}else{
					if(!firstComeIn){
						checkLogin();
						firstComeIn=true;
					}else{
						firstComeIn=false;
					}
					
				}
			}
		}
	}
	
	/**
	 * 微信分享结果回调接收器
	 */
	class WechatReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the WXSHARE action is treated as a successful share.
			hand.sendEmptyMessage(3);
		}
	}
	
	/**
	 * 登录相关接收器
	 */
	class LoginReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			// Also fires after this activity's own anonymous login, which broadcasts the same
			// action.
			if(action.equals(Params.LOGINSUCCESS)){
				hand.sendEmptyMessage(4);
			}else if(action.equals(Params.LOGOUTSUCCESS)){
				//退出成功后切回首页并重新匿名登录
				indexPager.setCurrentItem(0);
				hand.sendEmptyMessage(0);
			}else if(action.equals(Params.CHANGETOWITHOUTNAME)){
				//切换为匿名登录
				hand.sendEmptyMessage(1);
			}
		}
	}
	
	/**
	 * 订阅提示及首页引导接收器
	 */
	class OrderOpenReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(Params.ORDEROPEN)){
				orderTagView.setVisibility(View.VISIBLE);
			}else if(intent.getAction().equals(Params.showIndexGuide)){
				// The guide is shown only if the saved guide flag is not set yet.
				if(!SharedPreferenceHelper.getIndexGuide(IndexActivity.this)){
					hand.sendEmptyMessage(9);
				}
			}
		}
	}
	
	/**
	 * 播放相关接收器
	 */
	class PlayReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if(Params.CHANGEPLAYSTATE.equals(action)){
				// 1 builds the playing notification and 0 the paused one. A missing extra defaults
				// to 0, and other values are ignored.
				int flag=intent.getIntExtra("flag", 0);
				if(1==flag){
					notification=getPlayerNotification(IndexActivity.this,true);
					if(notification!=null){
						nManager.notify(Params.NOTIFICATIONCODE,notification);
					}
				}else if(flag==0){
					notification=getPlayerNotification(IndexActivity.this,false);
					if(notification!=null){
						nManager.notify(Params.NOTIFICATIONCODE,notification);
					}
				}
			}else if(Params.GO2MINE.equals(action)){
				indexPager.setCurrentItem(3);
			}else if("play_error".equals(action)){
				//播放错误
				app.setPlaying(false);
				// play_error clears both the room and the download item, while playOver below
				// clears only the room.
				app.setPlayType("");
				app.setRoom(null);
				app.setItem(null);
				hand.post(musicStop);
			}else if("playOver".equals(action)){
				//播放完毕
				app.setPlaying(false);
				app.setPlayType("");
				app.setRoom(null);
				hand.post(musicStop);
			}
		}		
	}
	
}
