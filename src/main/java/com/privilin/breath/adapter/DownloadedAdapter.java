/*
 * Binds a list of DownloadRoomInfo records to rows of the downloaded_item layout, each showing a
 * cover image, the room name and a program-count label. getView reuses recycled rows through a
 * DownloadedViewHolder kept in the row's tag, so the findViewById lookups run only when a row is
 * first inflated. The adapter keeps the caller's list by reference, so the caller must call
 * notifyDataSetChanged after changing that list.
 */
package com.privilin.breath.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.entities.DownloadRoomInfo;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class DownloadedAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<DownloadRoomInfo> list;
	private MyApplication app;
	
	

	public DownloadedAdapter(Context context,ArrayList<DownloadRoomInfo> list) {
		this.context = context;
		this.list = list;
		// The application object supplies the default program bitmap, used directly when a room
		// has no picture and passed to Utils.display as the fallback otherwise.
		app = (MyApplication) context.getApplicationContext();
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
		// Ids are plain positions, so they do not stay with an item when the list is reordered.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		
		DownloadedViewHolder holder = null;
		// A null convertView means no recycled row is available; otherwise the tag set below holds
		// the holder for that row.
		if(contentview == null){
			holder = new DownloadedViewHolder();
			contentview = LayoutInflater.from(context).inflate(R.layout.downloaded_item, null);	
			ImageView programImg = (ImageView) contentview.findViewById(R.id.programImg);
			TextView subjectNameTv = (TextView) contentview.findViewById(R.id.subjectNameTv);
			TextView subjectNoTv = (TextView) contentview.findViewById(R.id.subjectNoTv);
			
			holder.programImg = programImg;
			holder.subjectNameTv = subjectNameTv;
			holder.subjectNoTv = subjectNoTv;
			
			// Storing the holder in the tag is what lets the else branch skip the view lookups.
			contentview.setTag(holder);
		}else {
			holder = (DownloadedViewHolder) contentview.getTag();
		}
		DownloadRoomInfo info = list.get(position);
		if(Utils.isEmpty(info.getPicUrl())){
			holder.programImg.setImageBitmap(app.getDefaultProgram());
		}else{
			// Load the "_head" thumbnail variant, with a timestamp to bypass caching
			String path = info.getPicUrl();
			// The URL must contain a dot, or lastIndexOf returns -1 and substring throws; e.g.
			// "a/cover.jpg" becomes "a/cover_head.jpg?time=" plus the current milliseconds.
			String tmp = path.substring(0, path.lastIndexOf("."));
			String last = path.substring(path.lastIndexOf("."));
			path = tmp+"_head"+last+"?time="+System.currentTimeMillis();
			Utils.display(context, holder.programImg, path,app.getDefaultProgram());
		}
		holder.subjectNameTv.setText(info.getRoomName());
		holder.subjectNoTv.setText("节目数："+info.getNumber());
		return contentview;
	}
	/**
	 * Caches the three child views of one inflated row.
	 */
	class DownloadedViewHolder{
		public TextView subjectNoTv;
		public TextView subjectNameTv;
		public ImageView programImg;
	}
	
	
}
