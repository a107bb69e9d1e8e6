/*
 * Lets a logged-in user withdraw wallet balance to an Alipay account and browse a paged list of
 * past withdrawals. Each network call runs on a SendThread that posts its result to a Handler made
 * for that call. That handler parses the JSON and forwards numbered messages to the shared hand
 * handler, which updates views, dismisses the loading dialog and stops the list's refresh or
 * load-more indicator. onCreate queues message 7 to fetch the saved Alipay account, and every
 * onResume queues message 6, which resets paging and reloads the withdrawal list. The fields flag
 * and pageNumber carry paging state between the list callbacks and the result handling.
 */
package com.privilin.breath.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.DoCashDetailsAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.AliAcountInfo;
import com.privilin.breath.entities.Docashdetals;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class WithDrawlCashActivity extends Activity implements
		XListView.IXListViewListener {
	private TextView userNameTv;

	private EditText countSumTv;

	private TextView cashInfoTv;

	private TextView nodataTv;

	private XListView theDetailsListView;

	private EditText aliName;

	private EditText aliCount;

	/**
	 * Payee name and account chosen when the withdraw button is pressed, taken from the saved
	 * account or from the edit fields; the confirm dialog's OK listener reads them when it is
	 * clicked.
	 */
	private String aname;
	private String acount;

	private RelativeLayout infoLayout;
	private RelativeLayout defaultInfoLayout;

	private RelativeLayout cashLayout;
	private LinearLayout detailsLayout;
	private TextView cashTv, detailsTv;
	private View cashView, detailsView;

	private TextView defaultAliNameTv;

	private TextView defaultAliCountTv;

	private LoadingDialog pd;

	/**
	 * Last parsed withdrawal amount, read by the confirm dialog's OK listener at click time.
	 */
	private double money = 0;

	/**
	 * Balance from UserSet; a null balance string becomes 0, so no positive amount can then pass
	 * the balance check.
	 */
	private double totalMoney = 0;

	private DoCashDetailsAdapter adapter;

	private ArrayList<Docashdetals> list = new ArrayList<Docashdetals>();

	/**
	 * Sent as "size"; pageNumber below is the zero-based index sent as "page".
	 */
	private int pageSize = 20;

	private int pageNumber = 0;

	/**
	 * Either "refresh" or "more" once a list request has been made; it picks the XListView stop
	 * call in stopAction and decides how an empty page is handled in message 3.
	 */
	private String flag = "";

	/**
	 * Saved account from the server; while non-null, doCash uses it instead of the edit fields,
	 * and modify sets it back to null.
	 */
	private AliAcountInfo aliInfo;

	private int blackText;
	
	private int conmentNameColor;
	
	private int seedingTextColor;
	
	private int code_button;

	private MyDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdrawcash);
		
		blackText = getResources().getColor(R.color.blackText);
		conmentNameColor = getResources().getColor(R.color.conmentNameColor);
		seedingTextColor = getResources().getColor(R.color.seedingTextColor);
		code_button = getResources().getColor(R.color.code_button);
		
		cashLayout = (RelativeLayout) findViewById(R.id.cashLayout);
		detailsLayout = (LinearLayout) findViewById(R.id.detailsLayout);
		userNameTv = (TextView) findViewById(R.id.userNameTv);
		countSumTv = (EditText) findViewById(R.id.countSumTV);
		cashInfoTv = (TextView) findViewById(R.id.cashInfoTv);
		nodataTv = (TextView) findViewById(R.id.nodataTv);
		infoLayout = (RelativeLayout) findViewById(R.id.infoLayout);
		infoLayout.setVisibility(View.VISIBLE);
		aliName = (EditText) findViewById(R.id.aliName);
		aliCount = (EditText) findViewById(R.id.aliCount);
		userNameTv.setText(UserSet.getInstance().getUserName());
		pd = new LoadingDialog(this);
		pd.setCancelable(true);
		theDetailsListView = (XListView) findViewById(R.id.theDetailsListView);
		theDetailsListView.setXListViewListener(this);
		adapter = new DoCashDetailsAdapter(this, list);
		theDetailsListView.setAdapter(adapter);
		theDetailsListView.hideFooter();
		// A balance string that is not numeric makes parseDouble throw here, and onCreate does not
		// complete.
		totalMoney = Double.parseDouble(UserSet.getInstance().getTotalMoney() == null ? "0"
				: UserSet.getInstance().getTotalMoney());
		cashInfoTv.setText("您可以提现的总额" + totalMoney);
		countSumTv.setText(totalMoney + "");
		defaultInfoLayout = (RelativeLayout) findViewById(R.id.defaultInfoLayout);
		defaultInfoLayout.setVisibility(View.GONE);
		defaultAliNameTv = (TextView) findViewById(R.id.defaultAliNameTv);
		defaultAliCountTv = (TextView) findViewById(R.id.defaultAliCountTv);
		cashTv= (TextView) findViewById(R.id.cashTv);
		detailsTv= (TextView) findViewById(R.id.detailsTv);
		cashView=findViewById(R.id.cashView);
		detailsView=findViewById(R.id.detailsView);
		// A true boolean extra "flag" opens the details layout directly; only the layouts are
		// switched, not the tab colours.
		Bundle bd = getIntent().getExtras();
		if (bd != null) {
			boolean flag = bd.getBoolean("flag");
			if (flag) {
				cashLayout.setVisibility(View.GONE);
				detailsLayout.setVisibility(View.VISIBLE);
			}
		}
		// Message 7 runs getDefaultAliInfo from the message queue after onCreate returns.
		hand.sendEmptyMessage(7);
	}

	/**
	 * Requests page pageNumber of withdrawal records and appends them to list; message 6 clears
	 * list first on a refresh.
	 */
	public void getDocashDetails() {
		if (!pd.isShowing()) {
			pd.show();
		}
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						// Code "1" means success; records under data.ewalletDetails.content are
						// appended, so successive load-more pages accumulate in list.
						if (json.getString("code").equals("1")) { // 获取 成功
							JSONArray array = json.optJSONObject("data")
									.optJSONObject("ewalletDetails")
									.optJSONArray("content");
							// An empty page posts message 3, which either steps pageNumber back in
							// "more" mode or shows the empty-data text.
							if (array == null || array.length() == 0) {
								hand.sendEmptyMessage(3);
							} else {
								for (int i = 0; i < array.length(); i++) {
									JSONObject obj = array.optJSONObject(i);
									Docashdetals item = new Docashdetals();
									item.setAlipay_account_name(obj
											.getString("alipaySeriaNo"));
									item.setFlag(obj.getString("bizStatus"));
									item.setMoney(obj.getString("bizAmount"));
									item.setReqCreateTime(obj
											.getString("createdTime"));
									list.add(item);
								}
							}
						} else {
							hand.sendEmptyMessage(3);
							Log.e("msg", "获取提现详情" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Message 2 is posted even after a parse exception, so the list redraws with
					// whatever items were added before the failure.
					hand.sendEmptyMessage(2);
				} else {
					hand.sendEmptyMessage(3);
					hand.sendEmptyMessage(0);
				}
				// Message 1 is always posted last, closing the loading dialog and stopping the
				// pull indicator for both success and failure.
				hand.sendEmptyMessage(1);
			};
		};
		// account_id goes in the query string, while paging values and userId go in the POST body.
		String url = Params.URLHEAD
				+ "/ewallet/getMyEwalletOutDetail?account_id="
				+ UserSet.getInstance().getAccountId();
		JSONObject params = new JSONObject();
		try {
			params.put("size", pageSize);
			params.put("page", pageNumber);
			params.put("userId", UserSet.getInstance().getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		new SendThread(handler, url, "post", params).start();
	}

	/**
	 * Fetches the saved Alipay account; on success it stores aliInfo and posts message 8 to show
	 * the read-only account view instead of the input form.
	 */
	public void getDefaultAliInfo() {
		Handler getAliInfoHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						// A JSON null "data" prints as "null", so a user with no saved account
						// keeps the editable form.
						if (json.getString("code").equals("1")
								&& !json.get("data").toString().equals("null")) {
							JSONObject data = json.getJSONObject("data");
							AliAcountInfo ali = new AliAcountInfo();
							ali.setAlipayAccount(data
									.getString("alipayAccNo"));
							ali.setAlipayRealName(data
									.getString("alipayAccName"));
							aliInfo = ali;
							hand.sendEmptyMessage(8);
							Log.i("msg", "获取默认支付宝信息成功：" + responseStr);
						} else {
							Log.e("msg", "获取默认支付宝信息：" + responseStr);
						}
					} catch (Exception e) {
						Log.e("msg", "处理默认支付宝信息异常：" + e.getMessage());
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(0);
				}
				hand.sendEmptyMessage(1);
			};
		};
		String url = Params.URLHEAD
				+ "/ewallet/getMyAlipayAccount?account_id="
				+ UserSet.getInstance().getAccountId() + "&userId="
				+ UserSet.getInstance().getUserId();
		new SendThread(getAliInfoHandler, url, "get").start();
	}

	/**
	 * Codes: 0 runs the network check, 1 ends a request, 2 redraws the list, 3 handles an empty or
	 * failed page, 4 toasts msg.obj, 6 resets and reloads, 7 loads the saved account, 8 shows it.
	 */
	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				Utils.checkNetWork(WithDrawlCashActivity.this);
				break;
			case 1:
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				stopAction();
				break;
			case 2:
				if (list.size() == 0) {
					nodataTv.setVisibility(View.VISIBLE);
				} else {
					nodataTv.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					// The load-more footer appears only when at least 10 items are listed; for
					// example, 20 items show it and 7 hide it.
					if (list.size() < 10) {
						theDetailsListView.hideFooter();
					} else {
						theDetailsListView.showFooter();
					}
				}
				break;
			case 3:
				// In "more" mode an empty page means no further data, so the footer is hidden and
				// pageNumber is stepped back; the next load-more then asks for the same page
				// again.
				if ("more".equals(flag)) {
					theDetailsListView.hideFooter();
					pageNumber--;
				} else {
					nodataTv.setVisibility(View.VISIBLE);
				}
				break;
			case 6:
				// list is cleared before the request, so the refreshed first page replaces the old
				// rows instead of being appended to them.
				flag = "refresh";
				pageNumber = 0;
				list.clear();
				getDocashDetails();
				break;
			case 4:
				String content = msg.obj.toString();
				toast(content, false);
				break;
			case 7:
				getDefaultAliInfo();
				break;
			case 8:
				infoLayout.setVisibility(View.INVISIBLE);
				defaultInfoLayout.setVisibility(View.VISIBLE);
				defaultAliNameTv.setText("支付宝实名："
						+ aliInfo.getAlipayRealName());
				defaultAliCountTv.setText("支付宝账号：" + aliInfo.getAlipayAccount());
				break;
			}

		};
	};

	/**
	 * Returns to the editable form, prefilled from the saved account, and clears aliInfo so doCash
	 * then reads the edit fields.
	 */
	public void modify(View view) {
		infoLayout.setVisibility(View.VISIBLE);
		defaultInfoLayout.setVisibility(View.GONE);
		if (aliInfo != null) {
			aliName.setText(aliInfo.getAlipayRealName());
			aliCount.setText(aliInfo.getAlipayAccount());
			aliInfo = null;
		}
	}

	/**
	 * Validates the entered amount and the payee, then shows a confirm dialog; the request itself
	 * is sent only from the dialog's OK button.
	 */
	public void doCash(View v) {
		String userName = userNameTv.getText().toString();
		String moneyStr = countSumTv.getText().toString();
		if (TextUtils.isEmpty(moneyStr)) {
			toast("请输入提现金", false);
		} else {
			// Only the text after the first dot is checked: "12.345" is rejected, "12.34" passes,
			// and "12." gives empty decimals and parses as 12.0.
			if (moneyStr.contains(".")) {
				String decimals = moneyStr
						.substring(moneyStr.indexOf(".") + 1);// 截取小数部分
				if (decimals.length() > 2) {// 进行限制
					toast("提现金额请精确到分", false);
					return;
				}
			}
			try {
				money = Double.parseDouble(moneyStr);
			} catch (NumberFormatException e) {
				toast("请输入正确的提现金额", false);
				return;
			}
			// The balance check runs before the zero check, so "0" or "0.00" reaches the
			// invalid-amount toast.
			if (money > totalMoney) {
				toast("可提现金额不足", false);
			} else if (money != 0) {
				if (TextUtils.isEmpty(userName)) {
					toast("你未登录，请先行登录", false);
				} else {
					// A saved account takes precedence over anything typed in the edit fields.
					if (aliInfo != null) {
						aname = aliInfo.getAlipayRealName();
						acount = aliInfo.getAlipayAccount();
					} else {
						aname = aliName.getText().toString();
						acount = aliCount.getText().toString();
						if (TextUtils.isEmpty(aname)) {
							toast("请输入支付宝实名", false);
							return;
						} else if (TextUtils.isEmpty(acount)) {
							toast("请输入支付宝账号", false);
							return;
						}
					}
					// The amount is shown as a double, so an entry of "12.50" is displayed as
					// 12.5.
					dialog = new MyDialog(WithDrawlCashActivity.this,
							"支付宝实名：" + aname + "\n支付宝账号：" + acount + "\n提现金额"
									+ money, false);
					dialog.setOkListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
							doCash(userName, aname, acount, money);
						}
					});
					dialog.setCancleListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
					});
					dialog.show();
				}
			} else {
				toast("请输入正确的提现金额", false);
			}
		}
	}

	/**
	 * Posts the withdrawal; code "1" shows a success toast and finishes the activity, while any
	 * other code is only logged.
	 */
	public void doCash(String userName, String aname, String acount,
			double money) {
		Handler cashHander = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.getString("code");
						String content = json.getString("content");
						if (code.equals("1")) {
							Utils.showToast(WithDrawlCashActivity.this,
									"提交提现成功", true);
							finish();
						} else {
							Log.e("msg", "提现请求失败" + content);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					hand.sendEmptyMessage(0);
				}
				hand.sendEmptyMessage(1);
			};
		};
		String url = Params.URLHEAD + "/ewallet/doWithdrawals?account_id="
				+ UserSet.getInstance().getAccountId();
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("userId", UserSet.getInstance().getUserId());
			jobj.put("channelId", Params.ALIPAY_CHANNELID);
			// Sent as a JSON number taken from the parsed double.
			jobj.put("amount", money);
			jobj.put("payeeAccountNo", acount);
			jobj.put("payeeUserName", aname);
			jobj.put("remark", "remark");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog is shown before the thread starts, so the final message 1 is what closes it.
		if (pd != null && !pd.isShowing()) {
			pd.show();
		}
		new SendThread(cashHander, url, "post", jobj).start();
	}

	public void toast(String msg, boolean isSuccess) {
		Utils.showToast(this, msg, isSuccess);
	}

	/**
	 * Selects the withdraw tab: its text gets blackText and its underline seedingTextColor, while
	 * the details tab gets the muted colours; showDetails below swaps these.
	 */
	public void showDrawCash(View v) {
		cashLayout.setVisibility(View.VISIBLE);
		detailsLayout.setVisibility(View.GONE);
		cashTv.setTextColor(blackText);
		detailsTv.setTextColor(conmentNameColor);
		cashView.setBackgroundColor(seedingTextColor);
		detailsView.setBackgroundColor(code_button);
	}

	public void showDetails(View v) {
		cashLayout.setVisibility(View.GONE);
		detailsLayout.setVisibility(View.VISIBLE);
		cashTv.setTextColor(conmentNameColor);
		detailsTv.setTextColor(blackText);
		cashView.setBackgroundColor(code_button);
		detailsView.setBackgroundColor(seedingTextColor);
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void onResume() {
		super.onResume();
		// Every resume reloads page 0, so returning to this screen refreshes the list.
		hand.sendEmptyMessage(6);
		MobclickAgent.onPageStart("withDrawlCash");
		MobclickAgent.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("withDrawlCash");
		MobclickAgent.onPause(this);
	};

	protected void onDestroy() {
		super.onDestroy();
		// Dismissed here so the dialog's window is not left open after the activity is destroyed.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	public void onRefresh() {
		// Pull-down refresh; message 6 sets these same values again and also clears list before
		// reloading.
		flag = "refresh";
		pageNumber = 0;
		hand.sendEmptyMessage(6);
	}

	@Override
	public void onLoadMore() {
		// The page is advanced before the request; message 3 undoes this if the page comes back
		// empty.
		flag = "more";
		pageNumber += 1;
		// load the next page without resetting the list
		getDocashDetails();
	}

	/**
	 * Stops whichever XListView indicator matches the current flag; with any other value it does
	 * nothing.
	 */
	private void stopAction() {
		if ("refresh".equals(flag)) {
			theDetailsListView.stopRefresh();
		} else if ("more".equals(flag)) {
			theDetailsListView.stopLoadMore();
		}
	}
}
