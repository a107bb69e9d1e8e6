/*
 * Shows the user's wallet balance and a paged list of wallet entries, fetched over a background
 * SendThread. The activity Handler `hand` makes every UI change on the main thread. The XListView
 * callbacks post 1 (refresh) or 2 (load more). The response handler built in getWalletInfo parses
 * the JSON, appends entries to the shared list, then posts 3 to show the balance and footer state
 * and 0 to dismiss the dialog and stop the list animation. `page` and `flag` carry state between
 * these steps: `flag` tells stopAction and case 4 which gesture is running.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.WalletAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.WalletInfo;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.XListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWalletActivity extends Activity implements XListView.IXListViewListener {
	private WalletAdapter adpter;
	private LoadingDialog dialog;
	private XListView walletListView;
	private TextView myMoneyTv;
	
	/**
	 * Backing list shared with the adapter; the response handler appends to it, while refresh and
	 * onResume clear it.
	 */
	private ArrayList<WalletInfo> list = new ArrayList<WalletInfo>();
	private String flag = "";
	/**
	 * Zero-based page index sent as "page" in the request body.
	 */
	private int page = 0;
	private int pageSize = 10;//数据量单次加载量

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_wallet);
		walletListView = (XListView) findViewById(R.id.walletListView);
		walletListView.setXListViewListener(this);
		adpter = new WalletAdapter(this, list);
		walletListView.setAdapter(adpter);
		walletListView.hideFooter();
		myMoneyTv = (TextView) findViewById(R.id.myMoneyTv);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
	}

	public void goBack(View view) {
		finish();
	}

	public void doWithdrawCash(View view) {
		this.startActivity(new Intent(this, WithDrawlCashActivity.class));
	}

	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Case 0 ends every request, closing the dialog and the refresh or load-more
			// indicator.
			case 0:
				if (dialog!=null && dialog.isShowing()) {
					dialog.dismiss();
				}
				stopAction();
				break;
			// Refresh resets to page 0 and empties the list before fetching, so the new results
			// are appended to an empty list.
			case 1:
				flag = "refresh";
				page = 0;
				list.clear();
				adpter.notifyDataSetChanged();
				if (list.size() < pageSize) {
					walletListView.hideFooter();
				} else {
					walletListView.showFooter();
				}
				getWalletInfo();
				break;
			// Load more advances the page and appends the next results after the entries already
			// shown.
			case 2:
				flag = "more";
				page += 1;
				getWalletInfo();
				break;
			// The footer appears only once the list holds at least pageSize entries: 10 entries
			// show it, 7 hide it.
			case 3:
				myMoneyTv.setText(new StringBuilder().append(UserSet.getInstance().getTotalMoney()).toString());// 总钱数
				adpter.notifyDataSetChanged();
				if (list.size() < pageSize) {
					walletListView.hideFooter();
				} else {
					walletListView.showFooter();
				}
				break;
			case 4:
				if ("refresh".equals(flag)) {
					Utils.showToast(MyWalletActivity.this, "刷新失败，请稍后重试",false);
				} else if ("more".equals(flag)) {
					// Rolling the page back means the next load-more request asks for the same
					// page again.
					page -= 1;
					walletListView.hideFooter();
				} else {
					Utils.showToast(MyWalletActivity.this, "钱包空空的，多参与互动抢钱哦~", false);
				}
				break;
			}
		}
	};

	/**
	 * 获取我的钱包信息
	 */
	public void getWalletInfo() {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						// Entries are parsed only when code is "1"; the balance is stored in
						// UserSet before the list is read, so case 3 shows the new amount.
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							String amount = data.optString("amount");
							UserSet.getInstance().setTotalMoney(amount);
							JSONArray array = data.optJSONObject("ewalletDetails").optJSONArray("content");
							if (array!=null && array.length()!=0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);
									WalletInfo item = new WalletInfo();
									item.setName(obj.optString("liveRoomName"));//直播间名字
									item.setMoney(obj.optString("bizAmount"));
									item.setTime(obj.optString("createdTime"));
									list.add(item);
								}
							}
							hand.sendEmptyMessage(3);
							Log.i("msg", "钱包信息:" + responseStr);
						} else {
							Log.e("msg", "获取钱包信息失败：" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.e("msg", "获取钱包信息失败：" + msg.obj.toString());
				}
				// Sent after both the success and failure branches, including after a caught parse
				// exception, so the dialog is dismissed.
				hand.sendEmptyMessage(0);
			}
		};
		if (dialog!=null && !dialog.isShowing()) {
			dialog.show();
		}
		// The body carries page, size and userId; the account id goes in the URL query instead.
		JSONObject json = new JSONObject();
		try {
			json.put("page", page);
			json.put("size", pageSize);
			json.put("userId", UserSet.getInstance().getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = Params.URLHEAD + "/ewallet/getMyEwalletInDetail?account_id=" + UserSet.getInstance().getAccountId();
		SendThread sendThread = new SendThread(handler, url, "post", json);
		sendThread.start();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Every resume reloads from page 0 with an empty list, so returning from the withdraw
		// screen shows fresh data.
		page = 0;
		list.clear();
		adpter.notifyDataSetChanged();
		getWalletInfo();//获取钱包信息
		
	}
	
	@Override
	public void onRefresh() {
		hand.sendEmptyMessage(1);
	}

	@Override
	public void onLoadMore() {
		hand.sendEmptyMessage(2);
	}
	
	public void stopAction() {
		// With the initial empty flag, as after onResume, neither indicator is stopped.
		if ("more".equals(flag)) {
			walletListView.stopLoadMore();
		} else if ("refresh".equals(flag)) {
			walletListView.stopRefresh();
		}
	}
}
