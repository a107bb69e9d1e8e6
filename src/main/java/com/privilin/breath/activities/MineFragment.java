/*
 * Shows the signed-in user's profile page. It fetches profile JSON over HTTP through a SendThread
 * and copies the fields into the shared Mine object. It then posts message 1 to the fragment's
 * handler, which draws the avatar, sex, nickname, constellation, location, signature, unread
 * badges and live-room banner. Message 0 follows every fetch and closes the loading dialog. Two
 * broadcast receivers registered in onCreate trigger refetches; saveCach unregisters them and
 * saves Mine, and loadCach restores it and draws it without the network.
 */
package com.privilin.breath.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Mine;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.VisualizerView;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONObject;

/**
 * 我的界面
 */
public class MineFragment extends Fragment {
	private TextView starAndPositionTv;// 星座地址
	private ImageView personImg;// 用户头像
	private TextView nickNameTv;// 姓名
	private TextView signTv;// 签名
	private ImageView sexImg;// 性别
	private ImageView seedingImg;// 正在直播图标
	private LinearLayout secretLayout;// 私信布局
	private LinearLayout systemLayout;// 系统消息布局
	private LinearLayout conmentLayout;// 评论布局
	private LinearLayout accountLayout;// 账号布局
	private LinearLayout settingLayout;// 设置布局
	private TextView systemMsNoTv;// 系统消息条数
	private TextView conmentMsNoTv;// 评论消息条数
	private TextView secretMsNoTv;// 私信消息条数
	private RelativeLayout seedingLayout;
	private VisualizerView mVisualizerView;
	private LinearLayout downloadLayout;
	private LinearLayout walletLayout;
	private View layout;
	/**
	 * One profile object shared by the fetch handler, the render handler, the click listeners and
	 * the cache methods; a fetch overwrites its fields in place, while loadCach swaps in the
	 * cached instance.
	 */
	private Mine mine = new Mine();
	/**
	 * Set to true once the first fetch reply is handled, whether it succeeded or failed;
	 * setUserVisibleHint reads it.
	 */
	private boolean hasLoad = false;
	/**
	 * Non-cancelable loading dialog shown by RefreshReceiver and closed by handler message 0.
	 */
	private LoadingDialog dialog;
	private MyApplication app;
	private UserInfoUpdateReceiver userReceiver;
	private RefreshReceiver freshReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getActivity().getApplicationContext();
		// The view is inflated here with no parent, so onCreateView returns this same view and
		// each lookup below is done once.
		layout = LayoutInflater.from(getActivity()).inflate(R.layout.mine,null);
		starAndPositionTv = (TextView) layout
				.findViewById(R.id.starAndPositionTv);
		nickNameTv = (TextView) layout.findViewById(R.id.personNameTv);
		signTv = (TextView) layout.findViewById(R.id.signTv);
		systemMsNoTv = (TextView) layout.findViewById(R.id.systemNoTv);
		conmentMsNoTv = (TextView) layout.findViewById(R.id.conmentNoTv);
		secretMsNoTv = (TextView) layout.findViewById(R.id.secretNoTv);
		personImg = (ImageView) layout.findViewById(R.id.personImg);
		personImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPicture();

			}
		});
		sexImg = (ImageView) layout.findViewById(R.id.sexImg);
		seedingImg = (ImageView) layout.findViewById(R.id.seedingImg);
		seedingImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The live-room id is filled only when a reply carried liveRoomSimpleDto; until
				// then the icon just shows a toast.
				if (Utils.isEmpty(mine.getId())) {
					Utils.showToast(getActivity(), "您无正在直播的直播间", false);
				} else {

					startActivity(new Intent(getActivity(),
							NowPlayingActivity.class).putExtra("roomId",
							mine.getId()));
				}

			}
		});

		secretLayout = (LinearLayout) layout.findViewById(R.id.secretLayout);
		systemLayout = (LinearLayout) layout.findViewById(R.id.systemLayout);
		conmentLayout = (LinearLayout) layout.findViewById(R.id.conmentLayout);
		accountLayout = (LinearLayout) layout.findViewById(R.id.accountLayout);
		settingLayout = (LinearLayout) layout.findViewById(R.id.settingLayout);
		seedingLayout = (RelativeLayout) layout
				.findViewById(R.id.seedingLayout);
		downloadLayout = (LinearLayout) layout
				.findViewById(R.id.downloadLayout);
		walletLayout = (LinearLayout) layout.findViewById(R.id.walletLayout);

		secretLayout.setOnClickListener(new MyOnClickListener());
		systemLayout.setOnClickListener(new MyOnClickListener());
		conmentLayout.setOnClickListener(new MyOnClickListener());
		accountLayout.setOnClickListener(new MyOnClickListener());
		downloadLayout.setOnClickListener(new MyOnClickListener());
		walletLayout.setOnClickListener(new MyOnClickListener());
		settingLayout.setOnClickListener(new MyOnClickListener());
		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(false);
		userReceiver = new UserInfoUpdateReceiver();
		IntentFilter filter = new IntentFilter(Params.USERINFOUPDATED);
		// Registered on the host activity for the fragment's lifetime; saveCach is where both
		// receivers are unregistered.
		getActivity().registerReceiver(userReceiver, filter);
		freshReceiver = new RefreshReceiver();
		IntentFilter filter2 = new IntentFilter(Params.REFRESHMINE);
		getActivity().registerReceiver(freshReceiver, filter2);

	}

	public void showPicture() {
		String picPath = mine.getHeadPath();
		if (Utils.isEmpty(picPath)) {
			Utils.showToast(getActivity(), "未上传头像", false);
			return;
		}
		View contentView = LayoutInflater.from(getActivity()).inflate(
				R.layout.alert_pictrue, null);
		ImageView img = (ImageView) contentView.findViewById(R.id.img);
		// The timestamp query makes each URL unique, and together with clearing FinalBitmap's
		// memory cache it makes a changed avatar load fresh instead of reusing an old bitmap.
		picPath += "?time=" + System.currentTimeMillis();
		// 取消缓存
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		Utils.display(getActivity(), img, picPath, app.getDefaultUser());
		// A local dialog that hides the loading-dialog field; tapping the image or outside it
		// closes the preview.
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setCanceledOnTouchOutside(true);
		img.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.setContentView(contentView);
		dialog.show();

	}

	/**
	 * Fetches only for a signed-in user; otherwise nothing changes.
	 */
	public void connect() {
		if (UserSet.getInstance().isLogin()) {
			getMineData();
		}
	}

	/**
	 * Reads the object that saveCach stored under the key "mine"; if one exists, it replaces the
	 * current profile and is drawn through message 1 without a network call.
	 */
	public void loadCach() {
		Mine cached = (Mine) SharedPreferenceHelper.readObject(getActivity(), "mine");
		if (cached != null) {
			mine = cached;
			hand.sendEmptyMessage(1);
		}
	}

	/**
	 * Created without a looper argument, so it runs on the thread that built the fragment; 0
	 * closes the loading dialog and 1 draws everything from mine.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			case 1:
				if (Utils.isEmpty(mine.getHeadPath())) {
					personImg.setImageBitmap(app.getDefaultUser());
				} else {
					Utils.display(getActivity(), personImg,
							mine.getHeadPath() + "?pid="
									+ System.currentTimeMillis(),
							app.getDefaultUser());
				}
				// Drawing also copies the nickname and avatar path into UserSet and shared
				// preferences, so other screens read the latest values.
				UserSet.getInstance().setPicPath(mine.getHeadPath());
				UserSet.getInstance().setUserName(mine.getNickName());
				SharedPreferenceHelper.saveUserInfo(getActivity(),
						UserSet.getInstance().getAccountId(), UserSet
								.getInstance().getUserId(), mine.getNickName());
				SharedPreferenceHelper.savePicpath(getActivity(),
						mine.getHeadPath());

				if (Utils.isEmpty(mine.getSex())) {
					sexImg.setVisibility(View.GONE);
				} else {
					sexImg.setVisibility(View.VISIBLE);
					// Only the exact string "女" picks the female icon; any other non-empty value
					// shows the male icon.
					if (mine.getSex().equals("女")) {
						sexImg.setImageResource(R.drawable.female);
					} else {
						sexImg.setImageResource(R.drawable.male);
					}
				}

				nickNameTv.setText(mine.getNickName());
				String location = "";
				if (Utils.isEmpty(mine.getLocation())) {
					location = "";
				} else {
					location = mine.getLocation();
				}
				String star = "";
				if (!Utils.isEmpty(mine.getConstellation())) {
					// The constellation field holds a slash-separated date: the month sits between
					// the first and last slash and the day after the last, so "1990/05/21" gives
					// monStr "05", dayStr "21", month 5 and day 21.
					String constellat = mine.getConstellation();
					String monStr = constellat.substring(
							constellat.indexOf("/") + 1,
							constellat.lastIndexOf("/"));
					String dayStr = constellat.substring(constellat
							.lastIndexOf("/") + 1);
					int month = Integer.parseInt(monStr);
					int day = Integer.parseInt(dayStr);
					star = Utils.getConstellation(month, day);
				}
				// With neither value present, the view shows a single space.
				starAndPositionTv.setText(star + " " + location);

				if (Utils.isEmpty(mine.getSign())) {
					signTv.setText("您暂无签名哦~");
				} else {
					signTv.setText(mine.getSign());
				}
				// Each badge is hidden at zero; otherwise the count is turned into a decimal
				// string and formatted by Utils.formatPersonNumber2.
				if (mine.getSystemTipsCounter() == 0) {
					systemMsNoTv.setVisibility(View.GONE);
				} else {
					systemMsNoTv.setVisibility(View.VISIBLE);
					systemMsNoTv.setText(Utils.formatPersonNumber2(mine
							.getSystemTipsCounter() + ""));
				}

				if (mine.getRemarkTipsCounter() == 0) {
					conmentMsNoTv.setVisibility(View.GONE);

				} else {
					conmentMsNoTv.setVisibility(View.VISIBLE);
					conmentMsNoTv.setText(Utils.formatPersonNumber2(mine
							.getRemarkTipsCounter() + ""));
				}
				if (mine.getLetterCounter() == 0) {
					secretMsNoTv.setVisibility(View.GONE);

				} else {
					secretMsNoTv.setVisibility(View.VISIBLE);
					secretMsNoTv.setText(Utils.formatPersonNumber2(mine
							.getLetterCounter() + ""));
				}
				// The banner is hidden when the status is empty or exactly "false"; any other
				// value counts as live and adds the wave view.
				if (Utils.isEmpty(mine.getCurrLiveStatus())
						|| mine.getCurrLiveStatus().equals("false")) {
					seedingLayout.setVisibility(View.GONE);
				} else {
					addWave();
					seedingLayout.setVisibility(View.VISIBLE);

				}
				break;
			}
		}
	};

	/**
	 * Builds the wave view only once, so later calls do nothing while the field is non-null. Size
	 * comes from density: at density 2.0 it is 100 px tall with a 16 px bottom margin. Index 0
	 * draws it behind the layout's other children.
	 */
	public void addWave() {//添加声波图
		if (mVisualizerView == null) {
			mVisualizerView = new VisualizerView(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					(int) (app.getDensity() * 50));
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.bottomMargin = (int) (app.getDensity() * 8);
			mVisualizerView.setLayoutParams(lp);
			seedingLayout.addView(mVisualizerView, 0);
			mVisualizerView.updateVisualizer();

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return layout;
	}

	/**
	 * Each call makes a new handler for one request. It expects what == Params.SUCCESS with the
	 * response string in obj, and anything else is logged.
	 */
	public void getMineData() {
		Handler mineHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responsStr = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(responsStr);
						String code = json.optString("code");
						// Only code "1" updates mine and redraws; other codes are only logged.
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							mine.setUserId(data.optString("id"));
							mine.setNickName(data.optString("nickName"));
							String headPath = data.optString("headPath");
							if (!Utils.isEmpty(headPath)) {
								mine.setHeadPath(headPath);

							} else {
								mine.setHeadPath("");

							}
							mine.setSign(data.optString("sign"));
							mine.setSex(data.optString("sex"));
							mine.setAge(data.optString("age"));
							mine.setLetterCounter(data
									.optInt("privateLetterCounter"));
							mine.setConstellation(data
									.optString("constellation"));
							mine.setLocation(data.optString("location"));
							mine.setLiveRoomNo(data.optString("liveRoomNo"));
							mine.setRemarkTipsCounter(data
									.optInt("remarkTipsCounter"));
							mine.setSystemTipsCounter(data
									.optInt("systemTipsCounter"));
							JSONObject liveRoomSimpleDto = data
									.optJSONObject("liveRoomSimpleDto");
							// Room fields change only when the DTO is present; otherwise values
							// from an earlier reply stay in mine.
							if (liveRoomSimpleDto != null) {
								mine.setId(liveRoomSimpleDto.optString("id"));
								mine.setName(liveRoomSimpleDto
										.optString("name"));
								mine.setPicPath(liveRoomSimpleDto
										.optString("picPath"));
								mine.setCurrProgramId(liveRoomSimpleDto
										.optString("currProgramId"));
								mine.setCurrLiveStatus(liveRoomSimpleDto
										.optString("currLiveStatus"));
							}
							// Drawing runs on hand rather than here, so the same path serves both
							// fresh data and cached data.
							hand.sendEmptyMessage(1);

							Log.i("msg", "获取我的信息成功：" + responsStr);

						} else {
							Log.e("msg", "获取我的信息失败:" + responsStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理我的信息异常:" + responsStr + "，异常信息"
								+ e.getMessage());
						e.printStackTrace();
					}

				} else {
					Log.e("msg", "获取我的信息失败：" + msg.obj.toString());
				}
				// Reached after success, an error code, a parse exception or a failed request
				// alike, so the loading dialog always closes.
				hasLoad = true;
				hand.sendEmptyMessage(0);

			}
		};
		// The query uses the ids held in UserSet, and isShowMySelf is always true.
		String url = Params.URLHEAD + "/realUser/personInfoPage?userId="
				+ UserSet.getInstance().getUserId() + "&account_id="
				+ UserSet.getInstance().getAccountId() + "&isShowMySelf="
				+ true;
		SendThread thread = new SendThread(mineHandler, url, "get");
		thread.start();

	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("我的页面"); // 统计页面
		MobclickAgent.onResume(getActivity());
	}

	/**
	 * Before the first reply is handled, and only when network info is non-empty, connect fetches
	 * for a signed-in user.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!hasLoad) {
			if (!Utils.isEmpty(Utils.getNetWorkInfo(getActivity()))) {
				connect();
			}
		}
		// Runs on every call, whether the page is shown or hidden and whether or not the user is
		// signed in.
		getMineData();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的页面");
		MobclickAgent.onPause(getActivity());
	}

	/**
	 * One listener class serves the seven menu rows and opens the matching activity by view id;
	 * unknown ids are ignored.
	 */
	class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.secretLayout:// 私信
				startActivity(new Intent(getActivity(),
						SecretMessageListActivity.class));
				break;
			case R.id.systemLayout:// 系统消息
				startActivity(new Intent(getActivity(), SystemChatActivity.class));

				break;
			case R.id.conmentLayout:// 评论
				startActivity(new Intent(getActivity(), MyConmentActivity.class));

				break;
			case R.id.downloadLayout:// 下载
				startActivity(new Intent(getActivity(), DownloadActivity.class));

				break;
			case R.id.accountLayout:// 账户
				startActivity(new Intent(getActivity(), UserInfoActivity.class));

				break;
			case R.id.walletLayout:// 钱包
				startActivity(new Intent(getActivity(), MyWalletActivity.class));

				break;
			case R.id.settingLayout:// 设置
				startActivity(new Intent(getActivity(), SettingActivity.class));

				break;

			default:
				break;
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// 取消缓存
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		// Drops bitmaps held in FinalBitmap's memory cache when the fragment is destroyed.
		fbm.clearMemoryCache();
	}

	/**
	 * Refetches with no login check and no loading dialog.
	 */
	class UserInfoUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			getMineData();

		}

	}

	/**
	 * For a signed-in user, it shows the loading dialog before the fetch; message 0 closes it
	 * after the reply.
	 */
	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if (UserSet.getInstance().isLogin()) {
				if (!dialog.isShowing()) {
					dialog.show();
				}
				getMineData();
			}
		}

	}

	/**
	 * Unregisters both receivers only while attached to an activity, then saves mine under "mine"
	 * for loadCach.
	 */
	public void saveCach() {
		if (getActivity() != null) {
			getActivity().unregisterReceiver(userReceiver);
			getActivity().unregisterReceiver(freshReceiver);

		}
		if (mine != null) {
			SharedPreferenceHelper.saveObject(getActivity(), mine, "mine");
		}
	}
}
