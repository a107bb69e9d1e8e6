/*
 * Shows the user's subscribed live rooms in a paged pull-to-refresh list, loads pages from the
 * server as SeedingRoom objects and lets the user unsubscribe. All UI changes go through the hand
 * Handler. getOrderData starts a SendThread, and its reply handler appends rooms, posts code 1, 3
 * or 4, then posts 0 to end loading. The page and flag fields, set by onRefresh, onLoadMore,
 * setUserVisibleHint and the broadcast receiver, decide how each reply is shown. saveCach stores
 * the list in shared preferences, and loadCach restores it when the receiver sees no network.
 */
package com.privilin.breath.activities;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.OrderAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的订阅界面
 */
public class OrderFragment extends Fragment implements XListView.IXListViewListener {

	private XListView listView;
	private OrderAdapter adapter;
	/**
	 * The adapter holds this same list, so changing it and calling notifyDataSetChanged redraws
	 * the rows.
	 */
	private ArrayList<SeedingRoom> list = new ArrayList<SeedingRoom>();
	private LoadingDialog dialog;

	/**
	 * Zero-based page sent to the server. It is raised by onLoadMore and stepped back when a
	 * pull-up fetch fails or is dropped.
	 */
	private int page = 0;
	/**
	 * Rooms per page. It is also compared with the whole list: with 7 rooms the footer is hidden,
	 * with 10 it is shown.
	 */
	private int size = 10;
	private String flag = "";//空字符串表示最先加载不显示提示信息，refresh表示为下拉刷新，more表示上拉加载
	
	private MyDialog alertDialog;
	private int index = 0;//取消订阅对应的位置数值
	private TextView noOrderTv;//未订阅提示
	private TextView orderTv;
	/**
	 * True from the start of a page request until message 0 arrives, so only one page fetch runs
	 * at a time.
	 */
	private boolean loading = false;
	private View layout;
	
	/**
	 * Set after the first reply of any kind, so setUserVisibleHint fetches at most once.
	 */
	private boolean hasLoad = false;//判断是否加载过
	
	/**
	 * Codes: 0 ends loading, 1 shows the list, 2 fetches, 3 marks a failed request, 4 an empty or
	 * unsuccessful result, and 5 an unsubscribe tap.
	 */
	Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				loading = false;
				stopAction();
				break;
			case 1:
				noOrderTv.setVisibility(View.GONE);
				orderTv.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
				if(list.size()<size){
					listView.hideFooter();
				}else{
					listView.showFooter();
				}
				
