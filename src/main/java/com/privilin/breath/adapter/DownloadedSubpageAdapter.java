/*
 * Binds DownloadItemEntity records to rows of the downloaded_subpage_item layout, showing an
 * episode title, duration, time since download and file size. Rows are recycled through a
 * PageViewHolder stored in each view's tag. The title comes from the stored name: first cut at its
 * last underscore, then cut by formatName where the current user's id appears, then prefixed with
 * the program number.
 */
package com.privilin.breath.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class DownloadedSubpageAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<DownloadItemEntity> list;
	

	public DownloadedSubpageAdapter(Context context,ArrayList<DownloadItemEntity> list) {
		this.context = context;
		this.list = list;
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

	@Override
	public View getView(int position, View contentview, ViewGroup parent) {
		
		PageViewHolder holder = null;
		// Views are looked up only for a freshly inflated row; recycled rows take their holder
		// from the tag.
		if(contentview == null){
			holder = new PageViewHolder();
			contentview = LayoutInflater.from(context).inflate(R.layout.downloaded_subpage_item, null);
			TextView nameTv = (TextView) contentview.findViewById(R.id.nameTv);
			TextView lengthTv = (TextView) contentview.findViewById(R.id.lengthTv);
			TextView timeTv = (TextView) contentview.findViewById(R.id.timeTv);
			TextView sizeTv = (TextView) contentview.findViewById(R.id.sizeTv);
			
			holder.nameTv = nameTv;
			holder.lengthTv = lengthTv;
			holder.timeTv = timeTv;
			holder.sizeTv = sizeTv;
			
			contentview.setTag(holder);
		}else{
			holder = (PageViewHolder) contentview.getTag();
		}
		DownloadItemEntity item = list.get(position);
		
		// Strip the trailing "_..." suffix from the stored name
		String str = item.getName();
		// Only the segment after the last underscore is dropped: "a_b_c" becomes "a_b". A null
		// name throws here.
		if(str.contains("_")){
			str = str.substring(0, str.lastIndexOf("_"));
		}
		// The order matters: the underscore suffix is removed first, then formatName cuts at the
		// user id.
		holder.nameTv.setText("第"+item.getProgramNo()+"期  "+formatName(str));
		// Duration and download time are turned into strings by concatenation because these Utils
		// helpers are called with strings.
		holder.lengthTv.setText(Utils.formatAudioDuration(item.getDuration()+""));
		holder.timeTv.setText(Utils.daysFromNow(item.getDownloadTime()+""));
		holder.sizeTv.setText(Utils.formatLength(item.getAudioSize()));
		
		return contentview;
	}
	
	// Cuts the name off where the current user's id begins
	public String formatName(String str){
		// The user id is looked up twice, and the cut happens at its first occurrence: with id
		// "u7", "Yogau7x" becomes "Yoga".
		if(str.contains(UserSet.getInstance().getUserId())){
			int i = str.indexOf(UserSet.getInstance().getUserId());
			return str.substring(0, i);
		}else{
			return str;
		}
		
	}
	
	/**
	 * Caches the four text views of one row.
	 */
	class PageViewHolder{
		public TextView timeTv;
		public TextView sizeTv;
		public TextView lengthTv;
		public TextView nameTv;
	}
}
