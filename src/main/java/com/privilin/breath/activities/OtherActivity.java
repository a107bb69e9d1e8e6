/*
 * Shows another user's profile page and the live rooms that user subscribes to, with links to
 * their live room, the now-playing screen and a private chat. Each network request gets its own
 * handler, created in getOtherData or getOtherOrder. That handler fills the shared mine and list
 * fields, then posts integer codes to hand, which updates the views. The load order is fixed: code
 * 5 fetches the profile, and its success code 1 fills the header and sends 6, which fetches one
 * page of subscriptions. Codes 3 and 4 settle the list and 0 closes the loading dialog.
 * Pull-to-refresh and load-more both restart this chain from 5, using page and flag.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.OrderAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Mine;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.VisualizerView;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 他人的资料页
 */
public class OtherActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Profile of the viewed user, filled by getOtherData's handler and read by code 1,
	 * showPicture, go2room and go2secretMs; its fields stay unset until the first profile response
	 * arrives.
	 */
	private Mine mine = new Mine();
	/**
	 * Rows shared with the adapter: getOtherOrder appends to it and onRefresh clears it, so
	 * load-more pages accumulate here.
	 */
	private ArrayList<SeedingRoom> list = new ArrayList<SeedingRoom>();
	private ImageView personImg, sexImg, musicImg;
	private AnimationDrawable musicAnim; // 动画音标
	private TextView starAndPositionTv, nickNameTv, signTv;
	private RelativeLayout seedingLayout;
	private XListView orderListView;
	private OrderAdapter adapter;

	/**
	 * page is the zero-based page index sent to the subscription query; size is both the requested
	 * page size and the threshold code 3 uses to show the footer.
	 */
	private int page = 0, size = 10;
	/**
	 * "" on the first load, "refresh" or "more" afterwards; it picks which XListView indicator
	 * stopAction ends and whether a failure rolls page back.
	 */
	private String flag = "";
	private String userId;
	private LoadingDialog dialog;
	private MyApplication app;
	private VisualizerView mVisualizerView; // 音量变化的波动图

	/**
	 * Main-thread dispatcher: 0 closes the dialog, 1 shows the profile, 3 and 4 settle the list
	 * after success or failure, 5 loads the profile and 6 loads subscriptions.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// Sent after every response, so the pull or load-more indicator ends whether the
				// request succeeded or not.
				stopAction();
				break;
			case 1:
				// 设置他人信息
				hand.sendEmptyMessage(6);
				if (Utils.isEmpty(mine.getHeadPath())) {
					personImg.setImageBitmap(app.getDefaultUser());
				} else {
					Utils.display(OtherActivity.this, personImg,
							mine.getHeadPath(), app.getDefaultUser());
				}
				if (Utils.isEmpty(mine.getSex())) {
					sexImg.setVisibility(View.GONE);
				} else {
					if (mine.getSex().equals("女")) {
						sexImg.setVisibility(View.VISIBLE);
						sexImg.setImageResource(R.drawable.female);
					} else {
						sexImg.setVisibility(View.VISIBLE);
						sexImg.setImageResource(R.drawable.male);
					}
				}
				nickNameTv.setText(mine.getNickName());
				String position, starName;
				if (Utils.isEmpty(mine.getLocation())) {
					position = "";
				} else {
					position = mine.getLocation();
				}
				if (Utils.isEmpty(mine.getConstellation())) {
					starName = "";
				} else {
					// The value is split on slashes: month is between the first and last slash,
					// day is after the last; for "1990/05/21" indexOf gives 4 and lastIndexOf 7,
					// so monStr is "05", dayStr "21", and getConstellation receives 5 and 21.
					String star = mine.getConstellation();
					int mon = star.indexOf("/");
					String monStr = star.substring(mon + 1, star.lastIndexOf("/"));
					String dayStr = star.substring(star.lastIndexOf("/") + 1);
					int month = Integer.parseInt(monStr);
					int day = Integer.parseInt(dayStr);
					starName = Utils.getConstellation(month, day);
				}
				starAndPositionTv.setText(starName + " " + position);
				if (Utils.isEmpty(mine.getSign())) {
					signTv.setText("Ta还没留下签名哦~");
				} else {
					signTv.setText(mine.getSign());
				}

				// 判断他是否有正在直播的节目
				if (Utils.isEmpty(mine.getCurrLiveStatus())
						|| mine.getCurrLiveStatus().equals("false")) {
					seedingLayout.setVisibility(View.GONE);
				} else {
					addWave();
					seedingLayout.setVisibility(View.VISIBLE);
				}
				break;
			case 3:
				adapter.notifyDataSetChanged();
				// Compares the total rows held, not the last page, with size: with size 10 and 7
				// rows the footer is hidden, with 10 or more it is shown.
				if (list.size() < size) {
					orderListView.hideFooter();
				} else {
					orderListView.showFooter();
				}
				if (list.size() == 0) {
					orderListView.setVisibility(View.INVISIBLE);
				} else {
					orderListView.setVisibility(View.VISIBLE);
				}
				stopAction();
				break;
			case 4:
				// A failed load-more undoes the increment from onLoadMore, so page 1 becomes 2 on
				// the request and back to 1 on failure, and the next attempt asks for the same
				// page.
				if ("more".equals(flag)) {
					page = page - 1;
					orderListView.hideFooter();
				}
				if (list.size() == 0) {
					orderListView.setVisibility(View.INVISIBLE);
				} else {
					orderListView.setVisibility(View.VISIBLE);
				}
				stopAction();
				break;
			case 5:
				getOtherData();
				break;
			case 6:
				getOtherOrder();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Both runnables are posted to hand from onResume, so the frame animation on musicImg's
	 * background starts or stops after onResume returns.
	 */
	Runnable musicStart = new Runnable() {

		@Override
		public void run() {
			if (!musicAnim.isRunning()) {
				musicAnim.start();
			}
		}
	};

	Runnable musicStop = new Runnable() {

		@Override
		public void run() {
			if (musicAnim.isRunning()) {
				musicAnim.stop();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other);
		userId = getIntent().getStringExtra("userId");
		app = (MyApplication) getApplicationContext();
		app.add(this);
		musicImg = (ImageView) findViewById(R.id.musicImg);
		musicImg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				NowPlayingInfoEntity room = app.getRoom();
				// room is read before this check but only dereferenced in the else branch, where
				// it is known non-null.
				if (!app.isPlaying() || app.getRoom() == null) {
					Utils.showToast(OtherActivity.this, "您没有播放任何节目哦",
							false);
				}
				else
				{
					startActivity(new Intent(OtherActivity.this,
							NowPlayingActivity.class).putExtra("roomId",
							room.getRoomId()));
				}
			}
		});
		musicAnim = (AnimationDrawable) musicImg.getBackground();

		starAndPositionTv = (TextView) findViewById(R.id.starAndPositionTv);
		nickNameTv = (TextView) findViewById(R.id.nickNameTv);
		signTv = (TextView) findViewById(R.id.signTv);
		seedingLayout = (RelativeLayout) findViewById(R.id.seedingLayout);
		personImg = (ImageView) findViewById(R.id.personImg);
		personImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPicture();
			}
		});
		sexImg = (ImageView) findViewById(R.id.sexImg);
		orderListView = (XListView) findViewById(R.id.orderListView);
		orderListView.setXListViewListener(this);
		adapter = new OrderAdapter(list, this, null);
		orderListView.setAdapter(adapter);
		orderListView.hideFooter();
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		// Starts the load chain; the subscription list follows only from the profile's success
		// code 1.
		hand.sendEmptyMessage(5);
	}

	public void showPicture() {
		// Reads the path stored by the last profile load, so tapping before it arrives shows the
		// "no avatar" toast.
		final String picPath = mine.getHeadPath();
		if (Utils.isEmpty(picPath)) {
			Utils.showToast(OtherActivity.this, "未上传头像", false);
		} else {
			View contentView = LayoutInflater.from(this).inflate(
					R.layout.alert_pictrue, null);
			ImageView img = (ImageView) contentView.findViewById(R.id.img);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img
					.getLayoutParams();
			// The enlarged avatar is 50 dp, converted to pixels with the app's density factor.
			lp.width = (int) (50 * app.getDensity());
			lp.height = (int) (50 * app.getDensity());
			img.setLayoutParams(lp);
			Utils.display(OtherActivity.this, img, picPath, app.getDefaultUser());
			// A local dialog that shadows the loading dialog field; tapping the image or outside
			// it closes it.
			final Dialog dialog = new Dialog(this, R.style.dialogStyle);
			dialog.setCanceledOnTouchOutside(true);
			img.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			dialog.setContentView(contentView);
			dialog.show();
		}
	}

	public void getOtherData() {
		// Created inside hand's callback on the main thread, so its handleMessage also runs on the
		// main looper.
		Handler mineHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responsStr = (String) msg.obj;
					try {
						JSONObject json = new JSONObject(responsStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							mine.setUserId(data.optString("id"));
							mine.setNickName(data.optString("nickName"));
							String headPath = data.optString("headPath");
							if (!Utils.isEmpty(headPath)) {
								mine.setHeadPath(headPath);
							} else {
								// Stores "" rather than the raw value so later Utils.isEmpty
								// checks decide between the real avatar and the default.
								mine.setHeadPath("");
							}
							mine.setSign(data.optString("sign"));
							mine.setSex(data.optString("sex"));
							mine.setAge(data.optString("age"));
							mine.setConstellation(data
									.optString("constellation"));
							mine.setLocation(data.optString("location"));
							mine.setLiveRoomNo(data.optString("liveRoomNo"));
							mine.setRemarkTipsCounter(data
									.optInt("remarkTipsCounter"));
							mine.setSystemTipsCounter(data
									.optInt("systemTipsCounter"));
							// 正在直播的直播间的信息
							JSONObject liveRoomSimpleDto = data
									.optJSONObject("liveRoomSimpleDto");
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
							JSONArray privateLetterCounters = data
									.optJSONArray("privateLetterCounters");
							if (privateLetterCounters != null
									&& privateLetterCounters.length() != 0) {
								// Sums letterCounter over every entry: entries of 2 and 3 give 5;
								// an empty or absent array leaves the previous count untouched.
								int letterCounter = 0;
								for (int i = 0; i < privateLetterCounters
										.length(); i++) {
									JSONObject obj = privateLetterCounters
											.optJSONObject(i);
									letterCounter = letterCounter
											+ obj.optInt("letterCounter");
								}
								mine.setLetterCounter(letterCounter);
							}
							hand.sendEmptyMessage(1);
							Log.i("msg", "获取他人信息成功：" + responsStr);
						} else {
							hand.sendEmptyMessage(4);
							Log.e("msg", "获取我的信息失败:" + responsStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(4);
						Log.e("msg", "处理我的信息异常:" + responsStr + "，异常信息"
								+ e.getMessage());
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(4);
					Log.e("msg", "获取我的信息失败：" + msg.obj.toString());
				}
				// Runs after the 1 or 4 above, and messages on one queue are handled in order, so
				// the header or failure handling happens before the dialog is dismissed.
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		// userId is the viewed user, account_id the signed-in account, and the boolean is
		// concatenated as the literal text "false".
		String url = Params.URLHEAD + "/realUser/personInfoPage?userId="
				+ userId + "&account_id="
				+ UserSet.getInstance().getAccountId() + "&isShowMySelf="
				+ false;
		new SendThread(mineHandler, url, "get").start();
	}

	public void getOtherOrder() {
		// 获取他人的订阅信息
		Handler otherHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							// getJSONObject and getJSONArray throw when the key is missing, which
							// lands in the catch below and sends 4.
							JSONObject datas = json.getJSONObject("data");
							JSONArray array = datas.getJSONArray("content");
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.optJSONObject(i);
									SeedingRoom room = new SeedingRoom();
									room.setLiveFlag(data
											.optBoolean("liveFlag"));
									room.setPicPath(data.optString("picPath"));
									room.setLivingRoomName(data
											.optString("livingRoomName"));
									room.setId(data.optString("id"));
									room.setProgramPicPath(data
											.optString("programPicPath"));
									room.setFansCounter(data
											.optString("fansCounter"));
									room.setLisenterCounter(data
											.optString("lisenterCounter"));
									room.setRemarkCounter(data
											.optString("remarkCounter"));
									room.setOrder(data.optBoolean("isRssForMe"));
									JSONArray pArray = data
											.optJSONArray("programDtos");
									if (pArray != null && pArray.length() != 0) {
										ProgramInfo program = new ProgramInfo();
										JSONObject obj = pArray.optJSONObject(0);
										program.setGuest(obj
												.optString("guest"));
										program.setId(obj.optString("id"));
										program.setLiveEndTime(obj
												.optString("liveEndTime"));
										program.setName(obj.optString("name"));
										program.setPremiereTime(obj
												.optString("premiereTime"));
										program.setPresenter(obj
												.optString("presenter"));
										program.setProgramNo(obj
												.optInt("programNo"));
										program.setStatus(obj
												.optString("status"));
										room.setProgram(program);
									}
									JSONObject ju = data
											.optJSONObject("realUserSimpleDto");
									if (ju != null) {
										room.setCreaterId(ju.optString("id"));
										room.setNickName(ju
												.optString("nickName"));
										String picHead = ju
												.optString("headPath");
										if (!Utils.isEmpty(picHead)) {
											room.setCreaterPicPath(picHead);
										} else {
											room.setCreaterPicPath("");
										}
									}
									list.add(room);
									// Sent once per parsed row, so a page of 10 rows queues ten
									// adapter refreshes.
									hand.sendEmptyMessage(3);
									Log.i("msg", "获取我的订阅信息成功："
											+ responseStr);
								}
							} else {
								Log.e("msg", "获取我的订阅无数据：" + responseStr);
								hand.sendEmptyMessage(4);
							}
						} else {
							hand.sendEmptyMessage(4);
							Log.e("msg", "获取我的订阅信息失败：" + responseStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(4);
						Log.e("msg", "处理订阅数据异常:" + msg.obj.toString() + ",异常："
								+ e.getMessage());
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(4);
					Log.e("msg", "获取订阅数据失败" + msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		// userId here is the signed-in user and somebodyId the viewed one; page and size select
		// the slice of subscriptions.
		String url = Params.URLHEAD + "/liveRoom/getRssOfSomebody?userId="
				+ UserSet.getInstance().getUserId() + "&somebodyId=" + userId
				+ "&page=" + page + "&size=" + size + "&account_id="
				+ UserSet.getInstance().getAccountId();
		new SendThread(otherHandler, url, "get").start();
	}

	/**
	 * 去他正在直播的直播间
	 * 
	 * @param view
	 */
	public void go2room(View view) {
		// 判断他是否有正在直播的节目
		if (Utils.isEmpty(mine.getId())) {
			// mine.getId() is the live room id from liveRoomSimpleDto, empty until a profile with
			// that object has loaded.
			Utils.showToast(OtherActivity.this, "您无正在直播的直播间", false);
		} else {
			startActivity(new Intent(this, NowPlayingActivity.class).putExtra(
					"roomId", mine.getId()));
		}
	}

	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void goBack(View view) {
		finish();
	}

	/**
	 * 去正在播放的页面
	 * 
	 * @param view
	 */
	public void go2playing(View view) {
		NowPlayingInfoEntity room = app.getRoom();
		if (!app.isPlaying() || app.getRoom() == null) {
			Utils.showToast(OtherActivity.this, "您没有播放任何节目哦", false);
		} else {
			startActivity(new Intent(this, NowPlayingActivity.class).putExtra(
					"roomId", room.getRoomId()));
			// Unlike the musicImg click, this route also closes the profile page after opening the
			// player.
			finish();
		}
	}

	/**
	 * 添加波动
	 */
	public void addWave() {
		// The null check makes this run once per activity, so later code-1 messages reuse the
		// existing view.
		if (mVisualizerView == null) {
			mVisualizerView = new VisualizerView(this);
			// The 50 dp height and 8 dp bottom margin are scaled by density.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (50 * app
					.getDensity()));
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			params.bottomMargin = (int) (8 * app.getDensity());
			mVisualizerView.setLayoutParams(params);
			// Index 0 places the wave first among seedingLayout's children, so the other children
			// draw over it.
			seedingLayout.addView(mVisualizerView, 0);
			mVisualizerView.updateVisualizer();
		}
	}

	/**
	 * 跳转到私密聊天
	 * 
	 * @param view
	 */
	public void go2secretMs(View view) {
		// Only a non-empty login type equal to WITHOUTNAMELOGIN is sent to login, with this
		// activity recorded so the app can return here.
		if (Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType())
				&& !Utils.isEmpty(UserSet.getInstance().getLoginType())) {
			app.setLastActivity(OtherActivity.class);
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			// Passes the viewed user's id, avatar and nickname from mine, which are empty if the
			// profile has not loaded.
			startActivity(new Intent(this, SecretChatActivity.class).putExtra(
					"id", mine.getUserId()).putExtra("headPath",
					mine.getHeadPath()).putExtra("nickName", mine.getNickName()));
		}
	}

	/**
	 * 停止刷新操作
	 */
	public void stopAction() {
		// On the first load flag is "", so neither indicator is stopped.
		if ("refresh".equals(flag)) {
			orderListView.stopRefresh();
		} else if ("more".equals(flag)) {
			orderListView.stopLoadMore();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("他人资料页面");
		MobclickAgent.onResume(this);
		try {
			// Syncs the music icon's animation with the app-wide playback state each time the page
			// returns to the foreground.
			if (app.isPlaying()) {
				hand.post(musicStart);
			} else {
				hand.post(musicStop);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("他人资料页面");
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRefresh() {
		// Resets to the first page and empties the rows before restarting at code 5, which reloads
		// the profile before the list.
		page = 0;
		flag = "refresh";
		list.clear();
		adapter.notifyDataSetChanged();
		hand.sendEmptyMessage(5);
	}

	@Override
	public void onLoadMore() {
		// Advances the page but also goes through code 5, so each load-more refetches the profile
		// before requesting the next page of subscriptions.
		page++;
		flag = "more";
		hand.sendEmptyMessage(5);
	}

}
