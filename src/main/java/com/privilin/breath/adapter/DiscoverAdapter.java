/*
 * Builds rows for a list of rooms. Each row shows a resized cover image, name, fan count,
 * description, live or next-broadcast status, and a subscribe checkbox. Row actions go to the
 * caller's Handler as numbered messages: 7 for the more button, 3 for subscribing, and 5 and 6 for
 * touch down and up. Tapping the row opens the now-playing screen after checking the shared
 * playback state in MyApplication. If a different room is playing, its service is stopped first.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class DiscoverAdapter extends BaseAdapter {

	private ArrayList<SeedingRoom> list;
	private Context context;
	private Handler hand;
	private MyApplication app;
	// 正在直播颜色
	private int seedingTextColor;
	// 开始时间颜色
	private int conmentNameColor;

	public DiscoverAdapter(ArrayList<SeedingRoom> list, Context context,
			Handler hand) {
		this.list = list;
		this.context = context;
		this.hand = hand;
		app = (MyApplication) context.getApplicationContext();
		// Both colors are resolved once here instead of on every row bind. Live status uses the
		// first color, and a premiere time or empty status uses the second.
		seedingTextColor = context.getResources().getColor(
				R.color.seedingTextColor);
		conmentNameColor = context.getResources().getColor(
				R.color.conmentNameColor);
	}

	@Override
	public int getCount() {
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

	@SuppressLint("ViewHolder")
	@Override
	public View getView(final int position, View arg1, ViewGroup arg2) {
		// A new row is inflated on each call, so every listener below captures this row's room and
		// position.
		View view = LayoutInflater.from(context).inflate(
				R.layout.discover_list_item, null);
		final SeedingRoom room = list.get(position);
		ImageView bgImg = (ImageView) view.findViewById(R.id.bgImg);
		TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
		TextView personNoTv = (TextView) view.findViewById(R.id.personNoTv);
		TextView timeAndStatusTv = (TextView) view
				.findViewById(R.id.timeAndStatusTv);
		TextView introTv = (TextView) view.findViewById(R.id.introTv);
		final CheckedTextView orderCheckTv = (CheckedTextView) view
				.findViewById(R.id.orderCheckTv);
		ImageView moreImg = (ImageView) view.findViewById(R.id.moreImg);
		
		moreImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Message 7 carries the room, plus its list position in arg1 so the receiver knows
				// which row was acted on.
				Message ms = hand.obtainMessage();
				ms.what = 7;
				ms.obj = room;
				ms.arg1= position;
				ms.sendToTarget();
			}
		});

		String picPath = room.getPicPath();

		if (!Utils.isEmpty(picPath)) {
			// Inserts "_head" before the extension and appends a timestamp query. For example,
			// "img/r1.png" becomes "img/r1_head.png?time=" plus the current milliseconds. The path
			// must contain a dot, because lastIndexOf returning -1 makes substring throw.
			String child = picPath
					.substring(0, picPath.lastIndexOf("."));
			String end = picPath.substring(picPath
					.lastIndexOf("."));
			picPath = child + "_head" + end + "?time=" + System.currentTimeMillis();
			Utils.display(context, bgImg, picPath, app.getDefaultProgram());
		} else {
			bgImg.setImageBitmap(app.getDefaultProgram());
		}
		nameTv.setText(room.getLivingRoomName());
		// The count is hidden when it is missing or exactly "0". Any other string, including "00",
		// is shown as it is.
		if (!Utils.isEmpty(room.getFansCounter())
				&& !"0".equals(room.getFansCounter())) {
			personNoTv.setVisibility(View.VISIBLE);
			personNoTv.setText(room.getFansCounter() + "");
		} else {
			personNoTv.setVisibility(View.GONE);
		}
		introTv.setText(room.getIntro() + "");
		if (room.getLiveFlag()) {
			timeAndStatusTv.setText("正在直播");
			timeAndStatusTv.setTextColor(seedingTextColor);
		} else {
			final String premiereTime = room.getPremiereTime();
			if (Utils.isEmpty(premiereTime)) {
				timeAndStatusTv.setTextColor(conmentNameColor);
				timeAndStatusTv.setText("");
			} else {
				timeAndStatusTv.setTextColor(conmentNameColor);
				// premiereTime must be a numeric millisecond string. Anything else makes
				// Long.parseLong throw NumberFormatException.
				timeAndStatusTv.setText("下期预告："
						+ Utils.formatDate(Long.parseLong(premiereTime)));
			}
		}

		if (room.isOrder()) {
			orderCheckTv.setChecked(true);
		} else {
			orderCheckTv.setChecked(false);
		}

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 先判断是否有正在播放的
				if (app.isPlaying() && app.getRoom() != null) {
					// The current screen is reopened only when the playing room matches this row
					// and a current item exists. A matching room with a null item falls through to
					// the stop-and-reset branch.
					if (app.getRoom() != null
							&& app.getRoom().getRoomId().equals(room.getId())
							&& app.getItem() != null) {
						if (Params.HISTORY.equals(app.getPlayType())) {
							context.startActivity(new Intent(context,
									NowPlayingActivity.class)
									.putExtra("roomId", room.getId())
									.putExtra("playHistory", true)
									.putExtra("item", app.getItem()));
						} else {
							// 表示点开的是当前房间,而且是直播状态
							context.startActivity(new Intent(context,
									NowPlayingActivity.class).putExtra("roomId",
									room.getId()));
						}
					} else {
						// 不一样的情况下，先停掉当前音频流，再跳转
						if (Params.HISTORY.equals(app.getPlayType())) {
							// The service stopped depends on the recorded play type: PlayService
							// for history and QPlayService for live. Any other type stops nothing.
							context.stopService(new Intent(context,
									PlayService.class).putExtra("state", 0));
						} else if (Params.SEEDING.equals(app.getPlayType())) {
							context.stopService(new Intent(context,
									QPlayService.class).putExtra("state", 0));
						}
						// Clears the shared playback state before navigating, so the new screen
						// starts with no room, path or play type set.
						app.setPlaying(false);
						app.setPlayType("");
						app.setAudioPath(null);
						app.setRoom(null);
						context.startActivity(new Intent(context,
								NowPlayingActivity.class).putExtra("roomId",
								room.getId()));
					}
				} else {
					// 没有正在播放的，直接跳转
					context.startActivity(new Intent(context,
							NowPlayingActivity.class).putExtra("roomId",
							room.getId()));
				}

			}
		});

		view.findViewById(R.id.ordersLayout).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (UserSet.getInstance().isLogin()) {
							Message msg = hand.obtainMessage();
							msg.what = 3;
							msg.obj = room;
							msg.arg2 = position;
							// arg1 reports the checkbox state before the tap, 1 for subscribed and
							// 0 otherwise. arg2 carries the row position, so the receiver can tell
							// both the current state and the row.
							if (orderCheckTv.isChecked()) {
								msg.arg1 = 1;
							} else {
								msg.arg1 = 0;
							}
							msg.sendToTarget();
						} else {
							// Records IndexActivity as the screen to return to, then sends a
							// signed-out user to log in.
							app.setLastActivity(IndexActivity.class);
							context.startActivity(new Intent(context,
									LoginActivity.class));
						}
					}
				});

		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					hand.sendEmptyMessage(5);
					break;
				case MotionEvent.ACTION_UP:
					hand.sendEmptyMessage(6);
					break;
				}
				// Returning false leaves the event unconsumed, so the click and subscribe
				// listeners still fire. Only down and up are reported, so a cancelled gesture
				// sends 5 without a matching 6.
				return false;
			}
		});

		return view;
	}

}
