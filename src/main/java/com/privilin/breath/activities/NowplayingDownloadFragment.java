/*
 * Shows a paged list of past programs for one live room, loaded from the server as JSON, and lets
 * the user play, download or reload them. Control runs through the handler hand: message 1 starts
 * a request in getDownloadInfo, whose own handler parses the reply into the shared list and then
 * posts 0 for success or 2 for failure, while message 3 starts a download. The fields page and
 * flag carry state from a request to its result: refresh resets page to 0 and clears the list,
 * load-more raises page, and a failure after load-more lowers it again. The info label opens a
 * dialog built from NowPlayingActivity.nowPlaying.
 */
package com.privilin.breath.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.DownloadAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.DownloadRoomInfo;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 直播间下载节目fragment
 */
public class NowplayingDownloadFragment extends Fragment implements XListView.IXListViewListener{
	//上下文
	private Context context;
	/**
	 * Cached so that onCreateView inflates and wires the layout only once; later calls return this
	 * same view.
	 */
	private View view;
	private XListView downloadListView;
	//适配器
	private DownloadAdapter adapter;
	//下载列表集合
	private ArrayList<DownloadItemEntity> list = new ArrayList<DownloadItemEntity>();
	//页码
	private int page = 0;
	//每页显示条数
	private int size = 10;
	//刷新与加载更多标识
	private String flag = "";
	//直播间id
	private String liveRoomId;
	
	//显示直播间详情标签
	private TextView infoClickTv;
	//正在直播节目入口
	private RelativeLayout seedingLayout;
	
	//详情弹窗中按下时的纵坐标
	private float postionDown;
	
			
	/**
	 * Leaves context and liveRoomId null; onCreateView notices the null context and takes both
	 * from the host activity.
	 */
	public NowplayingDownloadFragment() {
	}

