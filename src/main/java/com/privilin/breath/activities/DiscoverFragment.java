/*
 * Shows a paged list of live rooms fetched from the server, filtered by a hot-label tag and a
 * weekday chip, and lets the user subscribe, share, report or read a room's details. Every network
 * result arrives on a per-request Handler, which parses JSON into the shared list or tagsList and
 * then posts a numbered message to the central Handler hand, which does all view updates. The
 * fields page, flag and loading are shared by refresh, load-more and filter changes, so they must
 * be reset together before getDiscoverData runs. A broadcast receiver reloads everything on
 * demand, and saveCach/loadCach keep the last rows and tags for offline use.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.DiscoverAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.entities.Tags;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyTags;
import com.privilin.breath.widget.XListView;

import java.util.ArrayList;
import java.util.Calendar;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoverFragment extends Fragment implements XListView.IXListViewListener {

	private MyApplication app;
	private LoadingDialog dialog;
	private View layout;
	private XListView discoverListView;
	private DiscoverAdapter adapter;
	/**
	 * This same list instance is given to DiscoverAdapter, so clear/add here change the adapter's
	 * data directly and must be followed by notifyDataSetChanged (message 1, 2 or 4).
	 */
	private ArrayList<SeedingRoom> list = new ArrayList<SeedingRoom>();
	/**
	 * Zero-based page index sent to the server; onLoadMore increments it before the request, and
	 * it is rolled back when a load-more is dropped or returns no rows.
	 */
	private int page = 0;
	/**
	 * Page size sent to the server and also the footer threshold: with fewer than 10 rows the
	 * load-more footer is hidden.
	 */
	private int size = 10;
	/**
	 * Either "refresh" or "more" once the user acts; it decides which XListView indicator
	 * stopAction stops and whether an empty or dropped load-more rolls page back.
	 */
	private String flag = "";
	private Dialog moreDialog;
	/**
	 * Set just before a discover request starts and cleared by message 0; while set,
	 * getDiscoverData sends nothing.
	 */
	private boolean loading = false;
	/**
	 * Keeps getHotLabels to one request at a time; cleared in its response handler on every
	 * outcome.
	 */
	private boolean loadingTag = false;
	/**
	 * Becomes true after the first discover response of any outcome, which stops
	 * setUserVisibleHint from fetching again.
	 */
	private boolean hasLoad = false;

	private RelativeLayout tagsLayout;
	private boolean hide = true;
	private LinearLayout tagContentLayout;
	/**
	 * Measured width of expandImg; used as the tag row's right margin and passed to MyTags.
	 */
	private int width;
	private ArrayList<Tags> tagsList = new ArrayList<Tags>();// 热门标签集合
	private ImageView expandImg;
	private TextView collapseTv;// 标签显示和隐藏的图标
	private CheckedTextView weekAll;
	/**
	 * weeks[i] is bound to the view weekIds[i]; their labels are rotated by initWeekSort so the
	 * first chip is today.
	 */
	private CheckedTextView weeks[] = new CheckedTextView[7];
	/**
	 * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one (SUNDAY is 1).
	 */
	private String weekStr[] = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };
	private int weekIds[] = { R.id.weekTv0, R.id.weekTv1, R.id.weekTv2, R.id.weekTv3, R.id.weekTv4,
			R.id.weekTv5, R.id.weekTv6 };
	private MyTags myTag;

	private CheckedTextView currentTv;
	private int normalColor;
	private int checkedColor;
	private int cycleNo = -1;// 默认为-1，不传值，查询所有的周期
	/**
	 * Empty means no labelId parameter is sent; replaced from msg.obj by message 10.
	 */
	private String labelId = "";
	/**
	 * The room last picked through message 3 or 7; the share, report and details actions read it
	 * when they run.
	 */
	private SeedingRoom room;
	/**
	 * Y of the last ACTION_DOWN in the long-intro scroll view, compared on release to tell a tap
	 * from a scroll.
	 */
	private float postionDown;

	private ImageView searchImg;
	private RefreshReceiver freshReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is cast to MyApplication; it supplies screen size and the
		// default image.
		app = (MyApplication) getActivity().getApplicationContext();
		// The layout is inflated here rather than in onCreateView, so every view exists before the
		// first message or broadcast reaches hand; onCreateView just returns it.
		layout = LayoutInflater.from(getActivity()).inflate(R.layout.discover, null);
		dialog = new LoadingDialog(getActivity());
		// Not cancelable by the user; message 0 is what dismisses it.
		dialog.setCancelable(false);
		
		checkedColor = getResources().getColor(R.color.whiteText);
		normalColor = getResources().getColor(R.color.conmentText);
		weekAll = (CheckedTextView) layout.findViewById(R.id.weekAll);
		weekAll.setOnClickListener(new MyOnClickListener(weekAll));
		for (int i = 0; i < weeks.length; i++) {
			weeks[i] = (CheckedTextView) layout.findViewById(weekIds[i]);
			weeks[i].setOnClickListener(new MyOnClickListener(weeks[i]));
		}
		// Starting with weekAll as the current chip means the first day click resets weekAll's
		// color and check state.
		currentTv = weekAll;
		initWeekSort();

		tagContentLayout = (LinearLayout) layout.findViewById(R.id.tagContentLayout);
		expandImg = (ImageView) layout.findViewById(R.id.img1);
		expandImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// While hidden, message 14 shows collapseTv in place of expandImg. The flag flips after myTag
				// toggles, so both icons share one state.
				if (hide) {
					hand.sendEmptyMessage(14);
				} else {
					hand.sendEmptyMessage(13);
				}
				myTag.showOrHide();
				hide = !hide;
			}
		});
		collapseTv = (TextView) layout.findViewById(R.id.img2);
		// Same toggle as expandImg, so either icon collapses or expands the tags and keeps hide in
		// step.
		collapseTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (hide) {
					hand.sendEmptyMessage(14);
				} else {
					hand.sendEmptyMessage(13);
				}
				myTag.showOrHide();
				hide = !hide;
			}
		});

		// Giving the tag row a right margin equal to the icon's width keeps the tags from running
		// under the expand icon.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tagContentLayout.getLayoutParams();
		width = Utils.measureWidth(expandImg);
		lp.rightMargin = width;
		tagContentLayout.setLayoutParams(lp);

		tagsLayout = (RelativeLayout) layout.findViewById(R.id.tagsLayout);
		searchImg = (ImageView) layout.findViewById(R.id.searchImg);
		searchImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), SearchActivity.class));
			}
		});
		discoverListView = (XListView) layout.findViewById(R.id.discoverListView);
		// hand is passed in so the adapter can post into this fragment's message switch.
		adapter = new DiscoverAdapter(list, getActivity(), hand);
		discoverListView.setXListViewListener(this);
		discoverListView.setAdapter(adapter);
		discoverListView.hideFooter();
		
		// Registered on the activity here and unregistered either in saveCach or in onDestroy,
		// whichever runs first.
		freshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Params.REFRESHDISCOVER);
		filter.addAction(Params.ORDER);
		filter.addAction(Params.ORDERCANCLE);
		getActivity().registerReceiver(freshReceiver, filter);
	}
	
	public void initWeekSort(){
		// The stored time difference is scaled by 1000L to milliseconds and added to the device
		// clock before the weekday is read.
		long time = System.currentTimeMillis()+UserSet.getInstance().getTimeDifference()*1000L;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		for (int i = 0; i < weeks.length; i++) {
			// Example: on a Wednesday weekDay is 4, so weeks[0] gets weekStr[3] "周三" and weeks[6]
			// gets weekStr[(6+4-1)%7] = weekStr[2] "周二".
			weeks[i].setText(weekStr[(i+weekDay-1)%7]);
		}
	}

	/**
	 * Falls back to data stored by saveCach, which replaces the rows and tags shown.
	 */
	public void loadCach() {
		// readObject returns a plain Object; a null result leaves the current rows untouched.
		Object data = SharedPreferenceHelper.readObject(getActivity(), "discoverData");
		@SuppressWarnings("unchecked")
		ArrayList<SeedingRoom> tempList = (ArrayList<SeedingRoom>) data;
		if (tempList != null) {
			list.clear();
			list.addAll(tempList);
			hand.sendEmptyMessage(1);
		}

		data = SharedPreferenceHelper.readObject(getActivity(), "tagList");
		@SuppressWarnings("unchecked")
		ArrayList<Tags> tempTaglist = (ArrayList<Tags>) data;
		if (tempTaglist != null) {
			tagsList.clear();
			tagsList.addAll(tempTaglist);
			// Message 12 rebuilds the tag row from the restored list.
			hand.sendEmptyMessage(12);
		}

	}

	/**
	 * All three registered actions are handled the same way: reload from cache when offline,
	 * otherwise restart both fetches from page 0.
	 */
	class RefreshReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty network type is taken as no connection.
			String netWorkType = Utils.getNetWorkInfo(getActivity());
			if (TextUtils.isEmpty(netWorkType)) {// 判断网络连接是否中断
				loadCach();
			}else{
				page = 0;
				flag = "refresh";
				if (list != null) {
					list.clear();
				}
				if (tagsList.size()!=0) {
					tagsList.clear();
					// Tag views are removed along with the list so the next message 12 does not
					// stack a second set.
					tagContentLayout.removeAllViews();
				}
				getHotLabels();
				// If a discover request is already in flight, this call sends nothing, since flag
				// is now "refresh".
				getDiscoverData();
			}
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (freshReceiver != null) {
			getActivity().unregisterReceiver(freshReceiver);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return layout;
	}

	public void getHotLabels() {
		if (!loadingTag) {
			Handler labelHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == Params.SUCCESS) {

						// Cleared again on success in case tags were added between the request and
						// this response.
						if (tagsList.size()!=0) {
							tagsList.clear();
							tagContentLayout.removeAllViews();
						}
						String responseStr = msg.obj.toString();
						try {
							JSONObject json = new JSONObject(responseStr);
							String code = json.optString("code");
							if ("1".equals(code)) {
								JSONArray array = json.optJSONObject("data").optJSONArray("content");
								if (array != null && array.length() > 0) {
									// An "all" entry with an empty id is put first; an empty id
									// used as labelId leaves the labelId parameter out of the
									// query.
									Tags tagItem = new Tags();
									tagItem.setId("");
									tagItem.setClassify("全部");
									tagsList.add(tagItem);
									for (int i = 0; i < array.length(); i++) {
										JSONObject jo = array.optJSONObject(i);
										Tags tag = new Tags();
										tag.setId(jo.optString("id"));
										tag.setClassify(jo.optString("name"));
										tagsList.add(tag);
									}
								}
								// Sent even when the array is empty; tagsList is then empty and
								// message 12 hides tagsLayout.
								hand.sendEmptyMessage(12);
								Log.i("msg", "获取热门标签成功：" + responseStr);
							} else {
								Log.e("msg", "获取热门标签失败：" + responseStr);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("msg", "处理热门标签异常：" + e.getMessage() + "," + responseStr);
						}
					} else {
						Log.e("msg", "获取热门标签失败：" + msg.obj.toString());
					}
					loadingTag = false;
					// Message 0 is the shared finish step: it dismisses the loading dialog, clears
					// loading and stops the pull indicator.
					hand.sendEmptyMessage(0);
				}
			};
			loadingTag = true;
			// Always asks for the first 50 hot labels in a single page.
			String url = Params.URLHEAD + "/label/findHotLabels?page=0&size=50" + "&account_id="
					+ UserSet.getInstance().getAccountId();
			new SendThread(labelHandler, url, "get").start();
		}
	}

	public void getDiscoverData() {
		// While a request is in flight, a load-more undoes its page++ so the same page is asked
		// for next time; any other call is simply dropped.
		if (loading) {// 解决上接加载刷新数据太快时，页数的错乱
			if ("more".equals(flag))
				page--;
		} else {
			Handler disCoverHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == Params.SUCCESS) {

						String responseStr = msg.obj.toString();
						try {
							JSONObject json = new JSONObject(responseStr);
							String code = json.optString("code");
							if ("1".equals(code)) {
								JSONArray array = json.optJSONArray("data");
								if (array != null && array.length() > 0) {
									// Rows are appended; callers that want a fresh list clear it
									// before calling.
									for (int i = 0; i < array.length(); i++) {
										JSONObject data = array.optJSONObject(i);
										SeedingRoom room = new SeedingRoom();
										room.setLiveFlag(data.optBoolean("liveFlag"));
										room.setPicPath(data.optString("lirmPicPath"));
										room.setLivingRoomName(data.optString("lirmName"));
										room.setId(data.optString("lirmId"));
										room.setProgramPicPath(data.optString("programPicPath"));
										room.setFansCounter(data.optString("fansNum"));
										room.setLisenterCounter(data.optString("onlineNum"));
										room.setRemarkCounter(data.optString("remarkNum"));
										room.setOrder(data.optBoolean("isRss"));
										room.setIntro(data.optString("lirmIntro"));
										room.setLastTime(data.optString("lastTime"));
										room.setPremiereTime(data.optString("cardLiveTime"));
										room.setCardStatus(data.optString("cardStatus"));

										ProgramInfo program = new ProgramInfo();
										program.setId(data.optString("programId"));
										program.setName(data.optString("programName"));
										program.setGuest(data.optString("programGuest"));
										program.setPresenter(data.optString("programPresenter"));
										program.setProgramIntro(data.optString("programIntro"));
										program.setLiveEndTime(data.optString("liveEndTime"));
										program.setLiveStartTime(data.optString("liveStartTime"));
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
										list.add(room);
									}
									hand.sendEmptyMessage(1);
								} else {
									// An empty first page clears the list, e.g. when a label or
									// weekday filter has no rooms.
									if (page == 0) {
										list.clear();
									}
									// Message 2 rolls page back for a load-more, updates the list
									// and then runs message 0.
									hand.sendEmptyMessage(2);
									Log.i("msg", "获取直播间无数据：" + responseStr);
								}
							} else {
								Log.e("msg", "获取发现信息失败：" + responseStr);
							}
						} catch (Exception e) {
							Log.e("msg", "处理发现信息异常：" + responseStr + "异常信息：" + e.getMessage());
						}

					} else {
						Log.e("msg", "获取发现信息失败：" + msg.obj.toString());
					}
					// Set whether the request succeeded or failed, so setUserVisibleHint fetches
					// at most until the first response.
					hasLoad = true;
					hand.sendEmptyMessage(0);
				}
			};
			// Set before the thread starts so a second call made meanwhile is refused.
			loading = true;
			// Example with page 0, no label and cycleNo 3:
			// query?userId=U&page=0&size=10&account_id=A&cycleNo=3.
			String url = Params.URLHEAD + "/liveRoom/query?userId=" + UserSet.getInstance().getUserId() + "&page="
					+ page + "&size=" + size + "&account_id=" + UserSet.getInstance().getAccountId()
					+ (Utils.isEmpty(labelId) ? "" : "&labelId=" + labelId)+(cycleNo == -1 ? "" : "&cycleNo=" + cycleNo);
			new SendThread(disCoverHandler, url, "get").start();
		}
	}

	/**
	 * index is the row's position in list; message 4 uses it to update that row once the server
	 * confirms.
	 */
	public void orderRoom(final boolean order, String roomId, final int index) {
		Handler orderHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					// The message is only sent when the server returns code "1"; otherwise the row
					// is left as it was.
					Message ms = hand.obtainMessage();
					String responsStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responsStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							ms.arg1 = index;
							ms.obj = order;
							ms.what = 4;
							ms.sendToTarget();
						} else {
							Log.e("msg", "订阅操作失败");
						}
					} catch (Exception e) {
					}
				} else {
					Log.e("msg", "订阅操作失败:" + msg.obj.toString());
				}
				// Sent on every outcome, which dismisses the dialog shown below.
				hand.sendEmptyMessage(0);
			}
		};
		// Shown before the request and dismissed by message 0 when the response handler finishes.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		String url;
		if (order) {// 订阅
			url = Params.URLHEAD + "/liveRoom/doOneRss?liveRoomId=" + roomId + "&userId="
					+ UserSet.getInstance().getUserId() + "&account_id=" + UserSet.getInstance().getAccountId();
		} else {// 取消
			url = Params.URLHEAD + "/liveRoom/unRss?liveRoomId=" + roomId + "&userId="
					+ UserSet.getInstance().getUserId() + "&account_id=" + UserSet.getInstance().getAccountId();
		}
		// Sent as a POST with a null body; all parameters are in the URL.
		new SendThread(orderHandler, url, "post", null).start();

	}

	@SuppressLint("InflateParams")
	public void openMore() {
		// Built once and reused; its listeners read the room field at click time, so they act on
		// the most recently picked room.
		if (moreDialog == null) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.more_dialog, null);
			Button shareBtn = (Button) view.findViewById(R.id.shareBtn);
			Button tipBtn = (Button) view.findViewById(R.id.tipBtn);
			Button detailsBtn = (Button) view.findViewById(R.id.detailsBtn);
			View lineTv = view.findViewById(R.id.lineTv);

			shareBtn.setVisibility(View.VISIBLE);
			lineTv.setVisibility(View.VISIBLE);

			shareBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hand.sendEmptyMessage(8);
					moreDialog.dismiss();
				}
			});

			tipBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (UserSet.getInstance().isLogin()) {
						startActivity(new Intent(getActivity(), ComplainActivity.class).putExtra("roomId",
								room.getId()));
					} else {
						// Records IndexActivity before opening LoginActivity when the user is not
						// logged in.
						app.setLastActivity(IndexActivity.class);
						startActivity(new Intent(getActivity(), LoginActivity.class));
					}
					moreDialog.dismiss();
				}
			});

			detailsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
					hand.sendEmptyMessage(9);
				}
			});

			moreDialog = new Dialog(getActivity(), R.style.dialogStyle);
			moreDialog.setContentView(view);
			moreDialog.setCanceledOnTouchOutside(true);
		}
		// Each call toggles the dialog: a second message 7 while it is open closes it.
		if (moreDialog.isShowing()) {
			moreDialog.dismiss();
		} else {
			moreDialog.show();
		}
	}

	public void showDetails() {
		final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.alert_dialog, null);
		// A 0.9-to-0.9 animation with fillAfter holds the view at 90% opacity.
		AlphaAnimation alpha = new AlphaAnimation(0.9f, 0.9f);
		alpha.setFillAfter(true);
		view.startAnimation(alpha);
		RelativeLayout dialogLayout2 = (RelativeLayout) view.findViewById(R.id.dialogLayout2);
		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
		String introStr = room.getIntro();
		// Intros of up to 100 characters use the fixed layout; longer ones use the scrolling
		// layout.
		if (introStr.length() <= 100) {
			scrollView.setVisibility(View.GONE);
			dialogLayout2.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(app.getScreenWidth(), app
					.getScreenHeight());
			dialogLayout2.setLayoutParams(param);

			ImageView logoImg2 = (ImageView) view.findViewById(R.id.logoImg2);
			TextView titleTv2 = (TextView) view.findViewById(R.id.titleTv2);
			TextView introductionTv2 = (TextView) view.findViewById(R.id.introductionTv2);
			String picPath = room.getPicPath();
			if (!Utils.isEmpty(picPath)) {
				// Inserts "_head" before the extension, e.g. "a/b.jpg" becomes "a/b_head.jpg".
				String child = picPath.substring(0, picPath.lastIndexOf("."));
				String end = picPath.substring(picPath.lastIndexOf("."));
				picPath = child + "_head" + end;
				Utils.display(getActivity(), logoImg2, picPath, app.getDefaultProgram());
			} else {
				logoImg2.setImageBitmap(app.getDefaultProgram());
			}
			titleTv2.setText("直播间名称：" + room.getLivingRoomName());
			introductionTv2.setText("直播间简介：" + introStr);
			// In the short layout a tap anywhere closes the dialog.
			dialogLayout2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		} else {
			scrollView.setVisibility(View.VISIBLE);
			dialogLayout2.setVisibility(View.GONE);
			RelativeLayout dialogLayout = (RelativeLayout) view.findViewById(R.id.dialogLayout);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(app.getScreenWidth(), app.getScreenHeight());
			dialogLayout.setLayoutParams(param);
			ImageView logoImg = (ImageView) view.findViewById(R.id.logoImg);
			TextView titleTv = (TextView) view.findViewById(R.id.titleTv);
			TextView introductionTv = (TextView) view.findViewById(R.id.introductionTv);
			String picPath = room.getPicPath();
			if (!Utils.isEmpty(picPath)) {
				String child = picPath.substring(0, picPath.lastIndexOf("."));
				String end = picPath.substring(picPath.lastIndexOf("."));
				picPath = child + "_head" + end;
				Utils.display(getActivity(), logoImg, picPath, app.getDefaultProgram());
			} else {
				logoImg.setImageBitmap(app.getDefaultProgram());
			}
			titleTv.setText("直播间名称：" + room.getLivingRoomName());
			introductionTv.setText("直播间简介：" + introStr);
			scrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						postionDown = event.getY();
					} else if (event.getAction() == MotionEvent.ACTION_CANCEL
							|| event.getAction() == MotionEvent.ACTION_UP) {
						float postionUp = event.getY();
						// Equal Y on press and release counts as a tap and closes the dialog;
						// returning false lets the scroll view still scroll.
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
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// isVisibleToUser is not checked, so the first call with either value fetches page 0 if
		// nothing has loaded yet and a network is present.
		if (!hasLoad && !Utils.isEmpty(Utils.getNetWorkInfo(getActivity()))) {// 尚未获取过数据且网络可用时
			page = 0;
			flag = "refresh";
			if (list != null) {
				list.clear();
			}
			getDiscoverData();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void saveCach() {
		if (getActivity()!=null) {
			// Unregistering here and nulling the field stops onDestroy from unregistering the same
			// receiver a second time, which Android rejects.
			getActivity().unregisterReceiver(freshReceiver);
			freshReceiver = null;
		}
		
		// Only non-empty lists are saved, so an empty list leaves the earlier cache in place; the
		// keys must match those in loadCach.
		if (list != null && list.size() != 0) {
			SharedPreferenceHelper.saveObject(getActivity(), list, "discoverData");
		}

		if (tagsList != null && tagsList.size() != 0) {
			SharedPreferenceHelper.saveObject(getActivity(), tagsList, "tagList");
		}

	}

	/**
	 * Central UI message switch; every update to list, tags and dialogs runs here on the main
	 * thread.
	 */
	Handler hand = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				loading = false;
				stopAction();
				break;
			case 1:
				adapter.notifyDataSetChanged();
				// Example: 20 rows after two pages shows the footer; 7 rows hides it.
				if (list.size() < size) {
					discoverListView.hideFooter();
				} else
					discoverListView.showFooter();
				break;
			case 2:
				if ("more".equals(flag))
					page--;
				if (list.size() < size) {
					discoverListView.hideFooter();
				}
				adapter.notifyDataSetChanged();
				hand.sendEmptyMessage(0);
				break;
			case 3:
				room = (SeedingRoom) msg.obj;

				String roomId = room.getId();
				int orderFlag = msg.arg1;
				int position = msg.arg2;
				// arg1 of 0 subscribes and any other value unsubscribes; arg2 carries the row
				// position and obj the room.
				if (orderFlag == 0) {// 订阅
					orderRoom(true, roomId, position);
				} else {
					orderRoom(false, roomId, position);
				}
				break;
			case 4:
				boolean order = (Boolean) msg.obj;
				int index = msg.arg1;
				// Flips the row's subscribed state and moves its fan count by one; an empty count
				// is read as 0, so "12" becomes "13" on subscribe.
				list.get(index).setOrder(order);
				int fans = 0;
				String fansStr = list.get(index).getFansCounter();
				if (!Utils.isEmpty(fansStr)) {
					fans = Integer.parseInt(fansStr);
				}
				if (order) {
					list.get(index).setFansCounter((fans + 1) + "");
				} else {
					list.get(index).setFansCounter((fans - 1) + "");
				}
				adapter.notifyDataSetChanged();
				if (list.size() < size) {
					discoverListView.hideFooter();
				} else {
					discoverListView.showFooter();
				}

				// Tells other screens that a subscription changed.
				getActivity().sendBroadcast(new Intent(Params.REFRESHORDER));
				break;
			case 7:
				room = (SeedingRoom) msg.obj;
				openMore();
				break;
			case 8:
				IndexActivity.openShare(room);
				break;
			case 9:
				showDetails();
				break;
			// A label change reloads from page 0 but keeps flag as it was, so stopAction stops
			// whichever indicator was last used.
			case 10:
				page = 0;
				labelId = (String) msg.obj;
				list.clear();
				adapter.notifyDataSetChanged();
				getDiscoverData();
				break;
			// Same reload as message 10 with the label unchanged; sent after a weekday chip is
			// picked.
			case 11:
				page = 0;
				list.clear();
				adapter.notifyDataSetChanged();
				getDiscoverData();
				break;
			case 12:
				if (tagsList.size() == 0) {
					tagsLayout.setVisibility(View.GONE);
				} else {
					tagsLayout.setVisibility(View.VISIBLE);
					// A new MyTags is built from tagsList each time and gets hand so it can post
					// back.
					myTag = new MyTags(getActivity(), tagsList, tagContentLayout, hand, width);
				}
				break;
			case 13:
				expandImg.setVisibility(View.VISIBLE);
				collapseTv.setVisibility(View.GONE);
				break;
			case 14:
				expandImg.setVisibility(View.GONE);
				collapseTv.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public void onRefresh() {
		// The list is cleared and shown empty at once, so the footer is always hidden until rows
		// come back.
		page = 0;
		flag = "refresh";
		if (list != null)
			list.clear();
		adapter.notifyDataSetChanged();
		if (list.size() < size) {
			discoverListView.hideFooter();
		} else
			discoverListView.showFooter();
		// The FinalBitmap memory cache is dropped before the list is reloaded.
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		System.gc();
		getDiscoverData();
	}

	@Override
	public void onLoadMore() {
		// Incremented before the request; getDiscoverData or message 2 steps it back when nothing
		// new loads.
		page++;
		flag = "more";
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		System.gc();
		getDiscoverData();
	}

	private void stopAction() {
		// Any other flag value, such as the initial empty string, stops neither indicator.
		if ("refresh".equals(flag)) {
			discoverListView.stopRefresh();
		} else if ("more".equals(flag))
			discoverListView.stopLoadMore();
	}

	class MyOnClickListener implements View.OnClickListener {
		private CheckedTextView textView;

		public MyOnClickListener(CheckedTextView textView) {
			this.textView = textView;
		}

		@Override
		public void onClick(View v) {
			// Resets the previous chip's color and check state before marking the new one.
			if (currentTv != null) {
				currentTv.setTextColor(normalColor);
				currentTv.setChecked(false);
			}

			currentTv = textView;
			currentTv.setChecked(true);
			currentTv.setTextColor(checkedColor);
			String weekStr = currentTv.getText().toString();
			// Maps the chip's text, set by initWeekSort, to 1 for Monday through 7 for Sunday;
			// weekAll's text matches no day, so it gives -1 and no cycleNo is sent.
			if ("周一".equals(weekStr)) {
				cycleNo = 1;
			} else if ("周二".equals(weekStr)) {
				cycleNo = 2;
			} else if ("周三".equals(weekStr)) {
				cycleNo = 3;
			} else if ("周四".equals(weekStr)) {
				cycleNo = 4;
			} else if ("周五".equals(weekStr)) {
				cycleNo = 5;
			} else if ("周六".equals(weekStr)) {
				cycleNo = 6;
			} else if ("周日".equals(weekStr)) {
				cycleNo = 7;
			} else {
				cycleNo = -1;
			}
			// Message 11 clears the list and reloads page 0 with the new cycleNo.
			hand.sendEmptyMessage(11);
		}

	}
}
