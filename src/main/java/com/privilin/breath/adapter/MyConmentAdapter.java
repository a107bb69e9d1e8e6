/*
 * Renders comment rows from Conment: avatar, time, content and a name line that shows either the
 * sender alone or "sender@target". When the comment has associated content, a quoted block appears
 * under the target's nickname; otherwise that block is hidden. Each call inflates a new row.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Conment;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class MyConmentAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Conment> list;
	private MyApplication app;

	public MyConmentAdapter(Context context, ArrayList<Conment> list,
			Handler handler) {
		this.context = context;
		this.list = list;
		app = (MyApplication) context.getApplicationContext();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return list.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Conment conment = list.get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.my_conment_list_item, null);
		ImageView headImg = (ImageView) view.findViewById(R.id.headImg);
		TextView nameTv = (TextView) view.findViewById(R.id.nameTv);
		TextView timeTv = (TextView) view.findViewById(R.id.timeTv);
		TextView contentTv = (TextView) view.findViewById(R.id.contentTv);
		RelativeLayout myConmentLayout = (RelativeLayout) view.findViewById(R.id.myConmentLayout);
		TextView myNameTv = (TextView) view.findViewById(R.id.myNameTv);
		TextView myContentTv = (TextView) view.findViewById(R.id.myContentTv);
		
		// With no avatar path the default user bitmap is shown; otherwise it is the fallback
		// passed to Utils.display.
		if(Utils.isEmpty(conment.getHeadPath())){
			headImg.setImageBitmap(app.getDefaultUser());
		}else{
			Utils.display(context, headImg, conment.getHeadPath(),app.getDefaultUser());
		}
		
		timeTv.setText(Utils.daysFromNow(conment.getTime()));
		contentTv.setText(conment.getContent());
		
		// With no target nickname, the line shows only the sender.
		if(Utils.isEmpty(conment.getToNickName())){
			nameTv.setText(conment.getFromNickName());
		}else{
			// The sender nickname must be non-null here or equals throws. For differing names the
			// line reads "from@to", e.g. "A@B". Equal names show the sender alone.
			if(!conment.getFromNickName().equals(conment.getToNickName())){
				if(conment.getToNickName().equals(UserSet.getInstance().getUserName())){
					if(conment.getFromNickName().equals(UserSet.getInstance().getUserName())){
						nameTv.setText(conment.getFromNickName());
					}else{
						nameTv.setText(conment.getFromNickName()+"@"+conment.getToNickName());
					}
				}else{
					nameTv.setText(conment.getFromNickName()+"@"+conment.getToNickName());
				}
				
			}else{
				nameTv.setText(conment.getFromNickName());
			}
		}
		
		String associateContent = conment.getAssociateContent();
		// The quoted block is hidden or shown on every call, since rows are never recycled.
		if(Utils.isEmpty(associateContent)){
			myConmentLayout.setVisibility(View.GONE);
		}else{
			myConmentLayout.setVisibility(View.VISIBLE);
			// The quoted text is labelled with the target nickname, the author of the comment
			// being replied to.
			myNameTv.setText(conment.getToNickName());
			myContentTv.setText(conment.getAssociateContent());
		}
		
		return view;
	}

}
