/*
 * Turns WalletInfo entries into rows showing a picture, the item name followed by "发放", a
 * formatted time and the amount followed by "元". Every getView call inflates a fresh row. The
 * bonus bitmap, decoded once in the constructor, stands in when an entry has no picture path.
 */
package com.privilin.breath.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.entities.WalletInfo;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class WalletAdapter extends BaseAdapter {
	private ArrayList<WalletInfo> list;
	private Context context;
	private Bitmap bonus;

	public WalletAdapter(Context context, ArrayList<WalletInfo> list) {
		super();
		this.context = context;
		this.list = list;
		// Decoded once and shared by every row that lacks a picture path.
		bonus = BitmapFactory.decodeResource(context.getResources(), R.drawable.bonus);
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
	public View getView(int index, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.wallet_item,
				null);
		WalletInfo item = list.get(index);
		// A null entry returns the inflated row with none of its fields filled.
		if (item != null) {
			ImageView subjectImg = (ImageView) view
					.findViewById(R.id.subjectImg);// 节目图片
			TextView subjectInfoTv = (TextView) view
					.findViewById(R.id.subjectInfoTv);// 节目名称+发放
			TextView timeTv = (TextView) view.findViewById(R.id.timeTv);// 时间
			TextView moneyTv = (TextView) view.findViewById(R.id.moneyTv);// 金额
			MyApplication app = (MyApplication) context.getApplicationContext();
			String picPath = item.getPicPath();
			if (!Utils.isEmpty(picPath)) {
				// A dot counts as the extension only if it comes after the last slash; for "a.b/c"
				// the cut falls at the end, giving "a.b/c_assistant".
				int dot = picPath.lastIndexOf(".") > picPath.lastIndexOf("/") ? picPath.lastIndexOf(".") : picPath.length();
				String child = picPath
						.substring(0, dot);
				String end = picPath.substring(dot);
				// "_assistant" goes before the extension, e.g. "x.png" becomes "x_assistant.png";
				// a name without one gets it at the end.
				picPath = child + "_assistant" + end;
				Utils.display(context, subjectImg, picPath,app.getDefaultProgram());
			}
			else
			{
				subjectImg.setImageBitmap(bonus);
			}
			subjectInfoTv.setText(item.getName()+"发放");
			// The time must be numeric text, or parseLong throws NumberFormatException.
			timeTv.setText(Utils.formatDate(Long.parseLong(item.getTime())));
			moneyTv.setText(item.getMoney()+"元");
		}
		return view;
	}

}
