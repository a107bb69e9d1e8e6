/*
 * Runs the now-playing screen of a live audio room. It loads the room and programme info from the
 * server, starts or stops QPlayService for the live stream or PlayService for a past programme
 * through the shared MyApplication state, and joins a RongIM chat room for live comments. It also
 * shows votes, announcements, a picture overlay and QQ, Weibo and WeChat sharing. Nearly every
 * step goes through the Handler hand, whose integer codes chain the work; for example 24 fetches
 * room info, and its reply posts 9 to apply it, 23 to get a chat token, 26 for blocked words and
 * 12 to hide the loading dialog. Receivers registered in onCreate switch between live and past
 * programmes and pass on chat, vote and playback events, and onDestroy unregisters all of them.
 */
package com.privilin.breath.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.DemoContext;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.datatransport.VoteData;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.NowPlayingChatEntity;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.entities.Option;
import com.privilin.breath.entities.RongTextMessages;
import com.privilin.breath.entities.VoteItemData;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MarqueenTextView;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.OptionView;
import com.privilin.breath.widget.VotePageView;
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

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NowPlayingActivity extends FragmentActivity {

	/**
	 * Chat token copied from UserSet in handler case 11 and passed to RongIMClient.connect.
	 */
	private String token = "";
	/**
	 * Comes from the "roomId" intent extra. It is used in every server URL and as the chat room id
	 * for join, quit and send.
	 */
	private String liveRoomId = "";//正在播放的直播间Id
	/**
	 * Set to nowPlaying's programme id in live mode or to item's id for a past programme.
	 * getDanmu, sendDanmu and getHistoryVoteInfo send it to the server.
	 */
	private String programId = "";//正在播放的节目Id
	private String userId = "";
	/**
	 * Static and public, so other classes read it. It is replaced with a fresh empty entity on
	 * every room or programme switch, and onDestroy sets it to null, so readers must allow for
	 * null after this screen closes.
	 */
	public static NowPlayingInfoEntity nowPlaying;
	private LinearLayout pageLayout;
	private ScrollView pageScroll;
	/**
	 * Option view last highlighted as the user's choice. voteStart clears its highlight when it is
	 * called with index 0.
	 */
	private OptionView checkOption;
	public String roomName;
	/**
	 * Cleared and refilled by getBlockWord on each successful reply. dealContent masks every entry
	 * before a message is sent.
	 */
	private ArrayList<String> wordList = new ArrayList<String>();//敏感词
	/**
	 * True once the chat client is connected or reused. sendChatMessage refuses to send while it
	 * is false and triggers a rejoin instead.
	 */
	private boolean useAble = false;
	private View shareView;
	private ImageView voteImg, pictureImg;
	private MarqueenTextView roomNameTv;
	private RongIMClient client;
	private NowPlayingInfoFragment infoFragment;
	private NowplayingDownloadFragment downloadFragment;
	private ViewPager viewPager;
	private CheckedTextView fck1, fck2, playCheckTv;
	private LoadingDialog dialog;
	private ArrayList<VotePageView> pageList = new ArrayList<VotePageView>();
	private MyApplication app;
	private View now_playing;
	private String wbScope = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
	private String wbUrl = "https://api.weibo.com/oauth2/default.html";// 微博分享返回地址
	private AuthInfo mAuthInfo;
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken mAccessToken;
	private String wbToken, wbContent;
	private Tencent mTencent;
	private PopupWindow pop;
	private TextView qqTv, wbTv, wxTv, wxCirTv;
	private IWXAPI wxApi;
	private String contentUrl, picPath;
	private EditText chatInputTv;
	private RelativeLayout voteContentLayout, noticeLayout, topLayout,
			inputLayout,myLayout, btnsLayout;
	private ImageView alertImg;
	/**
	 * True when the room info reports a live broadcast. It gates play, vote and picture actions in
	 * live mode, and only then does sendChatMessage attach the programme id.
	 */
	private boolean seeding = false;
	private RelativeLayout guideLayout;
	private ImageView introvoteImg, intropicImg, introtextImg, introscreenImg;
	private AnimationDrawable vanim, panim;
	private InputMethodManager inputMethodManager;
	/**
	 * True when a past programme is playing instead of the live room. It chooses the request URLs,
	 * whether text goes to sendDanmu or sendChatMessage, and which vote loaders run.
	 */
	private boolean playHistory = false;
	/**
	 * Holds one entry: a local file path if the programme was downloaded, otherwise its remote
	 * audio path. Null or empty means handler case 9 must rebuild it and start playback.
	 */
	private ArrayList<String> historyUrl = null;
	private View anounceTagView;
	private Dialog announceDialog;
	private String announce;
	private TextView announceTv;
	/**
	 * Whether the ten-second getDanmu polling (code 39) has been started for the current past
	 * programme. MyPlayReceiver starts it on the first progress broadcast.
	 */
	private boolean danmuStart = false;
	/**
	 * Both values are in seconds and come from the "progress" broadcast. playPosition is
	 * multiplied by 1000 to give a millisecond offset from the programme's start time.
	 */
	private int playPosition = 0, totalLength = 0;
	/**
	 * The millisecond window last requested by getDanmu. A repeat call with the same window skips
	 * the request.
	 */
	private long relativeStartTime, relativeEndTime;
	private MyReceiver myReceiver;
	private MessageReceiver messageReceiver;
	private LoginReceiver loginReceiver;
	private WechatReceiver wechatReceiver;
	private RoomOpenReceiver openReceiver;
	private MyPlayReceiver receiver;
	private DownloadItemEntity item;
	/**
	 * Becomes true on the first CONNECTED status. After that, connection changes show toasts, so
	 * the first connect stays silent.
	 */
	private boolean isConnect = false;
	/**
	 * Makes sure infoFragment.updateAlpha runs only once for own messages (code 2) and history
	 * comments (code 38).
	 */
	private boolean isUpdateAlpha = false;
	/**
	 * Static, so it outlives this activity. It chooses PlayService state 1 for the first start of
	 * a programme and state 4 afterwards, and receivers set it back to true when a new programme
	 * is chosen or playback ends or fails.
	 */
	public static boolean firstPlay = true;
	/**
	 * Builds the views, pager, listeners and six broadcast receivers. Then it either loads the
	 * live room directly (code 24) or sends itself a play_history broadcast with the item from the
	 * intent. That broadcast is handled by RoomOpenReceiver, so it must stay after the receivers
	 * are registered.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		now_playing = LayoutInflater.from(this).inflate(R.layout.now_playing,
				null);

		setContentView(now_playing);

		// With resize mode the chat input bar moves above the soft keyboard, and the keyboard
		// starts hidden.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		myLayout = (RelativeLayout) findViewById(R.id.myLayout);
		guideLayout = (RelativeLayout) findViewById(R.id.guideLayout);
		nowPlaying = new NowPlayingInfoEntity();
		app = (MyApplication) getApplicationContext();
		app.add(this);
		// Inflated once here and reused as the content of the share popup that openShare creates
		// lazily.
		shareView = LayoutInflater.from(this).inflate(R.layout.share_layout, null);

		liveRoomId = getIntent().getStringExtra("roomId");
		playHistory = getIntent().getBooleanExtra("playHistory", false);
		// A tap on the screen background hides the keyboard (code 19) and closes the share popup
		// if it is open.
		now_playing.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				hand.sendEmptyMessage(19);

				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		voteImg = (ImageView) findViewById(R.id.voteImg);
		pictureImg = (ImageView) findViewById(R.id.pictureImg);
		inputLayout = (RelativeLayout) findViewById(R.id.inputLayout);
		anounceTagView = findViewById(R.id.anounceTagView);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		// Fresh fragments are built first; the loop below swaps in any the fragment manager
		// restored.
		infoFragment = new NowPlayingInfoFragment(this);
		downloadFragment = new NowplayingDownloadFragment(this, liveRoomId);
		// After a rotation or a restored process the pager gets back the fragments it had.
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof NowPlayingInfoFragment)
				infoFragment = (NowPlayingInfoFragment) f;
			else if (f instanceof NowplayingDownloadFragment)
				downloadFragment = (NowplayingDownloadFragment) f;
		}
		// Position 0 is the info and chat page and position 1 is the past-programme list.
		// onPageSelected, changePage and the receivers rely on this order.
		final Fragment[] fragments = new Fragment[] { infoFragment,
				downloadFragment };
		btnsLayout = (RelativeLayout) findViewById(R.id.btnsLayout);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) btnsLayout
				.getLayoutParams();
		// Top margin in pixels is the screen height minus 136 dp. For example, a 1920 px screen at
		// density 3.0 gives 1920 − 408 = 1512.
		lp.topMargin = (int) ((app.getScreenHeight() - 136 * app.getDensity()));
		btnsLayout.setLayoutParams(lp);
		LinearLayout.LayoutParams plp = (LinearLayout.LayoutParams) viewPager
				.getLayoutParams();
		// Pager height is the screen height minus 200 dp, so 1920 − 600 = 1320 px on the same
		// screen.
		plp.height = (int) ((app.getScreenHeight() - 200 * app.getDensity()));
		viewPager.setLayoutParams(plp);
		// getItem returns the prebuilt instances, so infoFragment and downloadFragment are the
		// same objects the rest of the activity calls.
		viewPager.setAdapter(new FragmentStatePagerAdapter(
				getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.length;
			}

			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

		});

		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				// The chat input appears only on the info page. INVISIBLE hides it on the list
				// page but keeps its layout space.
				if (position == 0) {
					fck1.setChecked(true);
					fck2.setChecked(false);
					inputLayout.setVisibility(View.VISIBLE);
				} else {
					fck1.setChecked(false);
					fck2.setChecked(true);
					inputLayout.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		playCheckTv = (CheckedTextView) findViewById(R.id.playCheckTv);
		playCheckTv.setBackgroundDrawable(app.getPlay_btn_bg());
		dialog = new LoadingDialog(NowPlayingActivity.this);
		dialog.setCancelable(false);

		chatInputTv = (EditText) findViewById(R.id.chatInputTv);
		chatInputTv
				.setBackgroundDrawable(app.getRound_edit_text_white_bg());
		// Anonymous users and users with an empty login type see their user name in the hint;
		// everyone else sees a plain hint.
		if (Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) || 
				Utils.isEmpty(UserSet.getInstance().getLoginType())){
			chatInputTv.setHint("游客"+UserSet.getInstance().getUserName()+"发送消息");
		}else{
			chatInputTv.setHint("发送消息");
		}
		// Same path as the send button: a non-empty text goes to code 7, the field is cleared, and
		// canSend stays false until timer finishes two seconds later. Returning true consumes
		// every editor action, not only send.
		chatInputTv.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (canSend) {
					if (actionId == EditorInfo.IME_ACTION_SEND) {
						String content = chatInputTv.getText().toString();

						if (!TextUtils.isEmpty(content)) {
							Message msg = hand.obtainMessage();
							msg.what = 7;
							msg.obj = content;
							msg.sendToTarget();
							chatInputTv.setText("");
							canSend = false;
							timer.start();
						} else {
							Utils.showToast(NowPlayingActivity.this,
									"请输入聊天信息", false);
						}
					}
				} else {
					Utils.showToast(NowPlayingActivity.this,
							"发言频繁请稍后", false);
				}
				return true;
			}
		});

		// While canSend is false a toast asks the user to wait, so two sends must be at least two
		// seconds apart.
		Button sendBtn = (Button) findViewById(R.id.sendBtn);
		sendBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (canSend) {
					String content = chatInputTv.getText().toString();
					if (!TextUtils.isEmpty(content)) {
						Message msg = hand.obtainMessage();
						msg.what = 7;
						msg.obj = content;
						msg.sendToTarget();
						chatInputTv.setText("");
						canSend = false;
						timer.start();
					} else {
						Utils.showToast(NowPlayingActivity.this, "请输入聊天信息",
								false);
					}
				} else {
					Utils.showToast(NowPlayingActivity.this,
							"发言频繁请稍后", false);
				}

			}
		});

		// Tapping either of the first two guide images moves to the final guide (code 37). Tapping
		// either final image closes the guide and restores full opacity.
		introvoteImg = (ImageView) findViewById(R.id.introvoteImg);
		introvoteImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hand.sendEmptyMessage(37);
			}
		});
		intropicImg = (ImageView) findViewById(R.id.intropicImg);
		intropicImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hand.sendEmptyMessage(37);
			}
		});
		introtextImg = (ImageView) findViewById(R.id.introtextImg);
		introtextImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				guideLayout.setVisibility(View.GONE);
				hand.post(guideStopAlpha);
			}
		});
		introscreenImg = (ImageView) findViewById(R.id.introscreenImg);
		introscreenImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				guideLayout.setVisibility(View.GONE);
				hand.post(guideStopAlpha);
			}
		});
		voteContentLayout = (RelativeLayout) findViewById(R.id.voteContentLayout);
		noticeLayout = (RelativeLayout) findViewById(R.id.noticeLayout);
		pageScroll = (ScrollView) findViewById(R.id.pageScroll);
		pageLayout = (LinearLayout) findViewById(R.id.pageLayout);
		roomNameTv = (MarqueenTextView) findViewById(R.id.roomNameTv);
		fck1 = (CheckedTextView) findViewById(R.id.fck1);
		fck2 = (CheckedTextView) findViewById(R.id.fck2);
		fck1.setChecked(true);
		fck2.setChecked(false);
		// Any tap inside the vote panel hides it.
		voteContentLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				voteContentLayout.setVisibility(View.GONE);
			}
		});

		topLayout = (RelativeLayout) findViewById(R.id.topLayout);
		topLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hand.sendEmptyMessage(19);

				if (pop != null && pop.isShowing()) {
					pop.dismiss();
				}
			}
		});
		voteImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showVote();
			}
		});

		pictureImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showPicture();
			}
		});

		playCheckTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				changePlayState();
			}
		});

		// "n" steps to the next programme in the past-programme list and "l" to the previous one.
		findViewById(R.id.nextImg).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getNextOrLastPlayed("n");
			}
		});

		findViewById(R.id.previousImg).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {

						getNextOrLastPlayed("l");
					}
				});

		// Toast推送框
		alertImg = (ImageView) findViewById(R.id.alertImg);

		// "error" and CHANGEPLAYSTATE keep the play button in step with the services, and
		// OPTIONSELECT carries a chosen vote option.
		myReceiver = new MyReceiver();
		IntentFilter myFilter = new IntentFilter();
		myFilter.addAction("error");
		myFilter.addAction(Params.OPTIONSELECT);
		myFilter.addAction(Params.CHANGEPLAYSTATE);
		registerReceiver(myReceiver, myFilter);

		messageReceiver = new MessageReceiver();
		// Chat, vote and announcement events arrive on this action with a "what" code in the
		// extras.
		IntentFilter messageFilter = new IntentFilter("roog_message");
		registerReceiver(messageReceiver, messageFilter);

		loginReceiver = new LoginReceiver();
		IntentFilter loginFilter = new IntentFilter(Params.LOGINSUCCESS);
		registerReceiver(loginReceiver, loginFilter);

		wechatReceiver = new WechatReceiver();
		IntentFilter wechatFilter = new IntentFilter(Params.WXSHARE);
		registerReceiver(wechatReceiver, wechatFilter);

		openReceiver = new RoomOpenReceiver();
		// These actions switch the screen between the live room and past programmes.
		IntentFilter openFilter = new IntentFilter();
		openFilter.addAction("room_open");
		openFilter.addAction("play_history");
		openFilter.addAction("play_seeding");
		openFilter.addAction("auto_play_history");
		registerReceiver(openReceiver, openFilter);
		
		receiver = new MyPlayReceiver();
		// Playback progress, error and end from the player services.
		IntentFilter filter = new IntentFilter();
		filter.addAction("progress");
		filter.addAction("play_error");
		filter.addAction("playOver");
		registerReceiver(receiver, filter);

		// Live mode starts with the room info request. History mode hands the item to
		// RoomOpenReceiver, which resets state and then sends code 24 itself.
		if (!playHistory) {
			hand.sendEmptyMessage(24);
		} else {
			item = (DownloadItemEntity) getIntent()
					.getSerializableExtra("item");
			sendBroadcast(new Intent("play_history").putExtra("item", item));
		}

		// The guide shows only once, because the flag is stored right after it is queued.
		if (!SharedPreferenceHelper.getNowplayingGuide(this)) {
			hand.sendEmptyMessage(35);
			SharedPreferenceHelper.setNowplayingGuide(this);
		}
	}

	/**
	 * Dims the main layout to 15% opacity and shows the first two guide images. showNextGuide runs
	 * at once, so both images appear together.
	 */
	public void showGuide() {

		hand.post(guideStartAlpha);
		guideLayout.setVisibility(View.VISIBLE);
		introvoteImg.setVisibility(View.VISIBLE);
		introvoteImg.setImageBitmap(app.getIntrovoteImg());
		showNextGuide();
	}

	public void showNextGuide() {

		intropicImg.setVisibility(View.VISIBLE);
		intropicImg.setImageBitmap(app.getIntropic());

	}

	/**
	 * Replaces the first two guide images with the last two. guideChange or a tap on these images
	 * then closes the guide.
	 */
	public void showFinalGuide() {

		intropicImg.setVisibility(View.GONE);
		introvoteImg.setVisibility(View.GONE);
		introtextImg.setVisibility(View.VISIBLE);
		introscreenImg.setVisibility(View.VISIBLE);
		introtextImg.setImageBitmap(app.getIntrotext());
		introscreenImg.setImageBitmap(app.getIntroscreen());

	}
	
	/**
	 * Loads the room, and the programme if there is one, into nowPlaying. The Handler is created
	 * here on the UI thread, and SendThread reports back to it with what equal to Params.SUCCESS
	 * and the response text in obj, so the reply is handled on the UI thread. A success ends with
	 * code 9, which applies the data.
	 */
	public void getLivingRoomInfo() {
		// 获取当前播放的直播间信息
		Handler liveHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					JSONObject json;
					try {
						json = new JSONObject(responseStr);
						String code = json.optString("code");
						// Only code "1" counts as success. Any other code, or a missing data
						// object, only logs, and the follow-up steps below still run.
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							if (data != null) {
								nowPlaying.setRoomId(data.optString("id"));
								nowPlaying.setChatPic(data.optString("chatPic")); 
								nowPlaying.setRoomName(data.optString("name"));
								nowPlaying.setPicPath(data.optString("picPath"));
								nowPlaying.setIntro(data.optString("intro"));
								nowPlaying.setSeeding(data.optBoolean("liveFlag"));
								JSONObject program = data.optJSONObject("programDto");
								if (program != null){
									String livePath = program.optString("livePath");
									// An empty live path is stored as null, so later checks treat
									// the room as having no stream.
									if (!Utils.isEmpty(livePath)){
										ArrayList<String> path = new ArrayList<String>();
										path.add(livePath);
										nowPlaying.setLivePath(path);
									}else{
										nowPlaying.setLivePath(null);
									}
									nowPlaying.setProgramId(program.optString("id"));
									nowPlaying.setProgramNo(program.optString("programNo"));
									nowPlaying.setProgramName(program.optString("name"));
									nowPlaying.setPresenter(program.optString("presenter"));
									nowPlaying.setGuest(program.optString("guest"));
									nowPlaying.setPremiereTime(program.optString("premiereTime"));
									nowPlaying.setLiveStartTime(program.optString("liveStartTime"));
									nowPlaying.setLiveEndTime(program.optString("liveEndTime"));
									nowPlaying.setStatus(program.optString("status"));
								}
								
								hand.sendEmptyMessage(9);
								Log.i("msg", "获取正在播放的直播间信息成功："
										+ responseStr);
							} else {
								Log.e("msg", "获取正在播放的直播间信息失败："
										+ responseStr);
							}
						} else {
							Log.e("msg", "获取正在播放的直播间信息失败："
									+ responseStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理正在直播节目信息异常");
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取直播间信息失败:" + msg.obj.toString());
				}

				// These run whatever the result. In live mode, if the chat room is not usable yet,
				// a token is requested (23); blocked words are always reloaded (26), and the
				// loading dialog is hidden (12).
				if (!useAble && !playHistory) {
					hand.sendEmptyMessage(23);
				}

				hand.sendEmptyMessage(26);
				hand.sendEmptyMessage(12);
			}
		};
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}

		String url = "";
		// For a past programme the URL also carries programId, which the play_history handling
		// sets before this runs.
		if (!playHistory) {
			url = Params.URLHEAD + "/liveRoom/getLiveRoomInfo?liveRoomId="
					+ liveRoomId + "&account_id="+UserSet.getInstance().getAccountId();
		} else {
			url = Params.URLHEAD + "/liveRoom/getLiveRoomInfo?liveRoomId="
					+ liveRoomId + "&account_id="+UserSet.getInstance().getAccountId()+"&programId=" + programId;
		}

		new SendThread(liveHandler, url, "get").start();

	}

	/**
	 * Loads the vote that is running now. A missing interactDto means no vote: the dialog is
	 * hidden and nothing is added. When options exist, the vote is appended to VoteData and code
	 * 16 is sent with arg1 set to the user's recorded option, or −1 if there is none.
	 */
	public void getVoteInfo() {

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					JSONObject json;
					try {
						json = new JSONObject(responseStr);
						String code = json.optString("code");

						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");

							if (data != null) {
								JSONObject vote = data.optJSONObject("interactDto");
								if (vote == null) {
									hand.sendEmptyMessage(12);
									Log.e("msg", "投票进程：" + responseStr);
									return;
								}
								JSONArray array = data
										.optJSONArray("interactOptionDtos");
								VoteItemData vItem = new VoteItemData();
								String record = data.optString("interactRecord");
								vItem.setRightOption(data.optInt("maxOptionNo"));
								vItem.setStatus(data.optString("programStatus"));
								vItem.setVoteName(vote.optString("name"));
								vItem.setType(vote.optString("type"));
								int index = -1;
								// An empty record means the user has not voted and is stored as
								// −1. A non-numeric record throws in parseInt, lands in the catch,
								// and no vote is shown.
								if (Utils.isEmpty(record)) {
									vItem.setUserOption(-1);
								} else {
									index = Integer.parseInt(record);
									vItem.setUserOption(index);
								}

								vItem.setVoteId(vote.optString("id"));

								if (array != null && array.length() != 0) {
									Option[] options = new Option[array
											.length()];
									for (int i = 0; i < array.length(); i++) {
										Option option = new Option();
										JSONObject obj = array.optJSONObject(i);
										option.setContent(obj
												.optString("optionContent"));
										option.setPercent(obj.optInt("percent"));
										options[i] = option;
									}

									vItem.setOptions(options);
									VoteData.getInstance().getItemList()
											.add(vItem);
									Message ms = hand.obtainMessage();
									ms.what = 16;
									ms.arg1 = index;
									ms.sendToTarget();
								}

								Log.i("msg", "获取当前投票信息成功：" + responseStr);
							}
						} else {
							Log.e("msg", "获取当前投票信息失败：" + responseStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理当前投票信息异常：" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取当前投票信息失败：" + msg.obj.toString());
				}
				hand.sendEmptyMessage(12);
			}
		};

		if (!dialog.isShowing()) {
			dialog.show();
		}
		String url = Params.URLHEAD + "/vote/getVoting?liveRoomId="
				+ liveRoomId + "&userId=" + UserSet.getInstance().getUserId()
				+ "&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(handler, url, "get").start();
	}

	/**
	 * Posts userId, liveRoomId and programId, and builds one VoteItemData per past vote. Status
	 * "40" or "50" marks it as sent. It always ends with code 25, which loads the current vote in
	 * live mode, so the chain is 8, then this request, then 25, then getVoteInfo.
	 */
	public void getHistoryVoteInfo() {

		Handler voteHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {

							JSONArray data = json.optJSONArray("data");
							if (data != null && data.length() != 0) {
								for (int i = 0; i < data.length(); i++) {
									VoteItemData vItem = new VoteItemData();
									JSONObject vItemJson = data.optJSONObject(i);
									JSONObject vInfoJson = vItemJson.optJSONObject("interactDto");
									JSONArray optionArr = vItemJson.optJSONArray("interactOptionDtos");
									vItem.setVoteName(vInfoJson.optString("name"));
									vItem.setType(vInfoJson.optString("type"));
									vItem.setVoteId(vInfoJson.optString("id"));
									String status = vInfoJson.optString("status");
									if ("40".equals(status)
											|| "50".equals(status)) {
										vItem.setHasSend(true);
									} else {
										vItem.setHasSend(false);
									}
									vItem.setAmount(vItemJson.optString("amount"));
									vItem.setHasLotteryed(vItemJson.optString("hasLotteryed"));
									vItem.setRightOption(vItemJson.optInt("maxOptionNo"));
									String userOption = vItemJson.optString("interactRecord");
									if (Utils.isEmpty(userOption)) {
										vItem.setUserOption(-1);
									} else {
										vItem.setUserOption(Integer.parseInt(userOption));
									}

									Option[] options = new Option[optionArr
											.length()];
									for (int j = 0; j < optionArr.length(); j++) {
										JSONObject optionJson = optionArr
												.optJSONObject(j);
										Option option = new Option();
										option.setContent(optionJson
												.optString("optionContent"));
										option.setCounter(optionJson
												.optInt("counter"));

										option.setPercent(optionJson
												.optInt("percent"));
										options[j] = option;
									}
									vItem.setOptions(options);
									VoteData.getInstance().getItemList()
											.add(vItem);
								}
								// Reversed before code 30 inserts each page at position 0. For
								// server order [A, B, C], the reversed list is [C, B, A], and
								// inserting each at the top leaves A, B, C from top to bottom.
								Collections.reverse(VoteData.getInstance().getItemList());
								hand.sendEmptyMessage(30);
							}

							Log.i("msg", "获取历史投票信息成功："
									+ responseStr);
						} else {
							Log.e("msg", "获取历史投票失败："
									+ responseStr);
						}
					} catch (Exception e) {

						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取历史投票信息失败："+msg.obj.toString());
				}

				hand.sendEmptyMessage(25);
			}
		};

		JSONObject json = new JSONObject();
		try {
			json.put("userId", UserSet.getInstance().getUserId());
			json.put("liveRoomId", liveRoomId);
			json.put("programId", programId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!dialog.isShowing()) {
			dialog.show();
		}

		String url = Params.URLHEAD + "/vote/getVoted?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(voteHandler, url, "post", json).start();
	}

	/**
	 * Asks the server for a chat token, sending the user id as both userId and userName. On
	 * success the token goes into UserSet and code 11 connects with it; failures only log.
	 */
	public void getRongTokenId() {
		// 获取融云身份验证的Token
		Handler getTokenHand = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							UserSet.getInstance().setRongToken(
									json.optString("data"));
							hand.sendEmptyMessage(11);
						} else {
							Log.e("msg", "获取token失败:"
									+ responseStr);
						}
					} catch (Exception e) {
					}
				} else {
					Log.e("msg", "获取token成功：" + msg.obj.toString());
				}
			}
		};

		JSONObject json = new JSONObject();
		try {
			json.put("userId", UserSet.getInstance().getUserId());
			json.put("userName", UserSet.getInstance().getUserId());
		} catch (Exception e1) {
		}

		String url = Params.URLHEAD + "/rongCloud/getToken?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(getTokenHand, url, "post", json).start();
	}

	/**
	 * Fetches the last announcement for the current programme: the item's id in history mode,
	 * nowPlaying's programme id otherwise. If that source is null, no request is sent. Non-empty
	 * content shows the badge on the announcement button.
	 */
	public void getAnnouncement() {

		Handler getHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							if (data != null) {
								String chatContent = data.optString("content");
								if (Utils.isEmpty(chatContent)) {
									announce = "";
								} else {
									anounceTagView.setVisibility(View.VISIBLE);
									announce = chatContent;
								}
							}
							Log.i("msg", "获取成功：" + responseStr);
						} else {
							Log.e("msg", "获取公告失败：" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取公告失败");
				}
			}
		};
		String pid = "";
		if (playHistory) {
			if (item == null) {
				return;
			}
			pid = item.getId();
		}else{
			if (nowPlaying == null) {
				return;
			}
			pid = nowPlaying.getProgramId();
		}
		
		String url = Params.URLHEAD + "/chat/getLastAnnouncement?programId="
				+ pid + "&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(getHandler, url, "get").start();
	}

	/**
	 * Uses the last matching position in the fragment's list. If the step goes out of range
	 * nothing happens; for example, with 5 items and the current one at 4, "n" gives 5 and is
	 * ignored. Otherwise a play_history broadcast makes RoomOpenReceiver switch programmes.
	 */
	public void getNextOrLastPlayed(String flag) {
		// Plays the programme after ("n") or before ("l") the current one in the past-programme list.
		ArrayList<DownloadItemEntity> played = downloadFragment.getList();
		int index = -1;
		for (int i = 0; item != null && i < played.size(); i++) {
			if (played.get(i).getId().equals(item.getId())) {
				index = i;
			}
		}
		if (index == -1) { // not on the list's loaded page: nothing to step from
			return;
		}
		index += "n".equals(flag) ? 1 : -1;
		if (index >= 0 && index < played.size()) {
			sendBroadcast(new Intent("play_history").putExtra("item", played.get(index)));
		}
	}

	/**
	 * Replaces wordList with the server's blocked words. The list is cleared on any successful
	 * HTTP reply before parsing, so a reply with a non-"1" code leaves it empty. The dialog is
	 * hidden afterwards in every case.
	 */
	public void getBlockWord() {
		// 获取敏感词列表

		Handler getWordHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String response = msg.obj.toString();
					wordList.clear();
					try {
						JSONObject json = new JSONObject(response);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray data = json.optJSONArray("data");
							if (data != null && data.length() > 0) {
								for (int i = 0; i < data.length(); i++) {
									String word = data.optJSONObject(i).optString(
											"word");
									wordList.add(word);
								}

								Log.i("msg", "获取敏感词成功：" + response);
							} else {
								Log.e("msg", "获取敏感词成功：无敏感词");
							}
						} else {
							Log.e("msg", "获取敏感词失败：" + response);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Log.e("msg", "获取敏感词失败:" + msg.obj.toString());
				}

				hand.sendEmptyMessage(12);
			}
		};

		String url = Params.URLHEAD + "/common/findBlockWords?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(getWordHandler, url, "get").start();
	}

	/**
	 * Posts the chosen option for the current vote. On success, code 21 highlights option index on
	 * the newest page. Every failure path sets voteAble back to true so the user can try again,
	 * and a response mentioning a duplicate vote gets its own toast.
	 */
	public void sendVote(final int index) {
		// 发送选项答案
		Handler sendHand = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Log.i("msg", "答案发送成功");

							VoteData.getInstance().getNowVoteInfo()
									.setVoteAble(false);

							Message ms = hand.obtainMessage();
							ms.what = 21;
							ms.arg1 = index;
							ms.sendToTarget();
						} else {
							VoteData.getInstance().getNowVoteInfo()
									.setVoteAble(true);
							if (responseStr.contains("不能重复投票")) {
								Utils.showToast(NowPlayingActivity.this,
										"不能重复投票", false);
							} else {
								Utils.showToast(NowPlayingActivity.this,
										"投票失败，请退出直播间重试", false);
							}
						}
					} catch (Exception e) {
						VoteData.getInstance().getNowVoteInfo()
								.setVoteAble(true);
						e.printStackTrace();
					}
				} else {
					VoteData.getInstance().getNowVoteInfo()
							.setVoteAble(true);
					Log.e("msg", "答案发送失败：" + msg.obj.toString());
				}

				hand.sendEmptyMessage(12);
			}
		};

		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
		JSONObject json = new JSONObject();
		try {
			json.put("userId", UserSet.getInstance().getUserId());
			json.put("liveRoomId", liveRoomId);
			json.put("programId", nowPlaying.getProgramId());
			json.put("voteId", VoteData.getInstance().getNowVoteInfo()
					.getVoteId());
			json.put("optionNo", index);
		} catch (Exception e) {
		}

		VoteData.getInstance().getNowVoteInfo().setVoteAble(false);// 避免快速双击导致双次发送问题
		String url = Params.URLHEAD + "/vote/voting?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(sendHand, url, "post", json).start();
	}

	/**
	 * Joins the chat room named by liveRoomId using the client set in case 11. Success marks the
	 * room usable; onError clears the flag and shows a toast. Nothing happens when client is null.
	 */
	public void joinChatRoom() {

		if (client != null) {
			client.joinChatRoom(liveRoomId, -1,
					new RongIMClient.OperationCallback() {

						@Override
						public void onSuccess() {
							Log.i("msg", "加入聊天室成功");
							useAble = true;
						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							useAble = false;
							Log.e("msg", "加入聊天室失败：" + errorCode);
							Utils.showToast(NowPlayingActivity.this,
									"连接聊天室失败，请退出重试", false);
						}

						@Override
						public void onFail(RongIMClient.ErrorCode errorCode) {

							super.onFail(errorCode);
							Log.e("msg", "聊天室加入失败：" + errorCode.toString());
						}

						@Override
						public void onFail(int errorCode) {

							super.onFail(errorCode);
							Log.e("msg", "聊天室加入失败：" + errorCode);
						}

					});
		}
	}

	/**
	 * 发送弹幕
	 * 
	 * @param str
	 */
	public void sendChatMessage(final String str) {

		// While the room is not usable, the text is dropped and code 0 tries to join again.
		if (!useAble) {
			Utils.showToast(this, "聊天室连接中,请稍后...",
					false);
			hand.sendEmptyMessage(0);
		} else {
			// Local time plus the server time difference, which is in seconds. A difference of 5
			// adds 5000 ms.
			long time = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference()*1000L;
			String programId = "";
			// This local programmeId shadows the field and is filled only while the room is live.
			if (seeding) {
				programId = nowPlaying.getProgramId();
			}
			RongTextMessages message = new RongTextMessages(programId,
					liveRoomId, userId, UserSet.getInstance().getUserName(), str, String.valueOf(time));

			// On success the text is shown locally as the user's own message (code 2), and the
			// send is counted on the server (code 3). The error toast depends on whether the
			// channel is reported invalid.
			client.sendMessage(Conversation.ConversationType.CHATROOM, liveRoomId, message,
					"", "", new RongIMClient.SendMessageCallback() {

						@Override
						public void onError(Integer arg0, RongIMClient.ErrorCode errorCode) {

							if ("RC_NET_CHANNEL_INVALID".equals(errorCode
									.toString())) {
								Utils.showToast(NowPlayingActivity.this,
										"直播间连接已断开，正在尝试重连", false);
							} else {
								Utils.showToast(NowPlayingActivity.this,
										"弹幕发送失败，请稍后重试", false);
							}
							Log.e("msg", "发送失败:" + errorCode.toString());
						}

						@Override
						public void onSuccess(Integer arg0) {

							Message msg = hand.obtainMessage();
							msg.what = 2;
							msg.obj = str;
							msg.sendToTarget();

							hand.sendEmptyMessage(3);
						}

						@Override
						public void onCallback(Integer t) {

							super.onCallback(t);
							Log.i("msg", "弹幕发送回调成功：" + t);
						}
					});
		}
	}
	
	/**
	 * Saves a comment against a past programme's timeline instead of the chat room. sendTime is
	 * the programme's start time in ms plus the play position; for example, start 1000000 and
	 * position 90 s give 1090000. It returns without sending when nowPlaying or the start time is
	 * missing. A "1" code echoes the text locally like a chat message; other codes toast the
	 * server's content.
	 */
	public void sendDanmu(final String str){
		if (nowPlaying == null) {
			return;
		}
		String startTime = nowPlaying.getLiveStartTime();
		if (Utils.isEmpty(startTime)) {
			return;
		}
		Handler sendHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Message ms = hand.obtainMessage();
							ms.what = 2;
							ms.obj = str;
							ms.sendToTarget();
							
							hand.sendEmptyMessage(3);
						} else {
							String content = json.optString("content");
							Utils.showToast(NowPlayingActivity.this, content,
									false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Utils.showToast(NowPlayingActivity.this, "发送失败",
							false);
				}
			}
		};

		JSONObject params = new JSONObject();
		try {
			long sTime = Long.parseLong(startTime);
			long sendTime = sTime + playPosition*1000;
			params.put("programId", programId);
			params.put("lirmId", liveRoomId);
			params.put("userId", UserSet.getInstance().getUserId());
			params.put("userNickName", UserSet.getInstance().getUserName());
			params.put("sendTime", sendTime);
			params.put("content", str);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = Params.URLHEAD + "/chat/saveChat?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(sendHandler, url, "post", params).start();
	}
	
	/**
	 * Requests the stored comments for the next Params.timeDepart seconds after the play position.
	 * For example, with start 1000000, position 30 and timeDepart 10, the window is 1030000 to
	 * 1040000 ms. In history mode every path schedules code 39 again after ten seconds, which
	 * keeps the polling going.
	 */
	public void getDanmu(){
		if (nowPlaying == null) {
			return;
		}
		String startTime = nowPlaying.getLiveStartTime();
		if (Utils.isEmpty(startTime)) {
			return;
		}
		long sTime = Long.parseLong(startTime);
		long tempRelativeStartTime = sTime + playPosition*1000;
		long tempRelativeEndTime = sTime + playPosition*1000 + Params.timeDepart*1000;
		// If the position has not moved since the last call, the request is skipped but polling is
		// still rescheduled.
		if(relativeStartTime == tempRelativeStartTime && relativeEndTime == tempRelativeEndTime){
			if (playHistory) {
				hand.sendEmptyMessageDelayed(39, 1000*10);
			}
			return;
		}
		
		relativeStartTime = tempRelativeStartTime;
		relativeEndTime = tempRelativeEndTime;
		Handler getDataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray array = json.optJSONArray("data");
							// The early return after scheduling stops the shared reschedule at the
							// end of this method from queuing a second poll.
							if (array == null || array.length() == 0) {
								if (playHistory) {
									hand.sendEmptyMessageDelayed(39, 1000*10);
								}
								return;
							}
							Message ms = hand.obtainMessage();
							ms.obj = array;
							ms.what = 38;
							ms.sendToTarget();
						} else {
							Log.e("msg", "获取历史弹幕失败:" + responseStr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取历史弹幕失败:" + msg.obj.toString());
				}
				
				if (playHistory) {
					hand.sendEmptyMessageDelayed(39, 1000*10);
				}
			}
		};

		String url = Params.URLHEAD + "/chat/getRelativeChat?account_id="+UserSet.getInstance().getAccountId();
		JSONObject params = new JSONObject();
		try {
			params.put("programId", programId);
			params.put("relativeStartTime", relativeStartTime);
			params.put("relativeEndTime", relativeEndTime);
			params.put("randomNumber", Params.randomNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}

		new SendThread(getDataHandler, url, "post", params).start();
	}

	/**
	 * Asks for the user's result on one interaction and repackages it as JSON for code 34. For a
	 * BONUS type the amount is passed and the vote counts as sent when status is "50". For
	 * LOTTERYED, hasLotteryed is passed and the vote counts as sent when status is "40". Other
	 * types and failures do nothing.
	 */
	public void getMyVotedResult(final String interactId) {

		Handler voteHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					Log.i("msg", "分钱结果：" + responseStr);
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {

							JSONObject data = json.optJSONObject("data");
							String type = data.optString("type");
							String hasLotteryed = data.optString("hasLotteryed");
							String status = data.optString("status");
							if (Params.BONUS.equals(type)) {
								String amount = data.optString("amount");
								JSONObject result = new JSONObject();
								result.put("interactId", interactId);
								result.put("amount", amount);
								result.put("type", type);
								result.put("hasLotteryed", "");
								result.put("userOption", data.optInt("userOption", -1));
								if ("50".equals(status)) {
									result.put("hasSend", true);
								} else {
									result.put("hasSend", false);
								}
								Message ms = hand.obtainMessage();
								ms.what = 34;
								ms.obj = result;
								ms.sendToTarget();

							} else if (Params.LOTTERYED.equals(type)) {
								JSONObject result = new JSONObject();
								result.put("interactId", interactId);
								result.put("type", type);
								result.put("amount", "");
								result.put("hasLotteryed", hasLotteryed);
								result.put("userOption", data.optInt("userOption", -1));
								if ("40".equals(status)) {
									result.put("hasSend", true);
								} else {
									result.put("hasSend", false);
								}
								Message ms = hand.obtainMessage();
								ms.what = 34;
								ms.obj = result;
								ms.sendToTarget();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}
		};

		String url = Params.URLHEAD + "/vote/getMyVotedResult?account_id=" + UserSet.getInstance().getAccountId() + 
				"&programId=" + nowPlaying.getProgramId()
				+ "&InteractId=" + interactId + "&userId="
				+ UserSet.getInstance().getUserId();
		new SendThread(voteHandler, url, "get").start();
	}

	/**
	 * Reports one more chat message for this room and programme; the reply is only logged.
	 */
	public void sendMessageInfo() {

		Handler sendHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Log.i("msg", "发送聊天数：" + msg.obj.toString());
			}
		};

		String url = Params.URLHEAD + "/chat/set/speackCount?lirmId="
				+ liveRoomId + "&programId="
				+ nowPlaying.getProgramId() + "&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(sendHandler, url, "get").start();
	}

	/**
	 * Stops the live stream service, clears the shared playback state and tells home to refresh.
	 * quitChatRoom then finishes the activity, or finishes it at once when there is no client.
	 */
	public void closeRoom() {

		stopService(new Intent(this, QPlayService.class).putExtra("url",
				nowPlaying.getLivePath()).putExtra("state", 0));
		app.setPlaying(false);
		playCheckTv.setChecked(false);
		app.setRoom(null);
		app.setAudioPath(null);

		Utils.showToast(NowPlayingActivity.this, "直播间已停止", false);
		quitChatRoom();
		
		sendBroadcast(new Intent(Params.REFRESHHOME));
	}

	/**
	 * finish runs in both callbacks, so the screen closes whether or not the quit succeeds.
	 */
	public void quitChatRoom() {
		if (client != null) {
			client.quitChatRoom(liveRoomId,
					new RongIMClient.OperationCallback() {

						@Override
						public void onSuccess() {
							Log.i("msg", "退出聊天室成功");
							RongIMClient.clearNotifications();
							System.gc();
							finish();
						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							Log.e("msg", "退出聊天室失败");
							RongIMClient.clearNotifications();
							System.gc();
							finish();
						}
					});
		} else {
			finish();
		}
	}

	/**
	 * 把输入内容中含有敏感词的部分屏蔽
	 * 
	 * @param content
	 * @return
	 */
	public String dealContent(String content) {

		for (int i = 0; i < wordList.size(); i++) {
			String word = wordList.get(i);

			if (content.contains(word)) {
				content = content.replace(word, getStars(word.length()));
			}
		}
		return content;
	}

	/**
	 * Returns number asterisks; zero or a negative number gives an empty string.
	 */
	public String getStars(int number) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < number; i++) {
			builder.append("*");
		}
		return builder.toString();
	}

	/**
	 * Adds a page for the current vote at the top of the list. Voting is enabled on it only in
	 * live mode. index is 1-based: 2 highlights view 1, 0 clears the previous highlight, and −1
	 * changes nothing. The notice panel appears only for anonymous users on BONUS or LOTTERYED
	 * votes.
	 */
	public void voteStart(int index) {
		VoteItemData vItemData = VoteData.getInstance()
				.getNowVoteInfo();
		if (vItemData != null) {
			VotePageView page = new VotePageView(this, vItemData, !playHistory,
					pageList.size(), liveRoomId);
			pageLayout.addView(page, 0);

			if (Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) &&
					(Params.BONUS.equals(vItemData.getType()) || Params.LOTTERYED.equals(vItemData.getType()))){
				noticeLayout.setVisibility(View.VISIBLE);
			} else {
				noticeLayout.setVisibility(View.GONE);
			}

			pageList.add(page);
			// Scrolls the list to the top 500 ms later, after the page has been added.
			hand.postDelayed(new Runnable() {

				@Override
				public void run() {
					pageScroll.fullScroll(ScrollView.FOCUS_UP);
				}
			}, 500);

			if (index > 0 && page.getViewList() != null
					&& page.getViewList().size() >= index) {
				OptionView opv = (OptionView) page.getViewList().get(index - 1);
				opv.changeBackground(true);
				checkOption = opv;
			} else if (index == 0 && checkOption != null) {
				checkOption.changeBackground(false);
			}
		}
	}

	/**
	 * pageList keeps pages in the order they were added, so its last entry is the newest vote even
	 * though it is shown first.
	 */
	public void votePause() {
		VoteItemData vItemData = VoteData.getInstance()
				.getNowVoteInfo();
		if (vItemData != null) {
			noticeLayout.setVisibility(View.GONE);
			VotePageView page = pageList.get(pageList.size() - 1);
			if (page != null) {
				page.pauseData();
			}
		}
	}

	/**
	 * A zero-length animation with fillAfter keeps the layout at 15% opacity while the guide
	 * shows; guideStopAlpha brings it back to full.
	 */
	Runnable guideStartAlpha = new Runnable() {

		@Override
		public void run() {
			AlphaAnimation alpha = new AlphaAnimation(1, 0.15f);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			myLayout.startAnimation(alpha);
		}
	};

	Runnable guideStopAlpha = new Runnable() {

		@Override
		public void run() {
			AlphaAnimation alpha = new AlphaAnimation(0.15f, 1);
			alpha.setDuration(0);
			alpha.setFillAfter(true);
			myLayout.startAnimation(alpha);
		}
	};

	/**
	 * Runs every step on the UI thread. Network replies, receivers and click handlers post integer
	 * codes here, and many cases chain further codes, so renumbering a case means updating every
	 * sender.
	 */
	Handler hand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				joinChatRoom();
				break;
			case 1:
				NowPlayingChatEntity chat = (NowPlayingChatEntity) msg.obj;
				String dataType = chat.getDataType();
				// Type "10" is text shown as someone else's message. Type "20" carries a picture
				// path, which code 13 announces by animating the picture icon.
				if ("10".equals(dataType)) {// 非图片数据，统一为评论内容
					infoFragment.setTextContent(chat.getContent(), false);
					infoFragment.updateAlpha();
				}else if ("20".equals(dataType)) {
					picPath = chat.getContent();
					hand.sendEmptyMessage(13);

				}
				break;
			case 2:
				// Own messages pass true so the fragment can tell them apart from others.
				String str = msg.obj.toString();
				infoFragment.setTextContent(str, true);
				if (!isUpdateAlpha) {
					isUpdateAlpha = true;
					infoFragment.updateAlpha();
				}
				break;
			case 3:
				sendMessageInfo();
				break;
			case 4:
				changeLoginAccount();
				break;
			case 5:
				JSONObject jsons = (JSONObject) msg.obj;
				// The JSON carries a target ImageView and a Bitmap to set on it.
				ImageView img = (ImageView) jsons.opt("img");
				Bitmap bp = (Bitmap) jsons.opt("bitmap");
				img.setImageBitmap(bp);
				break;
			case 7:
				String contents = msg.obj.toString();
				// The text is masked first. Past programmes store it on the server's timeline, and
				// live rooms send it through the chat room.
				contents = dealContent(contents);
				if (playHistory) {
					sendDanmu(contents);
				}else{
					sendChatMessage(contents);
				}
				break;
			case 8:
				getHistoryVoteInfo();
				break;
			case 9:
				// Applies nowPlaying to the screen. For a past programme it resets the vote pages,
				// loads past votes (8) and the announcement (31), and starts playback if
				// historyUrl is empty. In live mode it decides whether to keep, switch, start or
				// stop the stream by comparing the room's live path with what the application is
				// already playing.
				roomName = nowPlaying.getRoomName();
				roomNameTv.setText(roomName);
				downloadFragment.onRefresh();
				if (playHistory) {		
					infoFragment.updateHistoryInfo(nowPlaying, item , playHistory);
					pageList.clear();
					pageLayout.removeAllViews();
					VoteData.getInstance().reset();
					hand.sendEmptyMessage(8);
					hand.sendEmptyMessage(31);
					if (!Utils.isEmpty(nowPlaying.getChatPic())) {
						picPath = nowPlaying.getChatPic();
						hand.sendEmptyMessage(13);
					} else {
						picPath = "";
						hand.post(pStopRunnable);
					}
					
					app.setPlayType(Params.HISTORY);
					app.setItem(item);
					programId = item.getId();
					if (historyUrl == null || historyUrl.size() == 0) {
						// A downloaded item's stored name already ends in "_" + userId.
						String fileName = item.getName() + (item.getName().contains("_" + UserSet.getInstance().getUserId())
								? "" : "_" + UserSet.getInstance().getUserId()) + ".mp3";
						File file = new File(app.getFileSaveDir(), fileName);
						historyUrl = new ArrayList<String>();
						if(file.exists()){
							historyUrl.add(file.getAbsolutePath());
						}else{
							historyUrl.add(item.getAudioPaths());
						}
						checkAndChangePlay(true, historyUrl);
						sendBroadcast(new Intent(Params.REFRESHHOME));
					}
				} else {
					infoFragment.updateInfo(nowPlaying, playHistory);
					app.setItem(null);
					if (nowPlaying.isSeeding()) {// 正在直播
						seeding = true;
						programId = nowPlaying.getProgramId();
						app.setOpen(true);
						hand.sendEmptyMessage(8);
						hand.sendEmptyMessage(31);
						if (!Utils.isEmpty(nowPlaying.getChatPic())) {
							picPath = nowPlaying.getChatPic();
							hand.sendEmptyMessage(13);
						} else {
							picPath = "";
							hand.post(pStopRunnable);
						}
						
						// Some room is already playing a live stream in the app.
						if (app.isPlaying() && app.getRoom() != null) {// 正在播放直播流
							ArrayList<String> livePath = nowPlaying
									.getLivePath();
							// The room now has no stream, so whichever service is running is
							// stopped, the shared state is cleared, and the handler returns early.
							if (livePath == null || livePath.size() == 0) {
								if (Params.SEEDING.equals(app.getPlayType())) {
									stopService(new Intent(
											NowPlayingActivity.this,
											QPlayService.class).putExtra("state",
											0).putExtra("url", ""));
								} else if(Params.HISTORY.equals(app.getPlayType())){
									stopService(new Intent(
											NowPlayingActivity.this,
											PlayService.class).putExtra("state",
											0).putExtra("url", ""));
								}
								
								playCheckTv.setChecked(false);
								app.setRoom(null);
								app.setPlaying(false);
								app.setPlayType("");
								app.setAudioPath(null);
								app.setItem(null);
								sendBroadcast(new Intent(Params.REFRESHHOME));
								return;
							}

							// 是否继续播放原主播间
							if (livePath.get(0).equals(
									app.getAudioPath().get(0))) {
								playCheckTv.setChecked(true);
								app.setPlaying(true);
								app.setRoom(nowPlaying);
								app.setPlayType(Params.SEEDING);
							} else {// 播放新主播间
								// Another stream was playing, so its service is stopped before
								// this room's path starts.
								if (Params.SEEDING.equals(app.getPlayType())) {
									stopService(new Intent(
											NowPlayingActivity.this,
											QPlayService.class).putExtra("state",
											0).putExtra("url", ""));
								} else if(Params.HISTORY.equals(app.getPlayType())){
									stopService(new Intent(
											NowPlayingActivity.this,
											PlayService.class).putExtra("state",
											0).putExtra("url", ""));
								}
								app.setRoom(nowPlaying);
								app.setPlaying(true);
								app.setAudioPath(livePath);
								app.setItem(null);
								playCheckTv.setChecked(true);
								app.setPlayType(Params.SEEDING);

								checkAndChangePlay(true, livePath);
							}
						} else {// 没在播放直播流
							ArrayList<String> livePath = nowPlaying
									.getLivePath();
							// Nothing was playing, so the room's stream starts at once if it has a
							// path; otherwise the shared state is cleared.
							if (livePath != null && livePath.size() != 0) {
								app.setPlaying(true);
								app.setRoom(nowPlaying);
								app.setPlayType(Params.SEEDING);
								app.setItem(null);
								app.setAudioPath(livePath);
								checkAndChangePlay(true, livePath);
								sendBroadcast(new Intent(Params.REFRESHHOME));
							} else {
								playCheckTv.setChecked(false);
								app.setRoom(null);
								app.setPlaying(false);
								app.setPlayType("");
								app.setItem(null);
								app.setAudioPath(null);
								sendBroadcast(new Intent(Params.REFRESHHOME));
							}
						}
					} else {// 历史直播
						seeding = false;
						app.setOpen(false);
						// The room is not live, so any live or past playback is stopped and
						// cleared.
						if (app.isPlaying()) {// 判断是否在播放本地或直播流
							if (Params.SEEDING.equals(app.getPlayType())) {
								stopService(
										new Intent(NowPlayingActivity.this,
												QPlayService.class).putExtra(
												"state", 0)
												.putExtra("url", ""));
							} else if(Params.HISTORY.equals(app.getPlayType())){
								stopService(new Intent(
										NowPlayingActivity.this,
										PlayService.class).putExtra("state",
										0).putExtra("url", ""));
							}
							
							playCheckTv.setChecked(false);
							app.setRoom(null);
							app.setPlaying(false);
							app.setPlayType("");
							app.setItem(null);
							app.setAudioPath(null);
						}
						sendBroadcast(new Intent(Params.REFRESHHOME));
					}
				}
				break;
			case 11:
				try {
					// Sets up the chat connection after getRongTokenId. The application's client
					// is reused, marked usable and told to join only when one exists and its
					// stored room id differs from this room. Otherwise a new connect runs; its
					// success marks the room usable and joins (code 0). The new client and this
					// room id are stored on the application and in DemoContext.
					token = UserSet.getInstance().getRongToken();
					userId = UserSet.getInstance().getUserId();
					RongIMClient.setConnectionStatusListener(new MyConnectionStatusListener());
					client = app.getClient();
					if (client != null && !liveRoomId.equals(app.getRoomId())) {
						useAble = true;
						hand.sendEmptyMessage(0);
						break;
					}
					client = RongIMClient.connect(token,
							new RongIMClient.ConnectCallback() {

								@Override
								public void onTokenIncorrect() {
									useAble = false;
								}

								@Override
								public void onSuccess(String userId) {
									useAble = true;
									hand.sendEmptyMessage(0);
								}

								@Override
								public void onError(RongIMClient.ErrorCode errorCode) {
									useAble = false;
								}
							});
					DemoContext.getInstance().setRongIMClient(client);
					DemoContext.getInstance().registerReceiveMessageListener();
					app.setClient(client);
					app.setRoomId(liveRoomId);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 12:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 13:
				// Switches the picture icon to its animated drawable and starts the animation on
				// the next loop pass.
				pictureImg.setBackgroundDrawable(app.getPicDrawable2());
				panim = (AnimationDrawable) pictureImg.getBackground();
				hand.post(pStartRunnable);
				break;
			case 14:
				// Cancels the two TranslateAnimations carried in the JSON under "anim" and
				// "second".
				JSONObject sjson = (JSONObject) msg.obj;
				TranslateAnimation sanim = (TranslateAnimation) sjson
						.opt("anim");
				TranslateAnimation ssecond = (TranslateAnimation) sjson
						.opt("second");
				sanim.cancel();
				ssecond.cancel();
				break;
			case 15:
				// Vote paused: voting is disabled, the newest page is frozen, and the vote icon
				// stops animating.
				VoteData.getInstance().getNowVoteInfo()
						.setVoteAble(false);
				votePause();
				hand.post(vStopRunnable);
				break;
			case 16:
				// A new vote: the user may vote only if no option is recorded (−1). The icon
				// animates only while the vote panel is hidden. When the message came from
				// MessageReceiver, arg1 is 0, so voteStart clears the previous highlight.
				if (VoteData.getInstance().getNowVoteInfo()
						.getUserOption() == -1) {// 尚未参与投票
					VoteData.getInstance().getNowVoteInfo()
							.setVoteAble(true);
					if (voteContentLayout.getVisibility() != View.VISIBLE) {
						voteImg.setBackgroundDrawable(app.getVoteDrawable2());
						vanim = (AnimationDrawable) voteImg
								.getBackground();
						hand.post(vStartRunnable);
					}
				} else {
					VoteData.getInstance().getNowVoteInfo()
							.setVoteAble(false);
				}
				voteStart(msg.arg1);
				break;
			case 17:
				closeRoom();
				break;
			case 18:
				inputMethodManager.showSoftInput(chatInputTv, 0);
				break;
			case 19:
				inputMethodManager.hideSoftInputFromWindow(chatInputTv
						.getWindowToken(), 0);
				break;
			case 21:
				// Runs after a successful sendVote; index is 1-based, so option 3 highlights view
				// 2 of the newest page and increases its counter.
				int index = msg.arg1;
				OptionView opv = (OptionView) pageList
						.get(pageList.size() - 1).getViewList()
						.get(index - 1);
				opv.changeBackground(true);
				opv.setCounter();
				checkOption = opv;
				break;
			case 23:
				// Marks the chat room unusable until the new token connects and joins.
				useAble = false;
				getRongTokenId();
				break;
			case 24:
				getLivingRoomInfo();
				break;
			case 25:
				// The current-vote request runs only for live rooms; past programmes only show
				// their history votes.
				if (!playHistory) {
					getVoteInfo();
				}
				break;
			case 26:
				getBlockWord();
				break;
			case 27:
				// The static icons put back after the vote and picture animations stop.
				voteImg.setBackgroundDrawable(app.getVoteDrawable1());
				break;
			case 28:
				pictureImg.setBackgroundDrawable(app.getPicDrawable1());
				break;
			case 29:
				NowPlayingChatEntity chat2 = (NowPlayingChatEntity) msg.obj;
				// Announcement pushed through chat; the text is kept for openAnnouncement and the
				// badge is shown.
				announce = chat2.getContent();
				anounceTagView.setVisibility(View.VISIBLE);
				break;
			case 30:
				Log.i("msg", "sb");
				// Builds a page for every loaded past vote, with voting disabled, and shows its
				// reward state. Each page is inserted at the top and also appended to pageList.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ArrayList<VoteItemData> dataList = VoteData.getInstance().getItemList();
						for (int i = 0; i < dataList.size(); i++) {
							VoteItemData vItemData = dataList.get(i);
							VotePageView page = new VotePageView(
									NowPlayingActivity.this, vItemData, false,
									pageList.size(), liveRoomId);
							page.showReward(vItemData.getType(), vItemData.getVoteId(), 
									vItemData.getAmount(), vItemData.getHasLotteryed(), vItemData.isHasSend(), 
									vItemData.getUserOption());
							pageLayout.addView(page, 0);
							pageList.add(page);
						}
						
						pageScroll.fullScroll(ScrollView.FOCUS_UP);
					}
				});
				break;
			case 31:
				getAnnouncement();
				break;
			case 32:
				// A WeChat request whose thumbnail was prepared by getNetPicWx on a worker thread.
				SendMessageToWX.Req req = (SendMessageToWX.Req) msg.obj;
				wxApi.sendReq(req);
				break;
			case 33:
				final Bitmap bmp = (Bitmap) msg.obj;
				// Uploads the share text and the scaled image with the Weibo token. The bitmap is
				// recycled whether the upload completes or fails.
				ShareWeiboApi shareApi = ShareWeiboApi.create(
						NowPlayingActivity.this, Params.WBAPPKEY, wbToken);
				shareApi.upload(wbContent, bmp, "", "", new RequestListener() {

					@Override
					public void onWeiboException(WeiboException e) {
						Log.e("msg", "微博分享异常：" + e.getMessage());
						bmp.recycle();
					}

					@Override
					public void onComplete(String response) {
						Utils.showToast(getApplicationContext(), "分享成功",
								true);
						bmp.recycle();
					}
				});
				break;
			case 34:
				JSONObject rJson = (JSONObject) msg.obj;
				String type = rJson.optString("type");
				String amount = rJson.optString("amount");
				String interactId = rJson.optString("interactId");
				String hasLotteryed = rJson.optString("hasLotteryed");
				boolean hasSend = rJson.optBoolean("hasSend");
				int userOption = rJson.optInt("userOption");
				// The reward state goes to every page along with the interactId it belongs to.
				for (VotePageView view : pageList) {
					view.showReward(type, interactId, amount, hasLotteryed,
							hasSend, userOption);
				}
				break;
			case 35:
				showGuide();
				break;
			case 37:
				showFinalGuide();
				break;
			case 38:
				if (!isUpdateAlpha) {
					isUpdateAlpha = true;
					infoFragment.updateAlpha();
				}
				JSONArray array = (JSONArray) msg.obj;
				// Stored comments for a past programme, shown as other users' messages.
				for (int i = 0; i < array.length(); i++) {
					String str1 = array.optString(i);
					infoFragment.setTextContent(str1, false);
				}
				break;
			case 39:
				// One ten-second poll step for past-programme comments; getDanmu schedules the
				// next one.
				getDanmu();
				break;
			}
		}
	};

	/**
	 * Starts the vote icon animation if code 16 has set one up.
	 */
	Runnable vStartRunnable = new Runnable() {

		@Override
		public void run() {

			if (vanim != null) {
				vanim.start();
			}
		}
	};

	/**
	 * Stops the animation and, through code 27, puts back the static vote icon.
	 */
	Runnable vStopRunnable = new Runnable() {

		@Override
		public void run() {

			if (vanim != null) {
				vanim.stop();
			}
			hand.sendEmptyMessage(27);
		}
	};

	Runnable pStartRunnable = new Runnable() {

		@Override
		public void run() {

			if (panim != null) {
				panim.start();
			}
		}
	};

	/**
	 * Stops the animation and, through code 28, puts back the static picture icon.
	 */
	Runnable pStopRunnable = new Runnable() {

		@Override
		public void run() {

			if (panim != null) {
				panim.stop();
			}
			hand.sendEmptyMessage(28);
		}
	};

	/**
	 * Touches that no child view consumes hide the keyboard, the picture overlay and the share
	 * popup before the default handling runs.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hand.sendEmptyMessage(19);

		if (alertImg.getVisibility() == View.VISIBLE) {
			alertImg.setVisibility(View.GONE);
		}

		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Starts or stops the matching player service and keeps the button and the application's state
	 * in step. With needPlay, a live stream or a remote past programme is refused when there is no
	 * network, while a file under the save directory plays offline. On a mobile network, with the
	 * notice setting on, a dialog asks first. Live streams use QPlayService state 1, and past
	 * programmes use PlayService state 1 on the first play and 4 afterwards. Every path except the
	 * offline refusal ends by clearing firstPlay.
	 */
	public void checkAndChangePlay(final boolean needPlay,final ArrayList<String> url) {
		String netWork = Utils.getNetWorkInfo(this);
		if (needPlay) {
			// The offline check reads historyUrl, not url, for the local-file test, and relies on
			// Utils.getNetWorkInfo returning an empty value when there is no connection.
			if ((!playHistory || (!Utils.isEmpty(historyUrl.get(0)) && !historyUrl.get(0).startsWith(app.getFileSaveDir()))) && 
					Utils.isEmpty(netWork)) {
				playCheckTv.setChecked(!needPlay);
				app.setRoom(nowPlaying);
				app.setItem(null);
				app.setPlaying(!needPlay);
				Utils.showToast(NowPlayingActivity.this,
						"世上最遥远的距离就是没有网络~",
						false);
				return;
			}

			if (netWork != null && !netWork.equals("WIFI")
					&& SharedPreferenceHelper.getNetWorkNotice(this)) {
				final MyDialog dialog = new MyDialog(this,
						"非WIFI网络环境中，请确认是否继续",
						"暂时停止",
						"继续播放");
				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);
				// The ok listener leaves playback off, and the cancel listener starts the service
				// that matches the current play type.
				dialog.setOkListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						playCheckTv.setChecked(false);
						app.setPlaying(false);
					}
				});
				dialog.setCancleListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();

						if (Params.SEEDING.equals(app.getPlayType())) {
							startService(new Intent(NowPlayingActivity.this,
									QPlayService.class).putExtra("state",
									1).putExtra("url", url));
							app.setItem(null);
							app.setPlayType(Params.SEEDING);
						} else if(Params.HISTORY.equals(app.getPlayType())){
							if (firstPlay) {
								startService(new Intent(NowPlayingActivity.this,
										PlayService.class).putExtra("state",
										1).putExtra("url", url));
								firstPlay = false;
								app.setItem(item);
								app.setPlayType(Params.HISTORY);
							}else{
								startService(new Intent(NowPlayingActivity.this,
										PlayService.class).putExtra("state",
										4).putExtra("url", url));
								app.setItem(item);
								app.setPlayType(Params.HISTORY);
							}
						}
						
						playCheckTv.setChecked(true);
						app.setPlaying(true);
						app.setAudioPath(url);
						app.setRoom(nowPlaying);
					}
				});

				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
			} else {
				app.setPlaying(true);
				app.setRoom(nowPlaying);
				app.setAudioPath(url);
				playCheckTv.setChecked(true);
				if (Params.SEEDING.equals(app.getPlayType())) {
					startService(new Intent(this, QPlayService.class)
							.putExtra("state", 1).putExtra("url", url));
				} else {
					if(firstPlay){
						startService(new Intent(this, PlayService.class).
								putExtra("state", 1).putExtra("url", url));
					}else{
						startService(new Intent(this, PlayService.class).
								putExtra("state", 4).putExtra("url", url));
					}
				}
			}
		} else {
			// Stopping sends QPlayService state 0 for a live stream or PlayService state 3
			// otherwise. The PlayService branch also halts comment polling, so the next progress
			// broadcast starts it again.
			app.setPlaying(false);
			playCheckTv.setChecked(false);
			app.setRoom(null);
			app.setAudioPath(null);
			if (Params.SEEDING.equals(app.getPlayType())) {
				startService(new Intent(this, QPlayService.class)
						.putExtra("state", 0).putExtra("url", url));
			} else {
				startService(new Intent(this, PlayService.class)
						.putExtra("state", 3).putExtra("url", url));
				hand.removeMessages(39);
				danmuStart = false;
			}
		}
		
		firstPlay = false;
	}

	/**
	 * Toggles playback from the play button. Live mode needs a live room with a stream path, and
	 * past programmes use historyUrl. The shared state is flipped first, then checkAndChangePlay
	 * gets the new checked state, and home is told to refresh.
	 */
	public void changePlayState() {
		ArrayList<String> livePath;
		if (!playHistory) {
			if (!seeding) {
				Utils.showToast(NowPlayingActivity.this,
						"主播休息中~", false);
				return;
			}

			livePath = nowPlaying.getLivePath();
			if (livePath == null || livePath.size() == 0) {
				Utils.showToast(NowPlayingActivity.this,
						"直播地址不存在", false);
				return;
			}
		} else {
			livePath = historyUrl;
		}

		if (playCheckTv.isChecked()) {
			playCheckTv.setChecked(false);
			app.setPlaying(false);
			app.setRoom(null);
			app.setAudioPath(null);
		} else {
			playCheckTv.setChecked(true);
			app.setRoom(nowPlaying);
			app.setAudioPath(livePath);
			app.setPlaying(true);
		}

		checkAndChangePlay(playCheckTv.isChecked(), livePath);
		
		sendBroadcast(new Intent(Params.REFRESHHOME));
	}

	/**
	 * Toggles the vote panel. Live mode needs a live room and a current vote, and history mode
	 * needs at least one loaded vote. The keyboard and picture overlay are hidden first, and the
	 * vote icon animation stops only when the panel was actually toggled.
	 */
	public void showVote() {
		if (!playHistory) {
			if (!seeding) {
				Utils.showToast(NowPlayingActivity.this,
						"主播休息中~", false);
				return;
			}

			if (alertImg.getVisibility() == View.VISIBLE) {
				alertImg.setVisibility(View.GONE);
			}

			hand.sendEmptyMessage(19);

			VoteItemData vItemData = VoteData.getInstance().getNowVoteInfo();
			if (vItemData == null) {
				Utils.showToast(NowPlayingActivity.this,
						"客官别急，投票未发起哦~", false);
				return;
			} else {
				if (voteContentLayout.getVisibility() == View.VISIBLE) {
					voteContentLayout.setVisibility(View.GONE);
				} else {
					voteContentLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			if (alertImg.getVisibility() == View.VISIBLE) {
				alertImg.setVisibility(View.GONE);
			}
			hand.sendEmptyMessage(19);
			
			ArrayList<VoteItemData> itemList = VoteData.getInstance().getItemList();
			if (itemList == null || itemList.size() == 0) {
				Utils.showToast(NowPlayingActivity.this,
						"本期节目无投票信息~", false);
				return;
			}else{
				if (voteContentLayout.getVisibility() == View.VISIBLE) {
					voteContentLayout.setVisibility(View.GONE);
				} else {
					voteContentLayout.setVisibility(View.VISIBLE);
				}
			}
		}

		hand.post(vStopRunnable);
	}

	/**
	 * Toggles the picture overlay with the latest picPath, loading it through Utils.display with
	 * the default programme image. A tap on the picture closes it. Opening the overlay, or finding
	 * no picture, also stops the picture icon animation.
	 */
	public void showPicture() {
		if (!playHistory && !seeding) {
			Utils.showToast(NowPlayingActivity.this,
					"主播休息中~", false);
			return;
		}

		if (voteContentLayout.getVisibility() == View.VISIBLE) {
			voteContentLayout.setVisibility(View.GONE);
		}

		if (alertImg.getVisibility() == View.VISIBLE) {
			alertImg.setVisibility(View.GONE);
		} else {
			if (!Utils.isEmpty(picPath)) {
				alertImg.setVisibility(View.VISIBLE);
				Utils.display(NowPlayingActivity.this, alertImg,
						picPath, app.getDefaultProgram());
				
				alertImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						alertImg.setVisibility(View.GONE);
					}
				});
			} else {
				Utils.showToast(NowPlayingActivity.this,
						"暂时无图片哦", false);
			}

			hand.post(pStopRunnable);
		}
	}

	/**
	 * In live mode quitChatRoom also finishes the activity from its callback, and finish is called
	 * here as well.
	 */
	public void goBack(View view) {

		if (playHistory) {
			finish();
		} else {
			quitChatRoom();
			finish();
		}
	}

	/**
	 * Moves the pager to the past-programme list and updates the tab checks to match.
	 */
	public void changePage(View view) {
		viewPager.setCurrentItem(1);
		fck1.setChecked(false);
		fck2.setChecked(true);
	}

	/**
	 * A two-second cooldown between chat sends: a send at t = 0 s allows the next one at about t =
	 * 2 s, when onFinish sets canSend back.
	 */
	CountDownTimer timer = new CountDownTimer(2000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {

		}

		@Override
		public void onFinish() {

			canSend = true;
		}
	};
	/**
	 * Starts true; the send button and the editor action clear it, and timer restores it.
	 */
	private boolean canSend = true;

	/**
	 * The first tap moves to the final guide and the second closes it, because the final guide
	 * makes introtextImg visible.
	 */
	public void guideChange(View view) {

		if (introtextImg.getVisibility() == View.VISIBLE) {
			guideLayout.setVisibility(View.GONE);
			hand.post(guideStopAlpha);
		} else {
			hand.sendEmptyMessage(37);
		}
	}

	/**
	 * The first call builds a 250 × 200 dp dialog and shows it. Later calls toggle it and refresh
	 * its text. Empty text shows a placeholder. Every call hides the unread badge.
	 */
	public void openAnnouncement(View v) {

		if (announceDialog == null) {
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.announcement, null);
			contentView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					announceDialog.dismiss();
				}
			});
			
			announceTv = (TextView) contentView
					.findViewById(R.id.anchorAnnounceTv);
			announceTv.setText(Utils.isEmpty(announce) ? "暂无公告" : announce);
			announceDialog = new Dialog(this, R.style.dialogStyle);
			announceDialog.setContentView(contentView, new ViewGroup.LayoutParams(
					(int) (250 * app.getDensity()), (int) (200 * app
							.getDensity())));
			announceDialog.setCanceledOnTouchOutside(true);
			announceDialog.show();
		} else if (announceDialog.isShowing()) {
			announceDialog.dismiss();
		} else {
			announceTv.setText(Utils.isEmpty(announce) ? "暂无导播公告" : announce);
			announceDialog.show();
		}
		anounceTagView.setVisibility(View.GONE);
	}

	/**
	 * Users who are not logged in are sent to LoginActivity, with this class stored on the
	 * application first. Logged-in users get the share popup for nowPlaying.
	 */
	public void openShare(View view) {
		if (!UserSet.getInstance().isLogin()) {
			app.setLastActivity(NowPlayingActivity.class);
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			openShare(nowPlaying);
		}
	}
	
	/**
	 * Same as the send button but without the canSend cooldown.
	 */
	public void send(View view){
		String content = chatInputTv.getText().toString();
		if (!TextUtils.isEmpty(content)) {
			Message msg = hand.obtainMessage();
			msg.what = 7;
			msg.obj = content;
			msg.sendToTarget();
			chatInputTv.setText("");
		} else {
			Utils.showToast(NowPlayingActivity.this,
					"请输入聊天信息", false);
		}
	}

	/**
	 * Toggles the share popup for the given room; the parameter shadows the static field of the
	 * same name. The popup is created once, while the click listeners are set again on every open
	 * so they use the current room and image URL.
	 */
	public void openShare(final NowPlayingInfoEntity nowPlaying) {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		} else {
			contentUrl = Params.WEBURL + nowPlaying.getRoomId();
			String picPath = nowPlaying.getPicPath();
			// An empty path (none given, or the room info not loaded yet) is shared as it is.
			final String imgUrl = Utils.isEmpty(picPath) ? picPath
					: picPath.substring(0, picPath.lastIndexOf(".")) + "_head" + picPath.substring(picPath.lastIndexOf("."));
			if (pop == null) {
				qqTv = (TextView) shareView.findViewById(R.id.qqTv);
				wbTv = (TextView) shareView.findViewById(R.id.wbTv);
				wxTv = (TextView) shareView.findViewById(R.id.wxTv);
				wxCirTv = (TextView) shareView.findViewById(R.id.wxCirTv);
				pop = new PopupWindow(shareView, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				pop.setOutsideTouchable(true);
			}

			qqTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mTencent == null) {
						mTencent = Tencent.createInstance(Params.QQAPPId,
								getApplicationContext());
					}

					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}

					// Live rooms share the programme name and other rooms share their intro; the
					// Weibo and WeChat options make the same choice.
					String content = "";
					if (nowPlaying.isSeeding()) {
						content = nowPlaying.getProgramName();
					} else {
						content = nowPlaying.getIntro();
					}
					
					final Bundle params = new Bundle();
					params.putInt("req_type", 1);
					params.putString("title",
							nowPlaying.getRoomName());
					params.putString("summary", content);
					params.putString("targetUrl", contentUrl);
					params.putString("imageUrl", imgUrl);
					params.putString("appName", "呼吸live");
					params.putInt("cflag", 1);
					mTencent.shareToQQ(NowPlayingActivity.this, params,
							new IUiListener() {

								@Override
								public void onCancel() {
									Log.e("msg", "分享取消");
								}

								@Override
								public void onComplete(Object response) {
									Utils.showToast(NowPlayingActivity.this,
											"分享成功", true);
								}

								@Override
								public void onError(UiError e) {
									Log.e("msg", "分享失败");
								}
							});
				}
			});

			wbTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}

					if (nowPlaying.isSeeding()) {
						wbContent = "我正在收听【" + nowPlaying.getRoomName() + "】，"
								+ nowPlaying.getProgramName() + "的现场直播，节目精彩极了，快来听听>>"
								+ contentUrl;
					} else {
						wbContent = "我正在收听【" + nowPlaying.getRoomName() + "】，"
								+ nowPlaying.getIntro() + "，节目精彩极了，快来听听>>"
								+ contentUrl;
					}

					// A valid saved token is used directly. Otherwise SSO authorization runs, and
					// onActivityResult passes its result to mSsoHandler. On success the new token
					// is saved on the application and the share continues.
					mAccessToken = app.getWbAccessToken();
					if (mAccessToken != null && mAccessToken.isSessionValid()) {
						Toast.makeText(NowPlayingActivity.this, "分享中...",
								Toast.LENGTH_SHORT).show();
						wbToken = mAccessToken.getToken();
						getNetPicWb(imgUrl);
					} else {
						mAuthInfo = new AuthInfo(NowPlayingActivity.this,
								Params.WBAPPKEY, wbUrl, wbScope);
						mSsoHandler = new SsoHandler(NowPlayingActivity.this,
								mAuthInfo);
						mSsoHandler.authorize(new WeiboAuthListener() {

							@Override
							public void onWeiboException(WeiboException e) {
								Log.e("msg", "微博授权异常：" + e.getMessage());
							}

							@Override
							public void onComplete(Bundle values) {
								mAccessToken = Oauth2AccessToken
										.parseAccessToken(values);
								app.setWbAccessToken(mAccessToken);
								wbToken = mAccessToken.getToken();
								getNetPicWb(imgUrl);
							}

							@Override
							public void onCancel() {
								Log.e("msg", "微博授权被取消");
							}
						});
					}
				}
			});

			wxTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}

					String content = "";
					if (nowPlaying.isSeeding()) {
						content = nowPlaying.getProgramName();
					} else {
						content = nowPlaying.getIntro();
					}
					wechatShare(0, nowPlaying.getRoomName(), content, imgUrl);
				}
			});

			wxCirTv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pop != null && pop.isShowing()) {
						pop.dismiss();
					}

					String content = "";
					if (nowPlaying.isSeeding()) {
						content = nowPlaying.getProgramName();
					} else {
						content = nowPlaying.getIntro();
					}
					wechatShare(1, nowPlaying.getRoomName(), content, imgUrl);
				}
			});

			pop.update();
			pop.showAtLocation(now_playing, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Builds a WeChat web-page message linking to contentUrl. getNetPicWx adds the thumbnail and
	 * sends it through code 32. The transaction string is the current time in ms.
	 */
	public void wechatShare(int flag, String roomName, String content,
			String imgUrl) {
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(this, Params.WECHATAPPID, true);
			wxApi.registerApp(Params.WECHATAPPID);
		}
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = contentUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = roomName;
		msg.description = content;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		// 0：好友会话，1：朋友圈
		req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

		getNetPicWx(imgUrl, req, msg);
	}

	/**
	 * Downloads the image on a new thread, scales it to a 150 × 150 thumbnail and sends the
	 * request through code 32. The Message is taken from hand before the thread starts and is sent
	 * only after a successful download; any failure is swallowed, so nothing is shared.
	 */
	public void getNetPicWx(final String picPath, final SendMessageToWX.Req req,
			final WXMediaMessage msg) {
		final Message ms = hand.obtainMessage();
		ms.what = 32;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL(picPath);

					URLConnection conn = url.openConnection();
					InputStream inputStream = conn.getInputStream();

					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 150, 150,
							true));
					req.message = msg;
					bmp.recycle();
					inputStream.close();
					ms.obj = req;
					ms.sendToTarget();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Same download-and-scale steps for Weibo. The scaled bitmap goes to code 33, and a failed
	 * download shares nothing.
	 */
	public void getNetPicWb(final String picPath) {
		final Message ms = hand.obtainMessage();
		ms.what = 33;

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					URL url = new URL(picPath);

					URLConnection conn = url.openConnection();
					InputStream inputStream = conn.getInputStream();

					Bitmap bmp = BitmapFactory.decodeStream(inputStream);
					inputStream.close();
					Bitmap bm = Bitmap.createScaledBitmap(bmp, 150, 150, true);
					bmp.recycle();
					ms.obj = bm;
					ms.sendToTarget();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	/**
	 * Back closes the popup, then the vote panel, then the picture overlay, one per press,
	 * returning false each time. When none is open, live mode quits the chat room, which finishes,
	 * and history mode finishes directly. The default handling then also runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (pop != null && pop.isShowing()) {
				pop.dismiss();
				return false;
			}

			if (voteContentLayout.getVisibility() == View.VISIBLE) {
				voteContentLayout.setVisibility(View.GONE);
				return false;
			} else if (alertImg.getVisibility() == View.VISIBLE) {
				alertImg.setVisibility(View.GONE);
				return false;
			}

			if (!playHistory) {
				quitChatRoom();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	};

	/**
	 * Hides the keyboard whenever the screen comes back and starts analytics page timing.
	 */
	protected void onResume() {
		super.onResume();
		hand.sendEmptyMessage(19);
		MobclickAgent.onPageStart("弹幕页面");
		MobclickAgent.onResume(this);
	};

	/**
	 * Ends analytics page timing and closes the share popup.
	 */
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd("弹幕页面");
		MobclickAgent.onPause(this);

		if (pop != null && pop.isShowing()) {
			pop.dismiss();
		}
	};

	/**
	 * Stops comment polling, clears the shared vote data and sets the static nowPlaying to null.
	 * It unregisters all six receivers from onCreate and clears the FinalBitmap memory cache.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		hand.removeMessages(39);
		danmuStart = false;
		if (client != null) {
			RongIMClient.clearNotifications();
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		VoteData.getInstance().reset();
		pageLayout.removeAllViews();
		pageList.clear();
		nowPlaying = null;
		roomName = null;
		unregisterReceiver(myReceiver);
		unregisterReceiver(messageReceiver);
		unregisterReceiver(loginReceiver);
		unregisterReceiver(wechatReceiver);
		unregisterReceiver(openReceiver);
		unregisterReceiver(receiver);
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.clearMemoryCache();
		System.gc();
	};

	class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A playback error from a service only resets the play button and the playing flag.
			if (action.equals("error")) {
				app.setPlaying(false);
				playCheckTv.setChecked(false);
			} else if (action.equals(Params.OPTIONSELECT)) {
				// The option defaults to 1, and a vote is sent only while the current vote accepts
				// one, which stops duplicate sends while a request is pending.
				int index = intent.getIntExtra("index", 1);

				if (VoteData.getInstance().getNowVoteInfo()
						.isVoteAble()) {
					sendVote(index);
				}
			} else if (action.equals(Params.CHANGEPLAYSTATE)) {
				// Flag 0 shows stopped and 1 shows playing for this room; other values are
				// ignored.
				int flag = intent.getIntExtra("flag", 0);
				if (flag == 0) {
					playCheckTv.setChecked(false);
					app.setPlaying(false);
				} else if (flag == 1) {
					app.setRoom(nowPlaying);
					app.setPlaying(true);
					playCheckTv.setChecked(true);
				}
			}
		}
	}

	/**
	 * After an account change, drops the shared chat client, leaves the room and reloads the room
	 * info (code 24). Because useAble is now false, that reload fetches a fresh token. Only the
	 * success path clears the vote pages before reloading.
	 */
	public void changeLoginAccount() {
		app.setClient(null);
		app.setRoomId(null);
		useAble = false;
		if (client != null) {
			client.quitChatRoom(liveRoomId,
					new RongIMClient.OperationCallback() {

						@Override
						public void onSuccess() {
							Log.i("msg", "退出聊天室成功");
							if(client != null){
								RongIMClient.clearNotifications();
								System.gc();
							}
							
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									pageLayout.removeAllViews();
									VoteData.getInstance().reset();
									pageList.clear();
									
									hand.sendEmptyMessage(24);
								}
							});
						}

						@Override
						public void onError(RongIMClient.ErrorCode errorCode) {
							Log.e("msg", "退出聊天室失败");
							if(client != null){
								RongIMClient.clearNotifications();
								System.gc();
							}
							hand.sendEmptyMessage(24);
						}
					});
		} else {
			hand.sendEmptyMessage(24);
		}
	}

	class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bd = intent.getExtras();
			// Each "what" code from the chat layer becomes a handler code: 1 chat, 15 vote pause,
			// 16 vote start, 17 announcement (handler 29), 18 room reopened, 19 vote result.
			int what = bd.getInt("what");
			switch (what) {
			case 1:
				NowPlayingChatEntity chat = (NowPlayingChatEntity) bd
						.getSerializable("chat");
				
				Message msg = hand.obtainMessage();
				msg.what = 1;
				msg.obj = chat;
				msg.sendToTarget();
				
				break;
			case 15:
				hand.sendEmptyMessage(15);
				break;
			case 16:
				hand.sendEmptyMessage(16);
				break;
			case 17:
				NowPlayingChatEntity chat2 = (NowPlayingChatEntity) bd
						.getSerializable("chat");
				
				Message msg2 = hand.obtainMessage();
				msg2.what = 29;
				msg2.obj = chat2;
				msg2.sendToTarget();
				break;
			case 18:
				// A reopen while already live leaves the room. Otherwise the screen switches to
				// live mode with empty votes and reloads.
				if (seeding) {
					quitChatRoom();
					break;
				}
				useAble = true;
				seeding = true;
				playHistory = false;
				VoteData.getInstance().reset();
				pageLayout.removeAllViews();
				pageList.clear();
				
				nowPlaying = new NowPlayingInfoEntity();
				hand.sendEmptyMessage(24);
				break;
			case 19:
				String interactId = bd.getString("interactId");
				getMyVotedResult(interactId);
				break;
			}
		}
	}

	public class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Code 4 reconnects under the new account, and the hint is updated for the new login
			// type.
			hand.sendEmptyMessage(4);

			if (Params.WITHOUTNAMELOGIN
					.equals(UserSet.getInstance().getLoginType())) {
				chatInputTv.setHint("游客" + UserSet.getInstance().getUserName()
						+ "发送消息");
			} else {
				chatInputTv.setHint("发送消息");
			}
		}
	}

	class WechatReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.showToast(NowPlayingActivity.this,
					"分享成功", true);
		}
	}
	
	class RoomOpenReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String aciton = intent.getAction();
			
			// Room reopened: live mode clears the vote pages and reloads; history mode ignores it.
			if ("room_open".equals(aciton)) {
				if (!playHistory) {
					VoteData.getInstance().reset();
					pageLayout.removeAllViews();
					pageList.clear();
					
					hand.sendEmptyMessage(24);
				}
			}else if("play_history".equals(aciton)){
				
				// Switching to a past programme drops the shared chat connection.
				if (app.getClient() != null) {
					app.getClient().disconnect();
					app.setClient(null);
					isConnect = false;
				}
				infoFragment.setSeekBarInit(false);
				item = (DownloadItemEntity) intent
						.getSerializableExtra("item");
				
				DownloadItemEntity appItem = app.getItem();
				// The programme already loaded in the app is resumed with the app's audio path as
				// historyUrl. Because that path is not empty, code 9 skips restarting playback.
				if (appItem != null && appItem.getId().equals(item.getId())) {// 上次播放的历史节目
					ArrayList<String> audioPaths = app
							.getAudioPath();
					viewPager.setCurrentItem(0);
					fck1.setChecked(true);
					fck2.setChecked(false);
					
					playCheckTv.setChecked(true);
					app.setPlaying(true);
					app.setPlayType(Params.HISTORY);
					historyUrl = audioPaths;
					hand.sendEmptyMessage(24);
				} else if (item != null) {// 跳转待播放的历史节目
					app.setItem(item);
					if (app.isPlaying()) {
						if (Params.SEEDING.equals(app.getPlayType())) {
							stopService(new Intent(
									NowPlayingActivity.this,
									QPlayService.class).putExtra(
									"state", 0)
									.putExtra("url", ""));
							app.setPlaying(false);
							app.setAudioPath(null);
							app.setRoom(null);
							app.setPlayType("");
							playCheckTv.setChecked(false);
						} else if(Params.HISTORY.equals(app.getPlayType())){
							if (app.getAudioPath() != null && app.getAudioPath().size() != 0 && 
									!item.getAudioPaths().equals(app.getAudioPath().get(0))) {
								stopService(new Intent(
										NowPlayingActivity.this,
										PlayService.class).putExtra(
										"state", 0)
										.putExtra("url", ""));
								app.setPlaying(false);
								app.setAudioPath(null);
								app.setRoom(null);
								app.setPlayType("");
								playCheckTv.setChecked(false);
							}
						}
					}

					programId = item.getId();
					seeding = false;
					playHistory = true;
					historyUrl = null;
					firstPlay = true;
					totalLength = 0;
					playPosition = 0;
					danmuStart = false;
					hand.removeMessages(39);
					hand.post(vStopRunnable);
					hand.post(pStopRunnable);
					VoteData.getInstance().reset();
					pageLayout.removeAllViews();
					pageList.clear();
					
					nowPlaying = new NowPlayingInfoEntity();
					hand.sendEmptyMessage(24);
					viewPager.setCurrentItem(0);
					fck1.setChecked(true);
					fck2.setChecked(false);
				} else {
					viewPager.setCurrentItem(0);
					fck1.setChecked(true);
					fck2.setChecked(false);
					hand.sendEmptyMessage(24);
				}
			}else if("play_seeding".equals(aciton)){
				// Already live: only the info page is shown. Otherwise history state is cleared
				// and the room reloads in live mode.
				if (seeding) {// 如果不在直播界面将直播间信息重新初始化
					viewPager.setCurrentItem(0);
				}else{
					infoFragment.setSeekBarInit(false);
					playHistory = false;
					firstPlay = true;
					item = null;
					app.setItem(null);
					danmuStart = true;
					hand.removeMessages(39);
					VoteData.getInstance().reset();
					pageLayout.removeAllViews();
					pageList.clear();
					
					viewPager.setCurrentItem(0);
					fck1.setChecked(true);
					fck2.setChecked(false);
					hand.sendEmptyMessage(24);
				}
				
			}else if("auto_play_history".equals(aciton)){
				// Auto-play is ignored while a live room or a past programme is already on screen.
				// Otherwise it follows the same reset as a new play_history item.
				if (seeding || playHistory) {
					return;
				}
				
				item = (DownloadItemEntity) intent
						.getSerializableExtra("item");

				if (app.getClient() != null) {
					app.getClient().disconnect();
					app.setClient(null);
					isConnect = false;
				}
				infoFragment.setSeekBarInit(false);
				app.setItem(item);
				if (app.isPlaying()) {
					if (Params.SEEDING.equals(app.getPlayType())) {
						stopService(new Intent(
								NowPlayingActivity.this,
								QPlayService.class).putExtra(
								"state", 0)
								.putExtra("url", ""));
						app.setPlaying(false);
						app.setAudioPath(null);
						app.setRoom(null);
						app.setPlayType("");
						playCheckTv.setChecked(false);
					} else if(Params.HISTORY.equals(app.getPlayType())){
						if (app.getAudioPath() != null && app.getAudioPath().size() != 0 && 
								!item.getAudioPaths().equals(app.getAudioPath().get(0))) {
							stopService(new Intent(
									NowPlayingActivity.this,
									PlayService.class).putExtra(
									"state", 0)
									.putExtra("url", ""));
							app.setPlaying(false);
							app.setAudioPath(null);
							app.setRoom(null);
							app.setPlayType("");
							playCheckTv.setChecked(false);
						}
					}
				}

				programId = item.getId();
				seeding = false;
				playHistory = true;
				historyUrl = null;
				firstPlay = true;
				totalLength = 0;
				playPosition = 0;
				danmuStart = false;
				hand.removeMessages(39);
				hand.post(vStopRunnable);
				hand.post(pStopRunnable);
				VoteData.getInstance().reset();
				pageLayout.removeAllViews();
				pageList.clear();
				
				nowPlaying = new NowPlayingInfoEntity();
				hand.sendEmptyMessage(24);
				viewPager.setCurrentItem(0);
				fck1.setChecked(true);
				fck2.setChecked(false);
			}
		}

	}
	
	class MyPlayReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("progress".equals(action)) {
				if (playHistory) {
					// The seek bar is set up once from totalLength. A length of 0 or less returns
					// before it is marked initialised, so the next broadcast tries again.
					if (!infoFragment.isSeekBarInit()) {
						infoFragment.updateSeekBar(true, historyUrl);
						
						totalLength = intent.getIntExtra("totalLength", 0);
						if(totalLength <= 0) return;
						
						infoFragment.setEnd(Utils.formatSeconds(totalLength + ""));
						infoFragment.setMaxProgress(totalLength);
						infoFragment.setSeekBarInit(true);
					} 
					
					playPosition = intent.getIntExtra("position", 0);
					infoFragment.setProgress(playPosition);
					infoFragment.setStart(Utils.formatSeconds(playPosition + ""));
					
					// The first progress broadcast of a programme starts the comment polling.
					if (!danmuStart) {
						hand.sendEmptyMessage(39);
						danmuStart = true;
					}
					
					if (firstPlay && app.isPlaying()) {
						app.setPlaying(true);
						app.setPlayType(Params.HISTORY);
						app.setRoom(nowPlaying);
						app.setAudioPath(historyUrl);

						firstPlay = false;
					}
				} else {
					// In live mode, nothing marks the seek bar initialised, so this runs on every
					// progress broadcast.
					if (!infoFragment.isSeekBarInit()) {
						infoFragment.updateSeekBar(false, null);
					} 
				}
			}else if("play_error".equals(action)){
				// An error resets the programme so the next play starts over with state 1, and
				// also clears the app's item.
				firstPlay = true;
				infoFragment.setProgressMax();
				playCheckTv.setChecked(false);
				app.setPlaying(false);
				app.setPlayType("");
				app.setRoom(null);
				app.setItem(null);
			}else if("playOver".equals(action)){
				// Playback reached the end: the seek bar is reset for the next play and the shared
				// state is cleared.
				firstPlay = true;
				infoFragment.setProgressMax();
				infoFragment.setSeekBarInit(false);
				playCheckTv.setChecked(false);
				app.setPlaying(false);
				app.setPlayType("");
				app.setRoom(null);
			}
		}
		
	}

	/**
	 * Shows toasts for chat connection changes only after the first CONNECTED status, which it
	 * compares by enum name. The toasts go through runOnUiThread before touching the UI.
	 */
	class MyConnectionStatusListener implements RongIMClient.ConnectionStatusListener {

		@Override
		public void onChanged(RongIMClient.ConnectionStatusListener.ConnectionStatus status) {

			if ("NETWORK_UNAVAILABLE".equals(status.name())) {
				if (isConnect) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Utils.showToast(NowPlayingActivity.this, "直播间已断开连接", false);
						}
					});
				}
			} else if ("CONNECTING".equals(status.name())) {
				if (isConnect) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Utils.showToast(NowPlayingActivity.this, "直播间连接中,请稍后...", false);
						}
					});
				}
			} else if ("CONNECTED".equals(status.name())) {
				// 重连成功
				if (isConnect) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Utils.showToast(NowPlayingActivity.this, "直播间已连接", true);
						}
					});
				}
				isConnect = true;
			}
			
			Log.i("msg", status.name() + "----" + status.getMessage() + "-------" + status.getValue() + status.toString());
		}

	}
}
