/*
 * Lists subscribed rooms from SeedingRoom with a cover, program and room names, and a status badge
 * or next-episode time. A tap opens NowPlayingActivity for the room and works with the playback
 * state held in MyApplication. If that same room is already playing, the player is reopened. If
 * another room is playing, its service is stopped and the shared state cleared first. A long press
 * posts the row position to an optional Handler.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.services.PlayService;
import com.privilin.breath.services.QPlayService;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class OrderAdapter extends BaseAdapter {
	private ArrayList<SeedingRoom> list;
	private Context context;
	private int blackText;
	private Handler handler;
	private MyApplication app;

	public OrderAdapter(ArrayList<SeedingRoom> list, Context context, Handler handler) {
		this.list = list;
		this.context = context;
		this.handler = handler;
		app = (MyApplication) context.getApplicationContext();
		// Used for the status text when the program status is "10".
		blackText = context.getResources().getColor(R.color.blackText);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SeedingRoom room = list.get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.order_list_item, null);
		ImageView subjectImg = (ImageView) view.findViewById(R.id.subjectImg);
		TextView subjectNameTv = (TextView) view.findViewById(R.id.subjectNameTv);
		TextView roomNameTv = (TextView) view.findViewById(R.id.roomNameTv);
		TextView statusTv = (TextView) view.findViewById(R.id.statusTv);
		TextView noSeedingTv = (TextView) view.findViewById(R.id.noSeedingTv);
		
		String picPath = room.getPicPath();
		// The path needs a dot: "a/cover.jpg" becomes "a/cover_head.jpg?time=" plus the current
		// milliseconds; with no dot, substring gets -1 and throws.
		if(!Utils.isEmpty(picPath)){
			// Load the "_head" thumbnail variant, with a timestamp to bypass caching
			String tmp = picPath.substring(0, picPath.lastIndexOf("."));
			String last = picPath.substring(picPath.lastIndexOf("."));
			picPath = tmp+"_head"+last+"?time="+System.currentTimeMillis();
			Utils.display(context, subjectImg, picPath, app.getDefaultProgram());
		}else{
			subjectImg.setImageBitmap(app.getDefaultProgram());
		}
		
		ProgramInfo program = room.getProgram();
		// With no program the name is made INVISIBLE, so it keeps its space, and the not-live
		// badge is shown.
		if(program == null){
			subjectNameTv.setVisibility(View.INVISIBLE);
			noSeedingTv.setVisibility(View.GONE);
			statusTv.setVisibility(View.VISIBLE);
			statusTv.setBackgroundResource(R.drawable.order_status_bg2);
			statusTv.setText("未直播");
		}else{
			subjectNameTv.setText(program.getName());
			// Status codes are compared as strings and a null status throws. Any code other than
			// "20" or "10" leaves statusTv and noSeedingTv as the layout defines them.
			if(program.getStatus().equals("20")){
				statusTv.setText("直播中");
				statusTv.setVisibility(View.VISIBLE);
				noSeedingTv.setVisibility(View.GONE);
				statusTv.setBackgroundResource(R.drawable.order_status_bg);
			}else if(program.getStatus().equals("10")){
				String timeStr = program.getPremiereTime();
				// If the premiere time is empty, the views keep their layout visibility but still
				// lose the badge background below.
				if(!Utils.isEmpty(timeStr)){
					noSeedingTv.setVisibility(View.VISIBLE);
					statusTv.setVisibility(View.GONE);
					// The time must be numeric text; otherwise Long.parseLong throws
					// NumberFormatException.
					noSeedingTv.setText("下期时间："+Utils.formatDate(Long.parseLong(timeStr)));
				}
				statusTv.setBackgroundDrawable(null);
				statusTv.setTextColor(blackText);
			}
		}
		roomNameTv.setText(room.getLivingRoomName());
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(app.isPlaying() && app.getRoom()!=null){
					// This room counts as the one playing only when the app's room id equals this
					// room's id and a current item exists.
					if(app.getRoom()!=null && app.getRoom().getRoomId().equals(room.getId()) && app.getItem()!=null){
						// For history playback, the current item and a playHistory flag are passed
						// so the player shows what is already playing.
						if(Params.HISTORY.equals(app.getPlayType())){
							context.startActivity(new Intent(context,
									NowPlayingActivity.class)
									.putExtra("roomId", room.getId())
									.putExtra("playHistory", true)
									.putExtra("item", app.getItem()));
						}else{
							context.startActivity(new Intent(context,
									NowPlayingActivity.class)
									.putExtra("roomId", room.getId()));
						}
					}else{
						// Another room is playing: stop it before opening this one
						if(Params.HISTORY.equals(app.getPlayType())){
							// The service stopped depends on the play type: PlayService for
							// HISTORY, QPlayService for SEEDING, and neither for any other type.
							context.stopService(new Intent(context,
									PlayService.class).putExtra("state", 0));
						}else if(Params.SEEDING.equals(app.getPlayType())){
							context.stopService(new Intent(context,
									QPlayService.class).putExtra("state", 0));
						}
						// The shared playback fields are cleared after the service is stopped and
						// before the new room opens, so the player starts with no active room.
						app.setPlaying(false);
						app.setPlayType("");
						app.setAudioPath(null);
						app.setRoom(null);
						
						context.startActivity(new Intent(context,
								NowPlayingActivity.class)
								.putExtra("roomId", room.getId()));
					}
				}else{
					// When nothing is playing or no room is set, the room opens directly.
					context.startActivity(new Intent(context,
							NowPlayingActivity.class)
							.putExtra("roomId", room.getId()));
				}
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(list.size() == 0){
					return false;
				}else{
					// Unlike the message list, this adapter accepts a null handler; the long press
					// is then not consumed.
					if(handler!=null){
						Message msg = handler.obtainMessage();
						msg.what = 5;
						msg.arg1 = position;
						msg.sendToTarget();
						return true;
					}else{
						return false;
					}
				}
			}
		});
		
		return view;
	}

}
