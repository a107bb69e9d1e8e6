/*
 * Loads the home list of live rooms from the server, sorts them into on-air, upcoming and
 * aired-today groups, then fetches previews for the next seven days one day at a time, and shows
 * everything in an XListView through SeedingAdapter. Network replies arrive on Handlers created on
 * the main thread, and each one steers the main handler through message codes. For example, 11
 * builds today's rows and starts the preview chain with 12, 18 toggles the aired rows, 5 and 10
 * follow or unfollow a room, and 0 ends a load. The row list, the three today groups, previewList,
 * nDay and loading are state shared by these handlers, the refresh path and the broadcast
 * receiver. A REFRESHHOME broadcast reloads from the network, or from the local cache when
 * offline, and saveCach unregisters that receiver and stores the rows.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.SeedingAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.utils.SortByTime;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.XListView;

import java.util.ArrayList;
import java.util.Collections;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the pull-to-refresh listener of its own list. Its view is built once in onCreate and
 * handed back by onCreateView each time.
 */
public class HomeFragment extends Fragment implements XListView.IXListViewListener {
	private LoadingDialog dialog;// 加载dialog
	private Dialog moreDialog;// 更多dialog
	private XListView listView;// 直播间列表
	private View homeLayout;// 首页布局
	/**
	 * Blocks a second list request while one is in flight. It is set just before the request
	 * starts and cleared by messages 4, 11, 17 and 18, or directly when the reply has an empty
	 * code.
	 */
	private boolean loading = false;// 列表是否处于loading状态
	/**
	 * An empty value means a first load, and case 4 then shows a toast. "refresh" is set by case 2
	 * so that stopAction closes the pull-refresh header.
	 */
	private String flag = "";// 列表刷新flag
	/**
	 * Case 18 flips this. While true, the next rebuild shows the aired rows between their top and
	 * bottom tags; while false it shows only the top tag. onRefresh puts it back to true.
	 */
	private boolean hide = true;// 已播出列表显示切换标识
	private boolean hasLoad = false;// 是否已经加载过
	/**
	 * An index into list, tag rows included. Case 10 updates the row at this index when the follow
	 * reply arrives, so it must still point at a SeedingRoom then.
	 */
	private int clickRoomSort;// 点击直播间位置
	private SeedingRoom room;// 点击直播间数据
	private RefreshReceiver freshReceiver;// 广播接收者
	private float postionDown;// 详情触屏位置
	private boolean timeRequested = false;// 是否请求过服务器时间
	/**
	 * The same instance is held by the adapter, so every change here needs notifyDataSetChanged
	 * before it shows. It mixes tag strings from Params, day heading strings and SeedingRoom rows.
	 */
	private ArrayList<Object> list = new ArrayList<Object>();// 首页直播间列表，包括标题数据
	private ArrayList<SeedingRoom> toDaySeeding = new ArrayList<SeedingRoom>();// 正在直播间数据
	private ArrayList<SeedingRoom> toDayPreSeeding = new ArrayList<SeedingRoom>();// 即将开始直播间数据
	private ArrayList<SeedingRoom> toDayHistory = new ArrayList<SeedingRoom>();// 已播出直播间数据
	private SeedingAdapter adapter;// 首页直播间数据适配器
	private MyApplication app;
	/**
	 * Collects preview heading strings and rooms while the seven-day chain runs. It is appended to
	 * list when nDay reaches 8.
	 */
	private ArrayList<Object> previewList = new ArrayList<Object>();// 保存未来七天信息
	/**
	 * The day offset of the next preview request, from 1 to 7. A value of 8 marks the chain as
	 * finished.
	 */
	private int nDay = 1;// 日期

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.home, null);
		app = (MyApplication) getActivity().getApplicationContext();
		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(false);

		listView = (XListView) homeLayout.findViewById(R.id.listView);
		adapter = new SeedingAdapter(getActivity(), list, handler);

		listView.setXListViewListener(this);
		listView.setAdapter(adapter);
		listView.hideFooter();

		freshReceiver = new RefreshReceiver();
		IntentFilter freshFilter = new IntentFilter(Params.REFRESHHOME);
		getActivity().registerReceiver(freshReceiver, freshFilter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns the view made in onCreate rather than inflating a new one.
		return homeLayout;
	}

	//读取本地缓存
	@SuppressWarnings("unchecked")
	public void loadCach() {
		ArrayList<SeedingRoom> tempList = (ArrayList<SeedingRoom>) SharedPreferenceHelper
				.readObject(getActivity(), "homeData");
		// The cache is the list as saved by saveCach, tag strings included, and replaces the rows
		// shown. Nothing happens when it is absent.
		if (tempList != null) {
			list.clear();
			list.addAll(tempList);
			// Case 11 then appends whatever the today groups hold and starts the preview chain
			// through message 12.
			handler.sendEmptyMessage(11);
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment. Every
	 * case below therefore runs on that thread, in the order the messages were sent.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Sent at the end of every getRoomDataByDate reply. onPause drops it if it is still
			// pending.
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				stopAction();
				break;
			case 1:
				getRoomDataByDate();
				break;
			// Clears the busy flag after a failed reply without touching the rows.
			case 17:
				loading = false;
				break;
			// A full reset before a new fetch. The "refresh" flag makes the later message 0 close
			// the pull-refresh header.
			case 2:// 刷新
				if (list != null) {
					list.clear();
				}
				nDay = 1;
				toDaySeeding.clear();
				toDayHistory.clear();
				toDayPreSeeding.clear();
				previewList.clear();
				flag = "refresh";
				adapter.notifyDataSetChanged();
				listView.hideFooter();
				getRoomDataByDate();
				break;
			// Rebuilds list from the stored groups and then flips hide. For example, with hide
			// true the rows become SEEDINGTAG, on-air, upcoming, HISTORYTAGTOP, aired rooms sorted
			// by SortByTime(2), HISTORYTAGBottom, then the previews. The on-air and upcoming
			// groups are not sorted again here, because case 11 already sorted them in place.
			case 18:
				list.clear();
				if (hide) {
					if (toDaySeeding.size() != 0
							|| toDayPreSeeding.size() != 0) {
						list.add(Params.SEEDINGTAG);
						list.addAll(toDaySeeding);
						list.addAll(toDayPreSeeding);
					}
					if (toDayHistory.size() != 0) {
						list.add(Params.HISTORYTAGTOP);
						Collections.sort(toDayHistory, new SortByTime(2));
						list.addAll(toDayHistory);
						list.add(Params.HISTORYTAGBottom);
					}
					// Until the seven-day chain ends, it adds the preview rows itself.
					if (previewList.size() != 0 && nDay >= 8) {
						list.addAll(previewList);
					}
					adapter.notifyDataSetChanged();
					listView.hideFooter();
					loading = false;
				} else {
					if (toDaySeeding.size() != 0
							|| toDayPreSeeding.size() != 0) {
						list.add(Params.SEEDINGTAG);
						list.addAll(toDaySeeding);
						list.addAll(toDayPreSeeding);
					}
					list.add(Params.HISTORYTAGTOP);
					// Until the seven-day chain ends, it adds the preview rows itself.
					if (previewList.size() != 0 && nDay >= 8) {
						list.addAll(previewList);
					}
					adapter.notifyDataSetChanged();
					listView.hideFooter();
					loading = false;
				}
				hide = !hide;
				break;
			// A toast appears only on the first load, when flag is empty. A "more" load just hides
			// the footer.
			case 4://请求无数据或数据获取失败
				if (Utils.isEmpty(flag)) {
					Utils.showToast(getActivity(), "未找到直播间哦~", false);
				} else if ("more".equals(flag)) {
					listView.hideFooter();
				}
				loading = false;
				break;
			// obj is the tapped room, arg2 its row index, and arg1 chooses the action: 0 follows,
			// any other value unfollows.
			case 5:
				room = (SeedingRoom) msg.obj;
				clickRoomSort = msg.arg2;
				int orderFlag = msg.arg1;// 订阅或取消订阅标识
				if (orderFlag == 0) {// 订阅
					orderRoom(true);
				} else {// 取消订阅
					orderRoom(false);
				}
				break;
			case 6://分享
				room = (SeedingRoom) msg.obj;
				IndexActivity.openShare(room);
				break;
			// Stores the room and its index, because the dialog's buttons read them when they are
			// clicked.
			case 7://打开“更多”，获取到直播间数据
				room = (SeedingRoom) msg.obj;
				clickRoomSort = msg.arg2;
				openMore();
				break;
			case 8://展示直播间详情
				showDetails();
				break;
			case 9:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			// The fan count is kept as a string. An empty count is taken as 0, so "12" becomes
			// "13" after a follow and "11" after an unfollow. The ORDER or ORDERCANCLE broadcast
			// then tells other screens about the change.
			case 10:
				boolean order = (Boolean) msg.obj;
				String fansCounter = ((SeedingRoom) list.get(clickRoomSort)).getFansCounter();
				int fans = 0;
				if (!Utils.isEmpty(fansCounter)) {
					fans = Integer.parseInt(fansCounter);
				}
				if (order) {
					((SeedingRoom) list.get(clickRoomSort)).setOrder(true);
					((SeedingRoom) list.get(clickRoomSort)).setFansCounter(
							(fans + 1) + "");
					getActivity().sendBroadcast(new Intent(Params.ORDER));
				} else {
					((SeedingRoom) list.get(clickRoomSort)).setOrder(false);
					((SeedingRoom) list.get(clickRoomSort)).setFansCounter(
							(fans - 1) + "");
					getActivity().sendBroadcast(
							new Intent(Params.ORDERCANCLE));
				}
				adapter.notifyDataSetChanged();
				listView.hideFooter();
				break;
			// Sorts the on-air rooms with SortByTime(1) and the upcoming rooms with SortByTime(0),
			// in place, and appends them. Aired rooms get only the top tag here, so they stay
			// hidden until message 18.
			case 11:// 列表加载本地缓存和网络数据
				if (toDaySeeding.size() != 0 || toDayPreSeeding.size() != 0) {
					list.add(Params.SEEDINGTAG);
					Collections.sort(toDaySeeding, new SortByTime(1));
					list.addAll(toDaySeeding);
					Collections.sort(toDayPreSeeding, new SortByTime(0));
					list.addAll(toDayPreSeeding);
				}
				if (toDayHistory.size() != 0) {
					list.add(Params.HISTORYTAGTOP);
				}
				adapter.notifyDataSetChanged();
				listView.hideFooter();
				loading = false;
				
				// Starts the seven-day preview chain after today's rows are shown.
				handler.sendEmptyMessage(12);
				
				// The guide broadcast is sent only while SharedPreferenceHelper reports the guide
				// as not yet shown.
				if(!SharedPreferenceHelper.getIndexGuide(getActivity())){
					getActivity().sendBroadcast(new Intent(Params.showIndexGuide));	
				}
				break;
			case 12:// 获取未来七天数据
				// This link in the seven-day chain runs after case 11 and after every
				// getPremireRoom callback, whether that day succeeded or failed. A failed day adds
				// nothing to previewList, and the chain still moves on.
				if (nDay < 8) {
					getPremireRoom();
				} else {
					list.addAll(previewList);
					adapter.notifyDataSetChanged();
					listView.hideFooter();
				}
				break;
			case 13:
				handler.post(moveRunnalbe);
				break;
			// obj is a JSONObject that holds the ImageView and the Bitmap as plain values. A
			// missing key or a wrong type is printed and ignored.
			case 14://异步加载图片
				try {
					JSONObject json = (JSONObject) msg.obj;
					ImageView img = (ImageView) json.get("img");
					Bitmap bm = (Bitmap) json.get("bitmap");
					img.setImageBitmap(bm);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Sent once by the receiver, guarded by timeRequested.
			case 15:// 获取服务器时间
				getServerTime();
				break;
			default:
				break;
			}
		};
	};
	
	Runnable moveRunnalbe = new Runnable() {
				@Override
				public void run() {
				}
			};

	Runnable fullScrollRunnalbe = new Runnable() {
				@Override
				public void run() {
				}
			};

	@SuppressLint("InflateParams")
	public void openMore() {// 点击直播间底部“更多”
		if (moreDialog == null) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					getActivity()).inflate(R.layout.more_dialog, null);
			Button tipBtn = (Button) view.findViewById(R.id.tipBtn);
			Button detailsBtn = (Button) view.findViewById(R.id.detailsBtn);

			tipBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A logged-out user goes to login, with IndexActivity stored as the screen to
					// return to.
					if (UserSet.getInstance().isLogin()) {
						startActivity(new Intent(getActivity(),
								ComplainActivity.class).putExtra("roomId",
								room.getId()));
					} else {
						app.setLastActivity(IndexActivity.class);
						startActivity(new Intent(getActivity(),
								LoginActivity.class));
					}
					moreDialog.dismiss();
				}
			});
			detailsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					moreDialog.dismiss();
					// The dialog closes first, then message 8 opens the details for the same room.
					handler.sendEmptyMessage(8);
				}
			});

			moreDialog = new Dialog(getActivity(), R.style.dialogStyle);
			moreDialog.setContentView(view);
			moreDialog.setCanceledOnTouchOutside(true);
		}
		if (moreDialog.isShowing()) {
			moreDialog.dismiss();
		} else {
			moreDialog.show();
		}
	}

	/**
	 * The local dialog hides the loading-dialog field of the same name. An intro of up to 100
	 * characters uses a fixed full-screen layout that closes on tap. A longer intro uses the
	 * scroll view instead.
	 */
	public void showDetails() {// 展示直播间详情
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.alert_dialog, null);

		// An animation from 0.9 to 0.9 with fillAfter keeps the whole view at 90% opacity.
		AlphaAnimation alpha = new AlphaAnimation(0.9f, 0.9f);
		alpha.setFillAfter(true);
		view.startAnimation(alpha);
		RelativeLayout dialogLayout2 = (RelativeLayout) view
				.findViewById(R.id.dialogLayout2);
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		String introStr = room.getIntro();
		if (introStr.length() <= 100) {
			scrollView.setVisibility(View.GONE);
			dialogLayout2.setVisibility(View.VISIBLE);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					app.getScreenWidth(), app.getScreenHeight());
			dialogLayout2.setLayoutParams(param);

			ImageView logoImg2 = (ImageView) view.findViewById(R.id.logoImg2);
			TextView titleTv2 = (TextView) view.findViewById(R.id.titleTv2);
			TextView introductionTv2 = (TextView) view
					.findViewById(R.id.introductionTv2);

			String picPath = room.getPicPath();
			if (!Utils.isEmpty(picPath)) {
				// Inserts "_head" before the last dot, so "img/a.jpg" becomes "img/a_head.jpg".
				String child = picPath.substring(0, picPath.lastIndexOf("."));
				String end = picPath.substring(picPath.lastIndexOf("."));
				picPath = child + "_head" + end;
				Utils.display(getActivity(), logoImg2, picPath,
						app.getDefaultProgram());
			} else {
				logoImg2.setImageBitmap(app.getDefaultProgram());
			}

			titleTv2.setText("直播间名称：" + room.getLivingRoomName());
			introductionTv2.setText("直播间简介：" + introStr);
			
			dialogLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
		} else {
			scrollView.setVisibility(View.VISIBLE);
			dialogLayout2.setVisibility(View.GONE);

			RelativeLayout dialogLayout = (RelativeLayout) view
					.findViewById(R.id.dialogLayout);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
					app.getScreenWidth(), app.getScreenHeight());
			dialogLayout.setLayoutParams(param);

			ImageView logoImg = (ImageView) view.findViewById(R.id.logoImg);
			TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
			TextView introductionTv = (TextView) view
					.findViewById(R.id.introductionTv);

			String picPath = room.getPicPath();
			if (!Utils.isEmpty(picPath)) {
				String child = picPath.substring(0, picPath.lastIndexOf("."));
				String end = picPath.substring(picPath.lastIndexOf("."));
				picPath = child + "_head" + end;
				Utils.display(getActivity(), logoImg, picPath,
						app.getDefaultProgram());
			} else {
				logoImg.setImageBitmap(app.getDefaultProgram());
			}

			titleTv.setText("直播间名称：" + room.getLivingRoomName());
			introductionTv.setText("直播间简介：" + introStr);

			// Closes the dialog only when the finger lifts or cancels at the same Y it touched
			// down at. Any drag keeps it open, and returning false lets the scroll view still
			// scroll.
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						postionDown = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL
							|| event.getAction() == MotionEvent.ACTION_UP) {
						float postionUp = event.getY();
						if (postionDown == postionUp) {
							dialog.dismiss();
						}
					}
					return false;
				}
			});
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending end-of-load message, so it will not close the loading dialog or the
		// refresh header after the pause.
		handler.removeMessages(0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Loads again when the fragment becomes visible with an empty list, but only after a first
		// list reply has come back and set hasLoad.
		if (hasLoad && isVisibleToUser) {
			if (list.size() == 0) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	// ----------------------------------------------------------------------------
	// 下拉刷新
	// ----------------------------------------------------------------------------
	@Override
	public void onRefresh() {
		// Clears FinalBitmap's memory cache before the reload, so images are loaded again.
		// Resetting hide means the next message 18 shows the aired rows.
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		System.gc();
		hide = true;
		handler.sendEmptyMessage(2);
	}

	@Override
	public void onLoadMore() {
	}

	/**
	 * Closes whichever indicator flag names. An empty flag closes neither.
	 */
	public void stopAction() {
		if ("refresh".equals(flag)) {
			listView.stopRefresh();
		} else if ("more".equals(flag)) {
			listView.stopLoadMore();
		}
	}

	// ----------------------------------------------------------------------------------
	// 注销广播接收者并保存首页直播间数据缓存
	// ----------------------------------------------------------------------------------
	public void saveCach() {// 保存缓存
		if (getActivity() != null) {
			// Setting the field to null stops onDestroy from unregistering the receiver a second
			// time.
			getActivity().unregisterReceiver(freshReceiver);
			freshReceiver = null;
		}
		// An empty list is not saved, so the cache from an earlier save stays in place.
		if (list != null && list.size() != 0) {
			SharedPreferenceHelper.saveObject(getActivity(), list, "homeData");
		}
	}

	// ----------------------------------------------------------------------------------
	// 获取直播间列表
	// ----------------------------------------------------------------------------------
	public void getRoomDataByDate() {
		// While a request is in flight, a second call only closes the indicator and returns.
		if (loading) {
			stopAction();
			return;
		}
		// Rooms are appended to the three today groups without clearing them, so callers clear the
		// groups first, as case 2 and the receiver do. Every outcome ends by setting hasLoad and
		// sending message 0.
		Handler roomDataHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray array = json.optJSONArray("data");
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.optJSONObject(i);
									SeedingRoom room = new SeedingRoom();
									room.setLiveFlag(data.optBoolean("liveFlag"));
									room.setPicPath(data.optString("lirmPicPath"));
									room.setLivingRoomName(data
											.optString("lirmName"));
									room.setId(data.optString("lirmId"));
									room.setProgramPicPath(data
											.optString("programPicPath"));
									room.setFansCounter(data.optString("fansNum"));
									room.setLisenterCounter(data
											.optString("onlineNum"));
									room.setRemarkCounter(data
											.optString("remarkNum"));
									room.setOrder(data.optBoolean("isRss"));
									room.setIntro(data.optString("lirmIntro"));
									room.setLastTime(data.optString("lastTime"));
									room.setPremiereTime(data
											.optString("cardLiveTime"));
									room.setCardStatus(data
											.optString("cardStatus"));
									// 节目信息
									ProgramInfo program = new ProgramInfo();
									program.setId(data.optString("programId"));
									program.setName(data.optString("programName"));
									program.setGuest(data.optString("programGuest"));
									program.setPresenter(data
											.optString("programPresenter"));
									program.setProgramIntro(data
											.optString("programIntro"));
									program.setLiveEndTime(data
											.optString("liveEndTime"));
									program.setLiveStartTime(data
											.optString("liveStartTime"));
									program.setProgramNo(data.optInt("programNo"));
									program.setStatus(data.optString("status"));
									room.setProgram(program);
									room.setCreaterId(data.optString("userId"));
									room.setNickName(data.optString("userName"));
									String headPic = data.optString("headPath");
									if (!Utils.isEmpty(headPic)) {
										room.setCreaterPicPath(headPic);
									} else {
										room.setCreaterPicPath("");
									}

									// A room with a program id is on air. With no program id: no
									// lastTime means upcoming, a lastTime that Utils.isToday
									// accepts means aired today, and any other lastTime means
									// upcoming.
									if (!Utils.isEmpty(room.getProgram().getId())) {
										toDaySeeding.add(room);
									} else {
										String lastTimeStr = room.getLastTime();
										if (Utils.isEmpty(lastTimeStr)) {
											toDayPreSeeding.add(room);
										} else {
											long lastTime = Long
													.parseLong(lastTimeStr);
											if (Utils.isToday(lastTime)) {
												toDayHistory.add(room);
											} else {
												toDayPreSeeding.add(room);
											}
										}
									}
								}
								handler.sendEmptyMessage(11);
							} else {
								handler.sendEmptyMessage(4);
								Log.i("msg", "获取直播间无数据：" + responseStr);
							}
						} else if (Utils.isEmpty(code)) {
							loading = false;
							getActivity().sendBroadcast(
									new Intent(Params.CHANGETOWITHOUTNAME));
						} else {
							handler.sendEmptyMessage(17);
							Log.e("msg", "首页获取直播间列表信息失败：" + responseStr);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(17);
						e.printStackTrace();
					}
				} else {
					// Any failure text that contains "502" also shows a server-error toast before
					// the usual failure messages.
					if (msg.obj.toString().contains("502")) {
						Utils.showToast(getActivity(), "服务器掉链子了", false);
					}
					handler.sendEmptyMessage(17);
					handler.sendEmptyMessage(4);
					Log.e("msg", "首页获取直播间列表信息失败：" + msg.obj.toString());
				}
				hasLoad = true;
				handler.sendEmptyMessage(0);
			};
		};
		// Set before the thread starts, so a call made before the reply arrives returns early.
		loading = true;
		String url = Params.URLHEAD + "/liveRoom/list?userId="
				+ UserSet.getInstance().getUserId() + "&account_id="
				+ UserSet.getInstance().getAccountId();
		new SendThread(roomDataHandler, url, "get").start();
	}

	// ----------------------------------------------------------------------------------
	// 获取未来七天数据加载
	// ----------------------------------------------------------------------------------
	public void getPremireRoom() {
		// Captured at call time because the reply callback changes nDay. The heading and the
		// currTime query both use the same day offset.
		final String ndayStr = Utils.getNextDayDateStr(nDay) + "节目预告";
		Handler roomDataHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				// Every branch, on success, empty data, error code, parse failure or network
				// failure, sends message 12, so one failed day never stops the chain.
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray array = json.optJSONArray("data");
							if (array != null && array.length() > 0) {
								// A day's heading string goes into previewList only when that day has
								// rooms, so empty days leave no heading. Each day's rooms follow
								// their heading, sorted with SortByTime(0).
								previewList.add(ndayStr);
								ArrayList<SeedingRoom> tempList = new ArrayList<SeedingRoom>();
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.optJSONObject(i);
									SeedingRoom room = new SeedingRoom();
									// Preview rows are marked not live and as premieres, unlike
									// the rooms from the today list.
									room.setLiveFlag(false);
									room.setPicPath(data
											.optString("lirmPicPath"));
									room.setLivingRoomName(data
											.optString("lirmName"));
									room.setId(data.optString("lirmId"));
									room.setProgramPicPath(data
											.optString("programPicPath"));
									room.setFansCounter(data
											.optString("fansNum"));
									room.setLisenterCounter(data
											.optString("onlineNum"));
									room.setRemarkCounter(data
											.optString("remarkNum"));
									room.setOrder(data.optBoolean("isRss"));
									room.setIntro(data.optString("lirmIntro"));
									room.setLastTime(data.optString("lastTime"));
									room.setPremiereTime(data
											.optString("cardLiveTime"));
									room.setCardStatus(data
											.optString("cardStatus"));
									room.setPremie(true);
									// 节目信息
									ProgramInfo program = new ProgramInfo();
									program.setId(data.optString("programId"));
									program.setName(data.optString("programName"));
									program.setGuest(data
											.optString("programGuest"));
									program.setPresenter(data
											.optString("programPresenter"));
									program.setProgramIntro(data
											.optString("programIntro"));
									program.setLiveEndTime(data
											.optString("liveEndTime"));
									program.setLiveStartTime(data
											.optString("liveStartTime"));
									program.setProgramNo(data
											.optInt("programNo"));
									program.setStatus(data.optString("status"));
									room.setProgram(program);
									room.setCreaterId(data.optString("userId"));
									room.setNickName(data.optString("userName"));
									String headPic = data.optString("headPath");
									if (!Utils.isEmpty(headPic)) {
										room.setCreaterPicPath(headPic);
									} else {
										room.setCreaterPicPath("");
									}
									tempList.add(room);
								}
								// Each day's rooms are sorted on their own, so the days stay in
								// request order.
								Collections.sort(tempList, new SortByTime(0));
								previewList.addAll(tempList);
								handler.sendEmptyMessage(12);
							} else {
								handler.sendEmptyMessage(12);
								Log.i("msg", "获取直播间无数据：" + responseStr);
							}
						} else {
							handler.sendEmptyMessage(12);
							Log.e("msg", "首页获取直播间列表信息失败：" + responseStr);
						}
					} catch (Exception e) {
						handler.sendEmptyMessage(12);
						e.printStackTrace();
					}
				} else {
					handler.sendEmptyMessage(12);
					Log.e("msg", "首页获取直播间列表信息失败：" + msg.obj.toString());
				}
				// nDay is bumped before message 12 is handled, because this callback and the main
				// handler share the main looper. So each pass of case 12 sees the next day:
				// requests go out for nDay 1 to 7, and at nDay 8 the collected previewList is appended to
				// list.
				nDay++;
			};
		};
		String url = Params.URLHEAD + "/liveRoom/list?userId="
				+ UserSet.getInstance().getUserId() + "&account_id="
				+ UserSet.getInstance().getAccountId() + "&currTime="
				+ Utils.getNextDayTimeMillis(nDay);
		new SendThread(roomDataHandler, url, "get").start();
	}

	// ------------------------------------------------------------
	// 关注或取消关注
	// ------------------------------------------------------------
	public void orderRoom(final boolean order) {
		Handler orderHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == Params.SUCCESS) {
					Message ms = handler.obtainMessage();
					String responsStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responsStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							ms.obj = order;
							ms.what = 10;
							ms.sendToTarget();
							Log.i("msg", order ? "订阅成功" : "订阅失败");
						} else {
							Log.e("msg", "订阅操作失败");
						}
					} catch (Exception e) {
					}
				} else {
					Log.e("msg", "订阅操作失败:" + msg.obj.toString());
				}
				handler.sendEmptyMessage(9);
			};
		};
		String url = "";
		// The follow and unfollow endpoints take the same query parameters.
		if (order) {// 订阅
			url = Params.URLHEAD + "/liveRoom/doOneRss?liveRoomId="
					+ room.getId() + "&userId="
					+ UserSet.getInstance().getUserId() + "&account_id="
					+ UserSet.getInstance().getAccountId();
		} else {// 取消订阅
			url = Params.URLHEAD + "/liveRoom/unRss?liveRoomId="
					+ room.getId() + "&userId="
					+ UserSet.getInstance().getUserId() + "&account_id="
					+ UserSet.getInstance().getAccountId();
		}
		// The four-argument form is used for POST, with null as its last argument.
		new SendThread(orderHandler, url, "post", null).start();
	}

	// -------------------------------------------------------------------------------------------
	// 获取服务器时间
	// -------------------------------------------------------------------------------------------
	public void getServerTime() {
		// On code "1", the server's systemTime is turned into a difference from local time by
		// Utils.getTimeDifference and stored in UserSet. Any failure leaves the stored difference
		// as it was.
		Handler getTimeHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							long systemTime = json.optJSONObject("data")
									.optLong("systemTime");
							UserSet.getInstance().setTimeDifference(
									Utils.getTimeDifference(systemTime));
							Log.i("msg", "服务器时间差："
									+ UserSet.getInstance().getTimeDifference());
						} else {
							Log.e("msg", "获取服务器时间失败：" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取服务器时间失败：" + msg.obj.toString());
				}
			}
		};
		String url = Params.URLHEAD + "/common/systemTime";
		new SendThread(getTimeHandler, url, "get").start();
	}

	/**
	 * Offline, detected by an empty network type, it shows the cache. Online, it clears every
	 * group and the preview state and fetches again, but leaves flag as it was.
	 */
	class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String netWorkType = Utils.getNetWorkInfo(getActivity());
			if (TextUtils.isEmpty(netWorkType)) {
				loadCach();
			} else {
				nDay = 1;
				if (list != null) {
					list.clear();
				}
				toDaySeeding.clear();
				toDayHistory.clear();
				toDayPreSeeding.clear();
				previewList.clear();
				adapter.notifyDataSetChanged();
				listView.hideFooter();
				// The server time is asked for only once per fragment instance.
				if (!timeRequested) {
					timeRequested = true;
					handler.sendEmptyMessage(15);
				}
				getRoomDataByDate();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped when saveCach has already unregistered the receiver and set the field to null.
		if (freshReceiver != null) {
			getActivity().unregisterReceiver(freshReceiver);
		}
	}

}
