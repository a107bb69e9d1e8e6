/*
 * Searches live rooms by keyword and shows the results in a pull-to-refresh list with paging. A
 * search starts from the keyboard search action, the search button, a pull-down refresh or a
 * load-more scroll. Each one builds a GET request from the current keyword, page and size and runs
 * it on a SendThread. The response handler parses rooms into the shared list and reports to hand
 * with message 1 (rows found) or 3 (nothing found or an error), followed each time by 0. Message 0
 * closes the loading dialog and ends the list's refresh or load-more animation, which one
 * depending on flag.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.OrderAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.ProgramInfo;
import com.privilin.breath.entities.SeedingRoom;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends Activity implements XListView.IXListViewListener{
	private EditText searchTv;
	private OrderAdapter adapter;
	private String condition;
	private LoadingDialog dialog;
	private XListView searchListView;
	private ArrayList<SeedingRoom> list = new ArrayList<SeedingRoom>();
	/**
	 * Zero-based page index sent to the server; onLoadMore raises it before the request, and a
	 * load-more that finds nothing lowers it again.
	 */
	private int page = 0;
	/**
	 * Rows requested per page, and also the footer threshold: while the list holds fewer than 10
	 * rows the load-more footer stays hidden.
	 */
	private int size = 10;
	private String flag = "";// 用于标识刷新或加载
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		MyApplication app = (MyApplication) getApplicationContext();
		app.add(this);
		searchTv = (EditText) findViewById(R.id.searchTv);
		searchTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) { 
					// Every space is removed, not only the outer ones, so a keyword typed as two
					// words is sent joined together.
					String condition = searchTv.getText().toString().trim().replaceAll(" ", "");
					if (!TextUtils.isEmpty(condition)) {
						SearchActivity.this.condition = condition;
						// Message 4 makes hand call search(false), which clears the list and
						// restarts from page 0.
						hand.sendEmptyMessage(4);
					}else {
						Utils.showToast(SearchActivity.this, "请输入搜索条件", false);
					}
				}
				return true;
			}
		});
		searchListView = (XListView) findViewById(R.id.searchListView);
		searchListView.setXListViewListener(this);
		adapter = new OrderAdapter(list, this, null);
		searchListView.setAdapter(adapter);
		// The footer and the list stay hidden until a search returns rows; message 1 makes the
		// list visible.
		searchListView.hideFooter();
		searchListView.setVisibility(View.GONE);
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
	}
	
	/**
	 * Message codes: 0 ends any request, 1 shows found rows, 3 reports an empty or failed result,
	 * 4 starts a new search.
	 */
	Handler hand = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// Arrives after 1 or 3 for every response, so the dialog is dismissed once per
				// request.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				stopAction();
				break;
			case 3:
				if ("more".equals(flag)) {// 没有更多了
					// Undoes the increment from onLoadMore so that the next load-more asks for the
					// same page: if page 1 comes back empty, page returns to 0 and the next scroll
					// requests page 1 again.
					page--;
					searchListView.hideFooter();
				}
				adapter.notifyDataSetChanged();
				// Compares the whole accumulated list with size, not just the last page: 7 rows
				// hide the footer, 10 or more show it.
				if (list.size() < size) {
					searchListView.hideFooter();
				} else {
					searchListView.showFooter();
				}
				Utils.showToast(SearchActivity.this, "没有找到直播间哦~", false);
				stopAction();
				break;
			case 1:
				
				searchListView.setVisibility(View.VISIBLE);// 刷新数据
				adapter.notifyDataSetChanged();
				if (list.size() < size) {
					searchListView.hideFooter();
				} else {
					searchListView.showFooter();
				}
				stopAction();
				break;
			case 4 :
				search(false);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 搜索
	 */
	public void search(boolean isMore) {
		// A new search drops old rows and restarts paging; a load-more keeps the page and flag
		// that onLoadMore already set.
		if (!isMore) {// 如果是刷新，清空列表数据
			list.clear();
			adapter.notifyDataSetChanged();
			flag = "";// 初始化为空
			page = 0;
		}
		// Created on the UI thread, so the reply from SendThread is handled there; Params.SUCCESS
		// means a response body arrived, and any other code counts as a failure.
		Handler searthHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONArray array = json.getJSONObject("data").getJSONArray("content");
							// Only a non-empty content array counts as a hit; an empty page goes
							// to message 3, so a load-more past the last page is rolled back.
							if (array != null && array.length() > 0) {
								for (int i = 0; i < array.length(); i++) {
									JSONObject data = array.optJSONObject(i);
									SeedingRoom seedingRoom = new SeedingRoom();
									seedingRoom.setLiveFlag(data.optBoolean("liveFlag"));
									seedingRoom.setPicPath(data.optString("picPath"));
									seedingRoom.setLivingRoomName(data.optString("livingRoomName"));
									seedingRoom.setId(data.optString("id"));
									seedingRoom.setProgramPicPath(data.optString("programPicPath"));
									seedingRoom.setFansCounter(data.optString("fansCounter"));
									seedingRoom.setLisenterCounter(data.optString("lisenterCounter"));
									seedingRoom.setRemarkCounter(data.optString("remarkCounter"));
									seedingRoom.setOrder(data.optBoolean("isRssForMe"));
									// Only the first entry of programDtos is kept on the room.
									JSONArray pArray = data.optJSONArray("programDtos");
									if (pArray != null && pArray.length() != 0) {
										ProgramInfo pi = new ProgramInfo();
										JSONObject obj = pArray.optJSONObject(0);
										pi.setGuest(obj.optString("guest"));
										pi.setId(obj.optString("id"));
										pi.setLiveEndTime(obj.optString("liveEndTime"));
										pi.setName(obj.optString("name"));
										pi.setPremiereTime(obj.optString("premiereTime"));
										pi.setPresenter(obj.optString("presenter"));
										pi.setProgramNo(obj.optInt("programNo"));
										pi.setStatus(obj.optString("status"));
										seedingRoom.setProgram(pi);
									}
									JSONObject ju = data.optJSONObject("realUserSimpleDto");
									if (ju !=null) {
										seedingRoom.setCreaterId(ju.optString("id"));
										seedingRoom.setNickName(ju.optString("nickName"));
										String headPath = ju.optString("headPath");
										if (!Utils.isEmpty(headPath)) {
											seedingRoom.setCreaterPicPath(headPath);
										}else {
											seedingRoom.setCreaterPicPath("");
										}
									}
									list.add(seedingRoom);
								}
								hand.sendEmptyMessage(1);
								Log.i("msg", "搜索成功：：" + responseStr);
							}else {
								hand.sendEmptyMessage(3);
								Log.e("msg", "搜索失败：：" + responseStr);
							}
						}else {
							hand.sendEmptyMessage(3);
							Log.e("msg", "搜索失败：" + responseStr);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(3);
						e.printStackTrace();
						Log.e("msg", "处理搜索直播间列表信息异常：" + responseStr);
					}
				}else {
					hand.sendEmptyMessage(3);
					Log.e("msg", "搜索失败:" + msg.obj.toString());
				}
				// Sent on every path above, after 1 or 3, so the dialog closes and the list
				// animation stops.
				hand.sendEmptyMessage(0);
			};
		};
		dialog.show();
		// The keyword is URL-encoded; page, size, user id and account id are appended as they are.
		String u = Params.URLHEAD + 
				"/liveRoom/findLiveRoomFuzzyQuery?keyword=" + encodeParam(condition) + 
				"&page=" + page + "&size=" + size + 
				"&userId=" + UserSet.getInstance().getUserId() + 
				"&account_id=" + UserSet.getInstance().getAccountId();
		new SendThread(searthHandler, u, "get").start();
	}
	
	/**
	 * String.valueOf turns a null keyword into the text "null" before encoding; Java always
	 * supports UTF-8, so the fallback that returns the raw text is not expected to run.
	 */
	private static String encodeParam(String value) {
		String s = String.valueOf(value);
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}
	
	/**
	 * Click handler for the search button; it applies the same checks as the keyboard action but
	 * calls search directly.
	 */
	public void doSearch(View v) {
		String condition = searchTv.getText().toString().trim().replaceAll(" ", "");
		if (Utils.isEmpty(condition)) {
			Utils.showToast(this, "请输入搜索条件", false);
		}else {
			this.condition = condition;
			search(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page start/end and resume/pause calls are paired here and in onPause for analytics page
		// tracking.
		MobclickAgent.onPageStart("搜索页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("搜索页面");
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onRefresh() {
		page = 0;
		list.clear();
		search(false);
		// Assigned after search(false) because search resets flag to empty; stopAction then ends
		// the refresh animation when message 0 arrives.
		flag = "refresh";
	}
	
	@Override
	public void onLoadMore() {
		// The page is raised before the request, and message 3 lowers it again if that page is
		// empty.
		page ++;
		flag = "more";
		search(true);
	}
	
	/**
	 * When flag is empty, as after a button or keyboard search, neither animation is stopped.
	 */
	public void stopAction() {
		if ("refresh".equals(flag)) {
			searchListView.stopRefresh();
		} else if ("more".equals(flag)) {
			searchListView.stopLoadMore();
		}
	}
}
