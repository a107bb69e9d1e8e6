/*
 * Lists downloadable program episodes with episode number, name and duration, reusing rows through
 * a holder. The displayed name is trimmed twice: first everything from the last underscore is
 * dropped, then formatName cuts at the signed-in user's id. The download icon sends message 3 with
 * the entity to the Handler. If that program is already the one being downloaded, a toast appears
 * instead. If the user is not logged in with a named account, the login screen opens instead.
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
import com.privilin.breath.activities.LoginActivity;
import com.privilin.breath.activities.NowPlayingActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class DownloadAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<DownloadItemEntity> list = new ArrayList<DownloadItemEntity>();
	private Handler hand;
	public DownloadAdapter(Context context,Handler hand,ArrayList<DownloadItemEntity> list){
		this.context = context;
		this.list = list;
		this.hand = hand;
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
	public View getView(int position, View view, ViewGroup parent) {
		final DownloadItemEntity entity = list.get(position);
		DownloadViewHolder holder =null;
		if(view == null){
			holder = new DownloadViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.nowplaying_download_item, null);
			TextView nameAndNoTv = (TextView)view.findViewById(R.id.nameAndNoTv);
			TextView timeTv = (TextView)view.findViewById(R.id.timeTv);
			ImageView downloadImg = (ImageView)view.findViewById(R.id.downloadImg);
			holder.nameAndNoTv = nameAndNoTv;
			holder.timeTv = timeTv;
			holder.downloadImg = downloadImg;
			view.setTag(holder);
		}else{
			holder = (DownloadViewHolder)view.getTag();
		}
	   
		String name = entity.getName();
		// For example, "Morning_3" becomes "Morning". A name with several underscores keeps
		// everything before the last one.
		if(name.contains("_")){
			name = name.substring(0,name.lastIndexOf("_"));
		}
		holder.nameAndNoTv.setText("第"+entity.getProgramNo()+"期  " + formatName(name));
		holder.timeTv.setText(Utils.formatAudioDuration(entity.getDuration()+""));
		// The listener is set on every bind, not only when the row is inflated, so a recycled row
		// captures the current entity instead of the one it showed before.
		holder.downloadImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApplication app = (MyApplication)context.getApplicationContext();
				// Anonymous logins count as not logged in here, so they are sent to the login
				// screen too.
				if(UserSet.getInstance().isLogin() && !Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType())){
					// Compares against the single program id held by the application, so only that
					// one program triggers the already-queued toast.
					if(entity.getId().equals(app.getDownloadProgramId())){
						Utils.showToast(context, "节目已在下载队列", false);
					}else{
						Message msg = hand.obtainMessage();
						msg.obj = entity;
						msg.what = 3;
						msg.sendToTarget();
					}
				}else{
					// NowPlayingActivity is recorded as the screen to return to after logging in.
					app.setLastActivity(NowPlayingActivity.class);
					context.startActivity(new Intent(context,LoginActivity.class));
				}
			}
		});
		return view;
	}
	
	/**
	 * Returns the text before the first occurrence of the current user id. For example,
	 * "show42abc" with id "42" gives "show". Names without the id are returned unchanged.
	 */
	public String formatName(String name){
		if(name.contains(UserSet.getInstance().getUserId())){
			return name.substring(0,name.indexOf(UserSet.getInstance().getUserId()));
		}
		return name;
	}
	
	public class DownloadViewHolder{
		public TextView nameAndNoTv;
		public ImageView downloadImg;
		public TextView timeTv;
	}
}
