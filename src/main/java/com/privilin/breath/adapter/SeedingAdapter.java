/*
 * Builds the rows of a mixed list: each SeedingRoom item becomes a channel card, and each String
 * item becomes a section header chosen by matching it against the Params tags. A card picks its
 * status text and colours from the room's live flag, card status, premiere flag and times. It also
 * reads the shared MyApplication playback state, adding a waveform view only on the card of the
 * room now playing. Taps on a card's parts go through MyOnclickListener, which either opens an
 * activity or sends a Message holding the room and its position to the handler supplied by the
 * owner. Avatar bitmaps are set through the inner hand Handler.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.activities.ConmentListActivity;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.activities.OtherActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.utils.ImageUtils;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.MarqueenTextView;
import com.privilin.breath.widget.VisualizerView;

import java.util.ArrayList;

import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SeedingAdapter extends BaseAdapter {
	/**
	 * Holds SeedingRoom cards and String header tags in display order; a null item yields a null
	 * row, and any other type falls back to convertView.
	 */
	private ArrayList<Object> list;
	private Context context;
	/**
	 * Colours are resolved once here so that each getView call reuses them instead of looking up
	 * resources per row.
	 */
	private int seedingTextColor, noSeedingTextColor, codeBgColor, white;
	private Handler handler;
	private MyApplication app;
	/**
	 * True means the history section is shown collapsed; both history header rows flip it on every
	 * tap.
	 */
	private boolean hide = true;
	public SeedingAdapter(Context context, ArrayList<Object> list,
			Handler handler) {
		super();
		this.context = context;
		this.list = list;
		this.handler = handler;
		// The application object must be a MyApplication, or this cast throws ClassCastException.
		app = (MyApplication) context.getApplicationContext();
		seedingTextColor = context.getResources().getColor(R.color.seedingTextColor);
		noSeedingTextColor = context.getResources().getColor(R.color.conmentNameColor);
		codeBgColor = context.getResources().getColor(R.color.codeBgColor);
		white = context.getResources().getColor(R.color.white);
	}

	@Override
	public int getCount() {
		// The count includes header strings as well as rooms, so positions index the mixed list
		// directly.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call; convertView is only handed back for items that are
	 * neither a room nor a string.
	 */
	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		View view = null;
		Object obj = list.get(index);
		if (obj == null) {
			return view;
		}
		if (obj instanceof SeedingRoom)// 直播
		{
			final SeedingRoom room = (SeedingRoom) list.get(index);
			view = LayoutInflater.from(context).inflate(
					R.layout.home_seeding_item, null);
			LinearLayout waveLayout = (LinearLayout) view
					.findViewById(R.id.waveLayout);// 波形
			View bgView = view.findViewById(R.id.bgView);
			// The spacer below a card is hidden when the next item is a header string; the last
			// card keeps the layout's own visibility.
			if (index + 1 < list.size()) {
				View spaceView = view.findViewById(R.id.spaceView);
				Object next = list.get(index + 1);
				if (next instanceof String) {
					spaceView.setVisibility(View.GONE);
				} else {
					spaceView.setVisibility(View.VISIBLE);
				}
			}
			final CheckedTextView orderCheck = (CheckedTextView) view
					.findViewById(R.id.orderCheck);// 预订
			TextView roomNameTv = (TextView) view
					.findViewById(R.id.roomNameTv);// 频道名称
			LinearLayout statusLayout = (LinearLayout) view
					.findViewById(R.id.statusLayout);// 状态小区域
			TextView statusTv = (TextView) view.findViewById(R.id.statusTv);// 状态
			TextView timeTv = (TextView) view.findViewById(R.id.timeTv);// 状态时间
			MarqueenTextView infoTv = (MarqueenTextView) view
					.findViewById(R.id.infoTv);// 播放信息
			TextView createrTv = (TextView) view.findViewById(R.id.createrTv);// 创建人
			TextView listenNoTv = (TextView) view.findViewById(R.id.listenNoTv);// 收听人数
			TextView orderInfoTv = (TextView) view
					.findViewById(R.id.orderInfoTv);// 订阅人数
			TextView conmentNoTv = (TextView) view
					.findViewById(R.id.conmentNoTv);// 评论人数
			final ImageView bgImg = (ImageView) view.findViewById(R.id.bgImg);// 背景
			final ImageView createrImg = (ImageView) view
					.findViewById(R.id.createrImg);// 创建人头像
			ImageView conmentImg = (ImageView) view
					.findViewById(R.id.conmentImg);// 评论
			ImageView shareImg = (ImageView) view.findViewById(R.id.shareImg);// 分享
			ImageView moreImg = (ImageView) view.findViewById(R.id.moreImg);// 更多
			roomNameTv.setText(room.getLivingRoomName());
			ProgramInfo program = room.getProgram();
			statusLayout.setVisibility(View.VISIBLE);// 显示状态
			if (room.getLiveFlag())// 正在播放
			{
				statusTv.setText("正在直播");
				statusTv.setTextColor(seedingTextColor);
				String time = program.getLiveStartTime();
				if (!Utils.isEmpty(time)) {
					timeTv.setTextColor(seedingTextColor);
					timeTv.setText("今日 " + Utils.formatPlayTime(time));
				} else {
					timeTv.setText("");
				}
				infoTv.setVisibility(View.VISIBLE);// 显示播放信息
				infoTv.setText("第" + room.getProgram().getProgramNo() + "期 "
						+ room.getProgram().getName());// 播放信息
				// The waveform is added only while the app is playing and its current room id
				// equals this card's id.
				if (app.isPlaying() && app.getRoom() != null	&& app.getRoom().getRoomId().equals(room.getId()))// 如果正在播放
				{
					VisualizerView mVisualizerView = new VisualizerView(context);
					// The waveform is full screen width and 50 dp high, scaled by density; for
					// example, a density of 2.0 gives a height of 100 px.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							app.getScreenWidth(),
							(int) (50.0F * app.getDensity()));
					mVisualizerView.setLayoutParams(params);
					waveLayout.addView(mVisualizerView);
					mVisualizerView.updateVisualizer();
				}
			} else// 点播 暂停
			{
				String cardStatus = room.getCardStatus();// 更新状态
				String lastTimeStr = room.getLastTime();// 上期播放时间
				// A card status of "20" selects the paused state, whose time line prefers the
				// premiere time over the last play time.
				if ("20".equals(cardStatus))// 本期暂停
				{
					statusTv.setText("本期暂停");
					statusTv.setTextColor(noSeedingTextColor);
					infoTv.setVisibility(View.VISIBLE);
					timeTv.setTextColor(noSeedingTextColor);
					// The premiere time is used whenever it is non-empty, whether or not the room
					// is a premiere; with neither time present the line is blanked.
					if(room.isPremie() && !Utils.isEmpty(room.getPremiereTime()))
					{
						// A non-empty premiere time must be numeric text here; parseLong throws on
						// non-numeric values.
						timeTv.setText(Utils.formatDate(Long.parseLong(room.getPremiereTime())));
						
					}
					else if(!Utils.isEmpty(room.getPremiereTime()))
					{
						timeTv.setText(Utils.formatDate(Long.parseLong(room.getPremiereTime())));
					}
					else if(!Utils.isEmpty(lastTimeStr))//上期时间不为空
					{
						timeTv.setText(Utils.formatPlayTime(lastTimeStr));
					}
					else
					{
						timeTv.setText("");
					}
					infoTv.setVisibility(View.GONE);
					infoTv.setText("");
				}else 
				{
					infoTv.setVisibility(View.GONE);
					infoTv.setText("");
					// For rooms that are not paused, the precedence is: premiere preview first,
					// then "ended" if the last play time is today, otherwise "coming up".
					if(room.isPremie())//预告
					{
						statusTv.setTextColor(noSeedingTextColor);
						timeTv.setTextColor(noSeedingTextColor);
						statusTv.setText("下期预告");
						String premiereTime = room.getPremiereTime();
						if(!Utils.isEmpty(premiereTime))
						{
							timeTv.setText(Utils.formatDate(Long.parseLong(premiereTime)));
						}
						else
						{
							timeTv.setText("");
						}
					}
					else if (!Utils.isEmpty(lastTimeStr) && Utils.isToday(Long.parseLong(lastTimeStr)))// 直播结束
					{
						statusTv.setTextColor(noSeedingTextColor);
						timeTv.setTextColor(noSeedingTextColor);
						statusTv.setText("直播结束");
						timeTv.setText(Utils.formatPlayTime(lastTimeStr));
					} else// 即将播放
					{
						String premiereTime = room.getPremiereTime();
						statusTv.setTextColor(seedingTextColor);
						timeTv.setTextColor(seedingTextColor);
						statusTv.setText("即将播放");	
						timeTv.setText("今日 " + Utils.formatPlayTime(premiereTime));
					}
				}
			}
			createrTv.setText(room.getNickName());
			// The listener count is shown even when it is "0"; fans and comments below are hidden
			// when they are empty or exactly "0".
			if (!Utils.isEmpty(room.getLisenterCounter()))// 收听人数不为空
			{
				listenNoTv.setVisibility(View.VISIBLE);
				listenNoTv.setText(Utils.formatPersonNumber(room
						.getLisenterCounter()));
			} else {
				listenNoTv.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(room.getFansCounter())
					&& !"0".equals(room.getFansCounter()))// 订阅人数不为空
			{
				orderInfoTv.setVisibility(View.VISIBLE);
				orderInfoTv.setText(Utils.formatPersonNumber(room
						.getFansCounter()));
			} else {
				orderInfoTv.setVisibility(View.GONE);
			}
			if (!Utils.isEmpty(room.getRemarkCounter())
					&& !"0".equals(room.getRemarkCounter()))// 评论人数不为空
			{
				conmentNoTv.setVisibility(View.VISIBLE);
				conmentNoTv.setText(Utils.formatPersonNumber2(room
						.getRemarkCounter()));
			} else {
				conmentNoTv.setVisibility(View.GONE);
			}
			// The order state is captured at bind time and handed to the listener, so the message
			// it sends carries this value rather than the checkbox state at click time.
			int order = 0;
			if (room.isOrder()) {
				orderCheck.setChecked(true);
				order = 1;
			} else {
				orderCheck.setChecked(false);
				order = 0;
			}
			// With no avatar path, a background thread posts what=1 to hand, which sets the
			// default user bitmap on hand's thread.
			if (Utils.isEmpty(room.getCreaterPicPath())) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message ms = hand.obtainMessage();
						ms.what = 1;
						ms.obj = createrImg;
						ms.sendToTarget();
					}
				}).start();
			} else {
				// The what=0 message goes to ImageUtils; hand's case 0 expects its obj to be a
				// JSONObject holding "img" and "bitmap".
				Message ms = hand.obtainMessage();
				ms.what = 0;
				new ImageUtils().getRoundedCornerBitmap(context, ms,
						createrImg, room.getCreaterPicPath());
			}
			String picPath = room.getPicPath();
			if (!Utils.isEmpty(picPath))// 节目图片不为空
			{
				// The image name gets "_assistant" before its extension, plus a timestamp query.
				// For example, "p/a.jpg" becomes "p/a_assistant.jpg?time=<now>", so the URL
				// differs on every bind.
				String child = picPath.substring(0, picPath.lastIndexOf("."));
				String end = picPath.substring(picPath.lastIndexOf("."));
				picPath = child + "_assistant" + end + "?time="+System.currentTimeMillis();
				Utils.display(context, bgImg, picPath,app.getDefaultProgram());
			} else {
				bgImg.setImageBitmap(app.getDefaultProgram());
			}
			// Every clickable part shares one listener class, which tells the parts apart by view
			// id in onClick.
			createrImg.setOnClickListener(new MyOnclickListener(
					room, index));
			bgView.setOnClickListener(new MyOnclickListener(
					room, index));
			orderCheck.setOnClickListener(new MyOnclickListener(
					room, index, order));
			conmentImg.setOnClickListener(new MyOnclickListener(room,
					index));
			conmentNoTv.setOnClickListener(new MyOnclickListener(room,
					index));
			shareImg.setOnClickListener(new MyOnclickListener(room,
					index));
			moreImg.setOnClickListener(new MyOnclickListener(room,
					index));
			// A tap on the row itself only closes the index popup.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
					{
						IndexActivity.pop.dismiss();
					}
				}
			});
		} else if (obj instanceof String) {
			String tag = (String) obj;
			if (Params.SEEDINGTAG.equals(tag)) {
				view = LayoutInflater.from(context).inflate(
						R.layout.seeding_top_layout, null);
			} else if(Params.HISTORYTAGTOP.equals(tag))
			{
				view = LayoutInflater.from(context).inflate(
						R.layout.history_top_layout, null);
				View toView = view.findViewById(R.id.toView);
				TextView tagTv = (TextView) view.findViewById(R.id.tagTv);
				// Collapsed: the "tap to expand" label on the code background with toView gone.
				// Expanded: the "tap to collapse" label on white with toView shown.
				if(hide)
				{
					tagTv.setText("今日已播节目(点击展开)");
					view.setBackgroundColor(codeBgColor);
					toView.setVisibility(View.GONE);
				}
				else
				{
					tagTv.setText("今日已播节目(点击收起)");
					view.setBackgroundColor(white);
					toView.setVisibility(View.VISIBLE);
				}
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Message 18 goes to the owner's handler before the flag flips; the new
						// hide value only shows once rows are bound again.
						handler.sendEmptyMessage(18);
						hide = !hide;
					}
				});
			}else if(Params.HISTORYTAGBottom.equals(tag))
			{
				view = LayoutInflater.from(context).inflate(
						R.layout.history_bottom_layout, null);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						handler.sendEmptyMessage(18);
						hide = !hide;
					}
				});
			} else {
				// Any other string becomes a plain header that displays the string itself.
				view = LayoutInflater.from(context).inflate(
						R.layout.seeding_top_layout, null);
				TextView tagTv = (TextView) view.findViewById(R.id.tagTv);
				tagTv.setText(tag);
			}
		} else {
			view = convertView;
		}
		return view;
	}

	/**
	 * Each instance holds the room, its list position and the order state as they were when the
	 * row was bound.
	 */
	class MyOnclickListener implements View.OnClickListener {
		private SeedingRoom room;
		private int index, order = 0;

		public MyOnclickListener(SeedingRoom room, int index) {
			super();
			this.room = room;
			this.index = index;
		}

		public MyOnclickListener(SeedingRoom room, int index, int order) {
			super();
			this.room = room;
			this.index = index;
			this.order = order;
		}

		@Override
		public void onClick(View v) {
			// The message carries the room and position (arg2), but it is only sent for the order,
			// share and more actions (what 5, 6 and 7).
			Message msg = handler.obtainMessage();
			msg.obj = room;
			msg.arg2 = index;
			switch (v.getId()) {
			case R.id.createrImg:// 头像
				// Each case first closes a showing index popup and does nothing else, so a tap
				// made while the popup is open only dismisses it.
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}else
				{
					// The user's own avatar switches the index pager to page 3; anyone else's
					// opens OtherActivity with the creator id.
					if(UserSet.getInstance().getUserId().equals(room.getCreaterId()))
					{
						IndexActivity.instance.indexPager.setCurrentItem(3);
					}
					else
					{
						context.startActivity(new Intent(context,OtherActivity.class).putExtra("userId", room.getCreaterId()));
					}
				}
				break;
			case R.id.bgView:// 背景图片
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}
				else
				{
					// If the same room is playing, the player opens, with the history item when
					// the play type is HISTORY. If another room is playing, its service is stopped
					// first.
					if(app.isPlaying() && app.getRoom()!=null)//是否有播放
					{
						if(app.getRoom()!=null && app.getRoom().getRoomId().equals(room.getId()))//频道一致
						{
							if(Params.HISTORY.equals(app.getPlayType()))
							{
								context.startActivity(new Intent(context,NowPlayingActivity.class).putExtra("roomId", room.getId()).putExtra("playHistory",true).putExtra("item", app.getItem()));
							}
							else
							{
								context.startActivity(new Intent(context,NowPlayingActivity.class).putExtra("roomId", room.getId()));
							}
						}
						else//频道不一致 要重新播放
						{
							if(Params.HISTORY.equals(app.getPlayType()))
							{
								context.stopService(new Intent(context,PlayService.class).putExtra("state", 0));
							}
							else if(Params.SEEDING.equals(app.getPlayType()))
							{
								context.stopService(new Intent(context,QPlayService.class).putExtra("state", 0));
							}
							// The shared playback fields are cleared so that the app state no
							// longer names the previous room before the player opens for this one.
							app.setPlaying(false);
							app.setPlayType("");
							app.setAudioPath(null);
							app.setRoom(null);
							context.startActivity(new Intent(context,NowPlayingActivity.class).putExtra("roomId", room.getId()));
						}
					}else
					{
						context.startActivity(new Intent(context,NowPlayingActivity.class).putExtra("roomId", room.getId()));
					}
				}
				break;
			case R.id.orderCheck:// 预订
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}else
				{
					// A logged-in user sends what=5 with arg1 as the bound order state; otherwise
					// IndexActivity is recorded as the return target and login opens.
					if(UserSet.getInstance().isLogin())
					{
						msg.what = 5;
						msg.arg1 = order;
						msg.sendToTarget();
					}else
					{
						app.setLastActivity(IndexActivity.class);
						context.startActivity(new Intent(context,LoginActivity.class));
					}
				}
				break;
			case R.id.conmentNoTv:// 评论
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}
				else
				{
				context.startActivity(new Intent(context,ConmentListActivity.class).putExtra("roomId", room.getId()).putExtra("createrId", room.getCreaterId()).putExtra("roomName", room.getLivingRoomName()));
				}
				break;
			case R.id.conmentImg:// 评论
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}
				else
				{
				context.startActivity(new Intent(context,ConmentListActivity.class).putExtra("roomId", room.getId()).putExtra("createrId", room.getCreaterId()).putExtra("roomName", room.getLivingRoomName()));
				}
				break;
			case R.id.shareImg:// 分享
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}
				else
				{
					msg.what = 6;
					msg.sendToTarget();//分享
				}
				break;
			case R.id.moreImg:// 更多
				if(IndexActivity.pop!=null && IndexActivity.pop.isShowing())
				{
					IndexActivity.pop.dismiss();
				}
				else
				{
					msg.what = 7;
					msg.sendToTarget();//更多设置
				}
				break;
			}
		}
	}

	/**
	 * This Handler is created during construction with no looper argument, so it runs on the
	 * looper of the thread that builds the adapter.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 圆角图片
				JSONObject json = (JSONObject) msg.obj;
				// opt returns null for a missing key, so a missing "img" entry leaves img null
				// here.
				ImageView img = (ImageView) json.opt("img");
				Bitmap bitmap = (Bitmap) json.opt("bitmap");
				img.setImageBitmap(bitmap);
				break;
			case 1:// 默认圆角图片
				ImageView img2 = (ImageView) msg.obj;
				img2.setImageBitmap(app.getDefaultUser());
				break;
			}
		};
	};
}
