/*
 * Shows withdrawal records with the Alipay account name, the amount as a negative figure, the
 * request time and a status. Row views are reused through a holder stored as the view's tag. The
 * status comes from a numeric flag string with six known values, 10 through 60, each mapped to a
 * label. Rejected (30) and failed (60) are drawn in a different color from the rest.
 */
package com.privilin.breath.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privilin.breath.R;
import com.privilin.breath.entities.Docashdetals;
import com.privilin.breath.utils.Utils;

import java.util.ArrayList;

public class DoCashDetailsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Docashdetals> list;
	// 拒绝颜色
	private int seedingTextColor;
	// 开始时间颜色
	private int conmentNameColor;

	public DoCashDetailsAdapter(Context context, ArrayList<Docashdetals> list) {
		this.context = context;
		this.list = list;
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

	@Override
	public View getView(int position, View contentView, ViewGroup group) {
		DocashViewHolder holder = null;
		Docashdetals details = list.get(position);
		// Only a newly inflated row looks up its views. A recycled row gets them from the tag, so
		// the code below must set every field, or the row would still show the previous record's
		// data.
		if (contentView == null) {
			holder = new DocashViewHolder();
			contentView = LayoutInflater.from(context).inflate(
					R.layout.do_cash_item, null);
			TextView accountTv = (TextView) contentView
					.findViewById(R.id.accountTv);
			TextView moneyTv = (TextView) contentView
					.findViewById(R.id.moneyTv);
			TextView timeTv = (TextView) contentView.findViewById(R.id.timeTv);
			TextView statusTv = (TextView) contentView
					.findViewById(R.id.statusTv);
			holder.accountTv = accountTv;
			holder.moneyTv = moneyTv;
			holder.timeTv = timeTv;
			holder.statusTv = statusTv;
			contentView.setTag(holder);
		} else {
			holder = (DocashViewHolder) contentView.getTag();
		}
		String flag = details.getFlag();
		// This chain decides the color. The label it writes is replaced by the switch further
		// down. For an unknown flag neither color nor text is changed here, so a recycled row
		// keeps its old color.
		if("10".equals(flag)){
			holder.statusTv.setText("待审批");
			holder.statusTv.setTextColor(conmentNameColor);
		}else if("20".equals(flag)){
			holder.statusTv.setText("已批准");
			holder.statusTv.setTextColor(conmentNameColor);
		}else if("30".equals(flag)){
			holder.statusTv.setText("驳回");
			holder.statusTv.setTextColor(seedingTextColor);
		}else if("40".equals(flag)){
			holder.statusTv.setText("提现中");
			holder.statusTv.setTextColor(conmentNameColor);
		}else if("50".equals(flag)){
			holder.statusTv.setText("成功");
			holder.statusTv.setTextColor(conmentNameColor);
		}else if("60".equals(flag)){
			holder.statusTv.setText("失败");
			holder.statusTv.setTextColor(seedingTextColor);
		}
		holder.accountTv.setText(details.getAlipay_account_name());
		// A money value of "12.50" is shown as "-12.50".
		holder.moneyTv.setText("-"+details.getMoney());
		// reqCreateTime must be a millisecond count in string form, or Long.parseLong throws.
		holder.timeTv.setText(Utils.formatDate(Long.parseLong(details.getReqCreateTime())));
		// A non-numeric flag throws NumberFormatException here. A numeric flag outside the six
		// cases leaves stateStr empty and the status blank.
		int state = Integer.parseInt(details.getFlag());
		String stateStr = "";
		switch (state) {
		case 10:
			stateStr = "待审批";
			break;

		case 20:
			stateStr = "已审批";
			break;

		case 30:
			stateStr = "已驳回";
			break;
		case 40:
			stateStr = "正在提现";
			break;
		case 50:
			stateStr = "提现成功";
			break;
		case 60:
			stateStr = "提现失败";
			break;
		}
		holder.statusTv.setText(stateStr);
		return contentView;
	}

	/**
	 * Holds the four text views of one row, so a recycled row skips findViewById.
	 */
	class DocashViewHolder {
		/** 支付宝账号 */
		public TextView accountTv;
		/** 支付宝金额 */
		public TextView moneyTv;
		/** 提现时间 */
		public TextView timeTv;
		/** 提现状态 */
		public TextView statusTv;
	}
}