				break;
			case 2:
				getOrderData();
				break;
			case 3:
				if("more".equals(flag)){
					// Undoes the onLoadMore increment so the next pull-up asks for the same page
					// again.
					page -- ;
					listView.hideFooter();
				}
				break;
			case 4:
				// An empty flag marks a broadcast-triggered reload and "refresh" the first load or a
				// pull-down, where an empty result shows the no-subscription text; for a pull-up it
				// means the last page was passed.
				if(flag.equals("") || "refresh".equals(flag)){
					orderTv.setVisibility(View.GONE);
					noOrderTv.setVisibility(View.VISIBLE);
				}else if("more".equals(flag)){
					Utils.showToast(getActivity(), "没有更多订阅节目哦~", false);
				}
				break;
			case 5://点击取消订阅
				// Keeps the position from arg1 so the dialog's OK listener knows which room to
				// unsubscribe.
				index = msg.arg1;
				alertDialog.show();
				break;
			default:
				break;
			}
		}
	};
	
	
	RefreshReceiver freshReceiver;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated once here and returned by onCreateView, so the same view and adapter are reused
		// each time.
		layout = LayoutInflater.from(getActivity()).inflate(R.layout.order, null);
		listView = (XListView) layout.findViewById(R.id.listView);
		listView.setXListViewListener(this);
		noOrderTv = (TextView) layout.findViewById(R.id.noOrderTv);
		orderTv = (TextView) layout.findViewById(R.id.orderTv);
		adapter = new OrderAdapter(list, getActivity(),hand);
		listView.setAdapter(adapter);
		// The footer stays hidden until a reply gives at least size rooms.
		listView.hideFooter();
		dialog = new LoadingDialog(getActivity());
		dialog.setCancelable(false);
		alertDialog = new MyDialog(getActivity(), "确定要取消订阅该直播间吗");
		alertDialog.setOkListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				cancleOrderRoom(list.get(index).getId());
			}
		});
		alertDialog.setCancleListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.setCancelable(true);
		//注册广播
		freshReceiver = new RefreshReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Params.REFRESHORDER);
		filter.addAction(Params.ORDER);
		filter.addAction(Params.ORDERCANCLE);
		getActivity().registerReceiver(freshReceiver,filter);
	}
	
	/**
	 * Replaces the current list with the saved copy; nothing is shown when no copy was saved.
	 */
	public void loadCach(){
		ArrayList<SeedingRoom> tempList = (ArrayList<SeedingRoom>) SharedPreferenceHelper
				.readObject(getActivity(), "orderData");
		// readObject gives null when no copy was saved, and the list is then left as it is.
		if(tempList!=null){
			list.clear();
			list.addAll(tempList);
			hand.sendEmptyMessage(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		return layout;
	}

	public void getOrderData() {
		if(loading){
			// A pull-up raised page before calling here. For example, page 1 becomes 2 while busy
			// and is set back to 1, so the dropped request is not skipped.
			if("more".equals(flag)){
				page --;
			}
			return;
		}
		// Created on the calling main thread, so SendThread's reply runs there and can touch list
		// and hand.
		Handler dataHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responsStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responsStr);
						String code = json.optString("code");
						// Code "1" means success, with the rooms in data.content.
						if ("1".equals(code)) {
							JSONObject object = json.getJSONObject("data");
							JSONArray array = object.getJSONArray("content");
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.optJSONObject(i);
									SeedingRoom room = new SeedingRoom();
									room.setLiveFlag(data
											.optBoolean("liveFlag"));
									room.setLivingRoomName(data
											.optString("livingRoomName"));
									room.setId(data.optString("id"));
									room.setPicPath(data.optString("picPath"));
									room.setProgramPicPath(data.optString("programPicPath"));
									room.setFansCounter(data
											.optString("fansCounter"));
									room.setLisenterCounter(data
											.optString("lisenterCounter"));
									room.setRemarkCounter(data
											.optString("remarkCounter"));
									room.setOrder(data
											.optBoolean("isRssForMe"));
									// Only the first program of each room is kept.
									JSONArray pArray = data.optJSONArray("programDtos");
									if (pArray != null && pArray.length()!=0) {
										ProgramInfo program = new ProgramInfo();
										JSONObject obj = pArray.optJSONObject(0);
										program.setGuest(obj.optString("guest"));
										program.setId(obj.optString("id"));
										program.setLiveEndTime(obj.optString("liveEndTime"));
										program.setName(obj.optString("name"));
										program.setPremiereTime(obj.optString("premiereTime"));
										program.setPresenter(obj.optString("presenter"));
										program.setProgramNo(obj.optInt("programNo"));
										program.setStatus(obj.optString("status"));
										room.setProgram(program);
									}
									JSONObject ju = data.optJSONObject("realUserSimpleDto");
									if(ju!=null){
										room.setCreaterId(ju.optString("id"));
										room.setNickName(ju.optString("nickName"));
										String picHead = ju.optString("headPath");
										if(!Utils.isEmpty(picHead)){
											room.setCreaterPicPath(picHead);
										}else{
											room.setCreaterPicPath("");
										}
									}
									list.add(room);
									hand.sendEmptyMessage(1);
								}
								Log.i("msg", "获取订阅消息成功");
							}else{
								hand.sendEmptyMessage(4);
							}
						} else {
							hand.sendEmptyMessage(4);
							Log.e("msg", "获取我的订阅信息失败："+responsStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理订阅数据异常:"+msg.obj.toString()+",异常："+e.getMessage());
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(3);
					Log.e("msg", "获取订阅数据失败"+msg.obj.toString());
				}
				// Reached on every reply, so even a failure stops the spinner and blocks later
				// first-time loads.
				hasLoad = true;
				hand.sendEmptyMessage(0);
			}
		};
		loading = true;
		// Builds the query from page, size, and the user and account ids held in UserSet.
		String url = new StringBuilder().append(Params.URLHEAD)
				.append("/liveRoom/getMyRssLivingRoom?").append("page=")
				.append(page).append("&size=").append(size)
				.append("&userId=").append(UserSet.getInstance().getUserId()).append("&account_id=")
				.append(UserSet.getInstance().getAccountId()).toString();
		new SendThread(dataHandler, url, "get").start();
	}
	
	/**
	 * Shows the loading dialog and posts unRss. On code 1 it empties the list and reloads page 0
	 * as a refresh.
	 */
	public void cancleOrderRoom(String roomId){
		Handler orderHandler = new Handler(){
			
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String responsStr = msg.obj.toString();
					try{
						JSONObject jo = new JSONObject(responsStr);
						String code = jo.optString("code");
						if("1".equals(code)){
							if(list!=null){
								list.clear();
								// Empties the view at once, and the footer hides because 0 is
								// below size.
								adapter.notifyDataSetChanged();
								if(list.size()<size){
									listView.hideFooter();
								}else{
									listView.showFooter();
								}
							}
							page = 0;
							flag = "refresh";
							hand.sendEmptyMessage(2);
						}else{
							Log.e("msg", "取消订阅失败");
						}
					}catch(Exception e){
						
					}
				}else{
					Log.e("msg", "取消订阅失败:"+msg.obj.toString());
				}
				// Sent on every reply, including parse errors, so the loading dialog is always
				// dismissed.
				hand.sendEmptyMessage(0);
			}
		};
		if (!dialog.isShowing()) {
			dialog.show();
		}
		String url = new StringBuilder().append(Params.URLHEAD)
				.append("/liveRoom/unRss?").append("liveRoomId=")
				.append(roomId)
				.append("&userId=").append(UserSet.getInstance().getUserId())
				.append("&account_id=").append(UserSet.getInstance().getAccountId()).toString();
		new SendThread(orderHandler, url, "post", null).start();
	}

	/*get the focus*/
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs whatever isVisibleToUser is. An empty network type means no connection, so nothing
		// is fetched offline.
		if(!hasLoad&&!Utils.isEmpty(Utils.getNetWorkInfo(getActivity()))){
			if (list != null) {
				list.clear();
			}
			page = 0;
			flag = "refresh";
			hand.sendEmptyMessage(2);
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// saveCach may have already unregistered and cleared the receiver, and unregistering twice
		// would throw.
		if (freshReceiver != null) {
			getActivity().unregisterReceiver(freshReceiver);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	public void saveCach(){
		if(getActivity()!=null){
			getActivity().unregisterReceiver(freshReceiver);
			freshReceiver = null;
		}
		// An empty list is not saved, so any earlier copy remains.
		if(list!=null&&list.size()!=0){
			SharedPreferenceHelper.saveObject(getActivity(), list, "orderData");
		}
	}
	
	public void stopAction() {
		// An empty flag, used for broadcast reloads, stops neither the header nor the footer.
		if ("refresh".equals(flag)) {
			listView.stopRefresh();
		} else if ("more".equals(flag)) {
			listView.stopLoadMore();
		}
	}

	@Override
	public void onRefresh() {
		if (list != null) {
			list.clear();
		}
		page = 0;
		flag = "refresh";
		
		// Clears the image memory cache before reloading.
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		System.gc();
		
		hand.sendEmptyMessage(2);
	}

	@Override
	public void onLoadMore() {
		// The page is raised before the fetch and rolled back in case 3, or in getOrderData if a
		// fetch is already running.
		page++;
		flag = "more";
		
		FinalBitmap fbm = FinalBitmap.create(getActivity());
		fbm.clearMemoryCache();
		System.gc();
		
		hand.sendEmptyMessage(2);
	}
	
	/**
	 * 接收订阅相关广播并刷新列表，无网络时读取缓存
	 */
	class RefreshReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			// With no network the saved copy is shown. Otherwise page 0 is reloaded with an empty
			// flag, so case 4 can show the no-subscription text.
			String netWorkType = Utils.getNetWorkInfo(getActivity());
			if(TextUtils.isEmpty(netWorkType)){
				loadCach();
			}else{
				if (list != null) {
					list.clear();
				}
				page = 0;
				flag = "";
				if (!dialog.isShowing()) {
					dialog.show();
				}
				hand.sendEmptyMessage(2);
			}
		}
		
	}
}
