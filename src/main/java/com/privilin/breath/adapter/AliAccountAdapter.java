/*
 * Binds a list of Alipay account records to rows and reports row actions to a Handler supplied by
 * the caller. Tapping a row marks its icon as the chosen one and sends message 12 with the account
 * id. A long press reveals that row's edit and delete panel. Edit sends message 11 with the whole
 * record, and delete sends message 2 with the id. Two fields, currentImg and currentLayout,
 * remember the last marked icon and the open panel across rows, so only one of each is active at a
 * time.
 */
package com.privilin.breath.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.entities.AliAcountInfo;

import java.util.ArrayList;

public class AliAccountAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<AliAcountInfo> list;
	private Handler handler;
	/** 上一次选中的默认图标 */
	private ImageView currentImg;
	
	/**
	 * Panel revealed by the most recent long press. It is null when no panel is open, and edit or
	 * delete set it back to null.
	 */
	private LinearLayout currentLayout;

	public AliAccountAdapter(Context context, ArrayList<AliAcountInfo> list,
			Handler handler) {
		this.context = context;
		this.list = list;
		this.handler = handler;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final AliAcountInfo info = list.get(position);
		// A fresh row is inflated on every call and convertView is not reused, so each listener
		// below closes over this row's own views and record.
		View view = LayoutInflater.from(context).inflate(
				R.layout.ali_account_item, null);
		final ImageView defaultImg = (ImageView) view
				.findViewById(R.id.defaultImg);
		TextView aliNameTv = (TextView) view.findViewById(R.id.aliNameTv);
		TextView aliAccountTv = (TextView) view.findViewById(R.id.aliAccountTv);
		final LinearLayout optionLayout = (LinearLayout)view.findViewById(R.id.optionLayout);
		TextView editTv = (TextView)view.findViewById(R.id.editTv);
		TextView deleteTv = (TextView)view.findViewById(R.id.deleteTv);
		if (info.isDefault()) {
			defaultImg.setImageResource(R.drawable.check_press_icon);
		} else {
			defaultImg.setImageResource(R.drawable.add_bg);
		}
		aliNameTv.setText("支付宝实名：" + info.getAlipayRealName());
		aliAccountTv.setText("支付宝账号：" + info.getAlipayAccount());

		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Before the first tap currentImg is null and nothing is cleared. After that, the
				// previously tapped icon is reset to the unselected drawable before the new one is
				// marked.
				if (currentImg != null) {
					currentImg.setImageResource(R.drawable.add_bg);
				}
				defaultImg.setImageResource(R.drawable.check_press_icon);
				currentImg = defaultImg;
				Message msg = handler.obtainMessage();
				msg.what = 12;
				msg.obj = info.getId();
				msg.sendToTarget();
			}
		});
		
		editTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Hides and forgets the open panel before the edit request goes out, so a later
				// long press on another row has no stale panel to hide.
				if(currentLayout != null){
					currentLayout.setVisibility(View.INVISIBLE);
					currentLayout = null;
				}
				
				Message msg = handler.obtainMessage();
				msg.what = 11;
				msg.obj = info;
				msg.sendToTarget();
			}
		});
		
		deleteTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same panel reset as edit, done before message 2 carries the id to the Handler.
				if(currentLayout != null){
					currentLayout.setVisibility(View.INVISIBLE);
					currentLayout = null;
				}
				Message msg = handler.obtainMessage();
				msg.what= 2;
				msg.obj = info.getId();
				msg.sendToTarget();
			}
		});
		
		view.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Hides any other row's panel so at most one shows. Returning true consumes the
				// long press, so the row's click listener does not also fire and change the
				// default icon.
				if(currentLayout != null){
					currentLayout.setVisibility(View.INVISIBLE);
				}
				optionLayout.setVisibility(View.VISIBLE);
				currentLayout = optionLayout;
				return true;
			}
		});
		return view;
	}

}
