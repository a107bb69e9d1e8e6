/*
 * Renders the comments on a program, one row each, with avatar, sender name, relative time and
 * text. Each comment's text is shown plain or prefixed with "@nickname ", depending on how its
 * sender and recipient relate to the program creator id passed in. Tapping the avatar opens
 * another user's page unless the sender is the signed-in user.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.activities.OtherActivity;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Conment;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class ConmentListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Conment> list;
	private MyApplication app;
	private String createrId;
	public ConmentListAdapter(Context context,ArrayList<Conment> list,Handler hand,String createrId){
		this.context = context;
		this.list = list;
		this.createrId = createrId;
		// The application object supplies the default avatar bitmap. It is used directly when a
		// comment has no head image path, and is otherwise passed as the fallback to
		// Utils.display.
		app = (MyApplication)context.getApplicationContext();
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

	@SuppressLint({ "InflateParams", "ViewHolder" })
	@Override
	public View getView(int index, View arg1, ViewGroup arg2) {
		final Conment conment = list.get(index);
		View view = LayoutInflater.from(context).inflate(R.layout.conment_list_item, null);
		ImageView headImg = (ImageView)view.findViewById(R.id.headImg);
		TextView nameTv = (TextView)view.findViewById(R.id.nameTv);
		TextView timeTv = (TextView)view.findViewById(R.id.timeTv);
		TextView contentTv = (TextView)view.findViewById(R.id.contentTv);
		if(Utils.isEmpty(conment.getHeadPath())){
			headImg.setImageBitmap(app.getDefaultUser());
		}else{
			Utils.display(context, headImg, conment.getHeadPath(), app.getDefaultUser());
		}
		
		headImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Compares the signed-in id with the sender id, so a user tapping their own avatar
				// stays on the current screen.
				if(!UserSet.getInstance().getUserId().equals(conment.getFromUserId()))
					context.startActivity(new Intent(context,OtherActivity.class).putExtra("userId",conment.getFromUserId()));
			}
		});
		
		// Example: creator A writing to B (toNickName "Bob", content "hi") shows "@Bob hi", while
		// A writing to A shows just "hi".
		if(conment.getFromUserId().equals(createrId)){
			//如果评论人是节目创建者,当fromUserId == toUserId时表示创建者的留言，当如果不等则为回复，直接填入文本。
			if(conment.getFromUserId().equals(conment.getToUserId())){
				contentTv.setText(conment.getContent());
			}else{
				contentTv.setText("@"+conment.getToNickName() + " " + conment.getContent());
			}
		}else{
			// A non-creator's comment is plain only when it is addressed to the creator and has no
			// associated comment id. Replies to another comment get the "@nickname " prefix.
			if(conment.getToUserId().equals(createrId) && Utils.isEmpty(conment.getAssociateCommentId())){
				contentTv.setText(conment.getContent());
			}else{
				contentTv.setText("@"+conment.getToNickName() + " " + conment.getContent());
			}
		}
		nameTv.setText(conment.getFromNickName());
		// The relative time text comes from Utils.daysFromNow applied to the comment's time value.
		timeTv.setText(Utils.daysFromNow(conment.getTime()));
		
		return view;
	}

}