	/**
	 * 下载界面构造器
	 * @param context 上下文
	 * @param liveRoomId 直播间id
	 */
	public NowplayingDownloadFragment(Context context,String liveRoomId) {
		super();
		// Kept for inflating layouts, sending broadcasts and building the details dialog, as well
		// as for the adapter.
		this.context = context;
		this.liveRoomId = liveRoomId;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (view == null) {
			if (context == null) { // recreated by the system, with no arguments
				context = getActivity();
				// The room id comes from the "roomId" extra of the activity's intent, so that
				// activity must put it there.
				liveRoomId = getActivity().getIntent().getStringExtra("roomId");
			}
			view = LayoutInflater.from(context).inflate(R.layout.nowplay_download, null);
		
			infoClickTv=(TextView) view.findViewById(R.id.infoClickTv);
			infoClickTv.setOnClickListener(new View.OnClickListener() {
				//显示直播间详情
				@Override
				public void onClick(View arg0) {
					showDetails();
				}
			});
			
			seedingLayout=(RelativeLayout) view.findViewById(R.id.seedingLayout);
			seedingLayout.setOnClickListener(new View.OnClickListener() {
				//跳转至正在直播节目
				@Override
				public void onClick(View arg0) {
					// Sends "play_seeding" to any receiver registered for that action, asking it
					// to switch to the program now on air.
					context.sendBroadcast(new Intent("play_seeding"));
				}
			});
			
			downloadListView = (XListView) view.findViewById(R.id.downloadListView);
			downloadListView.setXListViewListener(this);
			
			// The adapter holds the same list instance and the handler hand, so items added by
			// getDownloadInfo show after notifyDataSetChanged, and messages the adapter posts go
			// to hand.
			adapter = new DownloadAdapter(context,hand,list);
			downloadListView.setAdapter(adapter);
			// Hidden until the first load result decides whether a footer is needed.
			downloadListView.hideFooter();
			
			downloadListView.setHitColorWhite();
			
			downloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				//节目被点击时播放
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Row positions are offset by one from list indexes, so position list.size()+1
					// lands past the last item; that row is treated as the load-more footer, and
					// every other row maps to list.get(position-1).
					if(position-1 == list.size()){
						//点击加载更多
						page++;
						// With flag set to "more", stopAction ends the load-more state, and a
						// failure takes this page increment back.
						flag = "more";
						hand.sendEmptyMessage(1);
					}else{
						//播放往期节目
						DownloadItemEntity item = list.get(position-1);
						// Items with no audio path are not broadcast; the user gets a toast
						// instead.
						if(Utils.isEmpty(item.getAudioPaths())){
							Utils.showToast(getActivity(), "节目播放地址缺失",false);
						} else {
							getActivity().sendBroadcast(new Intent("play_history").putExtra("item", item));
						}
					}
				}
			});
			
		}
		return view;
	}
	
	
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * fragment. What 0, 1, 2 and 3 mean is written beside each case.
	 */
	Handler hand= new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0://加载成功
				adapter.notifyDataSetChanged();
				// The footer shows only when the list holds at least size items. Because the list
				// accumulates, this counts every loaded item, not just the last page.
				if(list.size() < size){
					downloadListView.hideFooter();
				}else{
					downloadListView.showFooter();
				}
				
				if(list.size() == 0){
					downloadListView.setVisibility(View.INVISIBLE);
				}else{
					downloadListView.setVisibility(View.VISIBLE);
				}
				
				// Ends the pull-to-refresh or load-more state that matches flag.
				stopAction();
				
				// Sent after every successful load. After a load-more, list.get(0) is still the
				// first item of page 0, so the same item is sent again.
				if(list.size()!=0 && !Utils.isEmpty(list.get(0).getAudioPaths())){
					//发送广播播放第一个往期节目
					context.sendBroadcast(new Intent("auto_play_history").putExtra("item", list.get(0)));
				}
				
				break;
			case 1://加载
				getDownloadInfo();
				break;

			case 2://加载失败
				// Undoes the increment from onLoadMore or the footer tap, so the next try asks for
				// the same page, e.g. page 1 goes back to 0. An empty content array also ends up
				// here, so reaching the end of the data restores page and hides the footer.
				if("more".equals(flag)){
					page--;
					downloadListView.hideFooter();
				}else{
					downloadListView.hideFooter();
				}
				if(list.size() == 0){
					downloadListView.setVisibility(View.INVISIBLE);
				}else{
					downloadListView.setVisibility(View.VISIBLE);
				}
				
				stopAction();
				break;
				
			case 3://下载节目
				DownloadItemEntity item = (DownloadItemEntity) msg.obj;
				DownloadRoomInfo roomInfo=new DownloadRoomInfo();
				
				// Room fields are set only while nowPlaying is non-null; otherwise the download
				// gets a DownloadRoomInfo with nothing set.
				NowPlayingInfoEntity entity=NowPlayingActivity.nowPlaying;
				if(entity!=null){
					roomInfo.setRoomId(entity.getRoomId());
					roomInfo.setRoomName(entity.getRoomName());
					roomInfo.setPicUrl(entity.getPicPath());
				}
				Utils.checkAndDownload(getActivity(), item,roomInfo);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 获取直播间下载信息
	 */
	public void getDownloadInfo(){
		// A new handler for each request. It never touches the views; it adds to list and reports
		// to hand, and hand updates the UI.
		Handler getInfoHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String responseStr=msg.obj.toString();
					try {
						//请求成功，获取下载信息
						JSONObject json=new JSONObject(responseStr);
						String code=json.optString("code");
						// Only a code of "1" counts as success; anything else posts failure.
						if("1".equals(code)){
							JSONObject data=json.optJSONObject("data");
							if(data!=null){
								JSONArray array=data.optJSONArray("content");
								if(array!=null&&array.length()!=0){
									for(int i=0;i<array.length();i++){
										JSONObject itemJson=array.optJSONObject(i);
										DownloadItemEntity item=new DownloadItemEntity();
										item.setDuration(itemJson.optLong("audioDuration"));
										item.setGuest(itemJson.optString("guest"));
										//直播间id
										item.setRoomId(liveRoomId);
										// Each field is read with opt methods, so a missing key
										// gives "" or 0 instead of an exception. The room id comes
										// from this fragment, not from the JSON.
										item.setId(itemJson.optString("id"));
										item.setName(itemJson.optString("name"));
										item.setPresenter(itemJson.optString("presenter"));
										item.setProgramNo(itemJson.optString("programNo"));
										item.setAudioPaths(itemJson.optString("audioFilePath"));
										list.add(item);
									}
									hand.sendEmptyMessage(0);
								}else {
									// An empty or missing array is reported as failure, which
									// rolls back a load-more page.
									hand.sendEmptyMessage(2);
								}
							}
							Log.i("msg", "获取下载信息成功："+responseStr);
						}else{
							hand.sendEmptyMessage(2);
							Log.e("msg", "获取往期节目列表失败："+responseStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(2);
						e.printStackTrace();
					}
				}else{
					hand.sendEmptyMessage(2);
					Log.e("msg", "获取下载信息失败："+msg.obj.toString());
				}
			}
		};
		// The body sends page, starting at 0 after a refresh, with size 10 and the room id.
		JSONObject json=new JSONObject();
		try {
			json.put("page", page);
			json.put("size", size);
			json.put("liveRoomId", liveRoomId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String url=Params.URLHEAD+"/program/getPlayed?account_id="+UserSet.getInstance().getAccountId();
		// SendThread gets getInfoHandler, which compares msg.what with Params.SUCCESS and reads
		// the response text from msg.obj.
		new SendThread(getInfoHandler, url, "post", json).start();
		
	}

	
	/**
	 * 点击切至选中节目
	 * @param view
	 */
	public void go2seeding(View view){
		// Switches to the live program if one is known; otherwise it hides the entry.
		NowPlayingInfoEntity entity=NowPlayingActivity.nowPlaying;
		if(entity!=null)
			getActivity().sendBroadcast(new Intent("play_seeding"));
		else
			seedingLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 点击显示直播间详情
	 * @param view
	 */
	public void showDetails(View view){
		showDetails();
	}
	
	/**
	 * Builds one dialog from alert_dialog and shows one of its two layouts, chosen by the length
	 * of the room intro. Both fill the screen size reported by MyApplication and close the dialog
	 * on a tap.
	 */
	public void showDetails(){
		final MyApplication app=(MyApplication) context.getApplicationContext();
		final Dialog dialog = new Dialog(context,R.style.dialogStyle);
		View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog, null);
		//内容区域半透明
		AlphaAnimation alp = new AlphaAnimation(0.9f, 0.9f);
		alp.setFillAfter(true);
		view.startAnimation(alp);
		final RelativeLayout dialogLayout2=(RelativeLayout) view.findViewById(R.id.dialogLayout2);
		ScrollView scrollView=(ScrollView) view.findViewById(R.id.scrollView);
		String str=NowPlayingActivity.nowPlaying.getIntro();
		// The intro stays null until the room info has loaded; until then there is nothing to show.
		if(str==null)
			return;
		NowPlayingInfoEntity entity=NowPlayingActivity.nowPlaying;
		// An intro of up to 100 characters uses the fixed dialogLayout2. Longer ones use the
		// scrolling layout so that the text can be scrolled.
		if(str.length()<=100){
			scrollView.setVisibility(View.GONE);
			dialogLayout2.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams param=new RelativeLayout.LayoutParams(app.getScreenWidth(), app.getScreenHeight());
			dialogLayout2.setLayoutParams(param);
			ImageView logoImg2=(ImageView) view.findViewById(R.id.logoImg2);
			TextView titleTv2=(TextView) view.findViewById(R.id.titleTv2);
			TextView introductionTv2=(TextView) view.findViewById(R.id.introductionTv2);
			String logoPath=entity.getPicPath();
			if(!Utils.isEmpty(logoPath)){
				// Puts "_head" before the last dot, e.g. "img/room.jpg" becomes
				// "img/room_head.jpg". A path with no dot makes lastIndexOf return -1 and
				// substring throw.
				String prefix=logoPath.substring(0,logoPath.lastIndexOf("."));
				String suffix=logoPath.substring(logoPath.lastIndexOf("."));
				logoPath=prefix+"_head"+suffix;
				Utils.display(getActivity(), logoImg2, logoPath, app.getDefaultProgram());
			}else{
				logoImg2.setImageBitmap(app.getDefaultProgram());
			}
			titleTv2.setText("直播间名称："+entity.getRoomName());
			introductionTv2.setText("直播间简介："+str);
			dialogLayout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
		}else{
			scrollView.setVisibility(View.VISIBLE);
			dialogLayout2.setVisibility(View.GONE);
			RelativeLayout dialogLayout=(RelativeLayout) view.findViewById(R.id.dialogLayout);
			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(app.getScreenWidth(), app.getScreenHeight());
			dialogLayout.setLayoutParams(param);
			ImageView logoImg=(ImageView) view.findViewById(R.id.logoImg);
			TextView titleTv=(TextView) view.findViewById(R.id.titleTv);
			TextView introductionTv=(TextView) view.findViewById(R.id.introductionTv);
			String logoPath=entity.getPicPath();
			if(!Utils.isEmpty(logoPath)){
				String prefix=logoPath.substring(0,logoPath.lastIndexOf("."));
				String suffix=logoPath.substring(logoPath.lastIndexOf("."));
				logoPath=prefix+"_head"+suffix;
				Utils.display(context, logoImg, logoPath, app.getDefaultProgram());
			}else{
				logoImg.setImageBitmap(app.getDefaultProgram());
			}
			titleTv.setText("直播间名称："+entity.getRoomName());
			introductionTv.setText("直播间简介："+str);
			// Closes the dialog only when the finger lifts at the same y it went down, so a scroll
			// leaves it open. Returning false lets the ScrollView still handle the events.
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				
				//点击（未滑动）时关闭弹窗
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						postionDown=event.getY();
					}else if(event.getAction()==MotionEvent.ACTION_CANCEL||event.getAction()==MotionEvent.ACTION_UP){
						float postionUp=event.getY();
						if(postionDown==postionUp)
							dialog.dismiss();
					}
					return false;
				}
			});
		}
		// Dismisses the dialog on a tap outside its content too.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(view);
		dialog.show();
	}

	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Shows the live-program entry only while the current room reports isSeeding; if
		// nowPlaying is null, the visibility is left as it was.
		if(isVisibleToUser&&NowPlayingActivity.nowPlaying!=null){
			NowPlayingInfoEntity entity=NowPlayingActivity.nowPlaying;
			if(entity.isSeeding())
				seedingLayout.setVisibility(View.VISIBLE);
			else
				seedingLayout.setVisibility(View.GONE);
		}
	}
	
	
	
	/**
	 * 停止刷新或加载更多
	 */
	public void stopAction(){
		// With the starting flag "" (no refresh or load-more yet), neither stop call is made.
		if("refresh".equals(flag)){
			downloadListView.stopRefresh();
		}else if("more".equals(flag)){
			downloadListView.stopLoadMore();
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Clears the list before reloading, so a refreshed page 0 replaces the items instead of
		// being added to them.
		if(list != null){
			list.clear();
			adapter.notifyDataSetChanged();
		}
		page = 0;
		flag = "refresh";
		hand.sendEmptyMessage(1);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		// Asks for the next page; its items are added after the ones already in list.
		page++;
		flag = "more";
		hand.sendEmptyMessage(1);
	}
	

	/**
	 * Returns the live list that the adapter uses, so any change the caller makes shows up in this
	 * fragment.
	 */
	public ArrayList<DownloadItemEntity> getList() {
		return list;
	}
}
