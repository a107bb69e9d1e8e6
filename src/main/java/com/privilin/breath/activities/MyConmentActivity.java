/*
 * Shows the signed-in user's own comments as a paged list fetched from the server, with
 * pull-to-refresh, load-more, and a per-comment menu to reply, delete or open the comment's room.
 * Nearly every action goes through the handler hand by message code: 1, 7 and 8 start a fetch, 5
 * and 6 start a delete or reply, and 9 opens the reply bar. Each network call runs on a SendThread
 * whose own handler parses the response, posts 2 or 4 for a fetch, or 7 after a successful delete
 * or reply, and then always posts 0 to close the loading dialog and spinner. Tapping a comment
 * copies its ids and names into fields that the later delete, reply and room screen read, so a tap
 * must come before any of them.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.MyConmentAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Conment;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives refresh and load-more callbacks from its XListView and forwards them to hand as
 * messages 7 and 8.
 */
public class MyConmentActivity extends Activity implements XListView.IXListViewListener {
	/**
	 * Records which kind of fetch is running, "refresh" or "more", so the shared success, failure
	 * and stop handlers know which spinner to stop and whether to roll back page.
	 */
	private String flag = "";
	private InputMethodManager inputMethodManager;
	private EditText chatInputTv;
	/**
	 * Zero-based page index sent with each fetch, stepped forward by load-more and back when that
	 * page returns nothing.
	 */
	private int page = 0;
	/**
	 * Page size sent to the server and also the list length at which the load-more footer appears.
	 */
	private int size = 10;

	private ArrayList<Conment> list = new ArrayList<Conment>();
	private MyConmentAdapter adapter;

	public static RelativeLayout bottomLayout;
	private TextView conmentNoTv, noConmentTv;
	private XListView listView;
	/**
	 * Server-reported total of the user's comments, from totalElements, shown in conmentNoTv.
	 */
	private int count;
	/**
	 * Blocking loading spinner, shown by fetch and reply requests and closed by message 0.
	 */
	private LoadingDialog dialog;

	private String conmentId;// 评论的id
	private String liveRoomId;
	private String toUserId; // 回复对象的id
	private String roomOwnerId; // 房主id
	private String roomName; // 房名字

	private String toUserName;

	/**
	 * Created as a field, so it is bound to the main thread's looper and every case runs on the UI
	 * thread.
	 */
	Handler hand = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Posted last by every response handler, after its result message, so the result is
			// applied before the dialog closes and the spinner stops.
			case 0:
				if (dialog.isShowing())
					dialog.dismiss();
				stopAction();
				break;
			case 1:// 获取我发布的评论
				getMyConmentData();
				break;
			case 2:// 获取我发布的评论成功
				// count is refreshed from each successful response, so the header tracks the
				// server total rather than the loaded rows.
				conmentNoTv.setText(Utils.formatPersonNumber2(count + ""));
				adapter.notifyDataSetChanged();
					// The footer only shows once at least one full page is loaded; a short page
					// means there is nothing more to fetch.
					if (list.size() < size) {
						listView.hideFooter();
					} else {
						listView.showFooter();
					}
				noConmentTv.setVisibility(View.GONE);
				break;
			case 3:// 没有更多评论
					// Only a load-more is rolled back, so the failed page number is requested
					// again next time.
					if ("more".equals(flag)) {
						page--;
						listView.hideFooter();
					}
				break;
			case 4:// 获取我发布的评论失败
				// flag is still "" only on the first load from onCreate. A failed first load or
				// refresh, whose list is already empty, swaps the list for the empty notice, shows
				// the count and closes the reply bar.
				if (flag.equals("") || "refresh".equals(flag)) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							conmentNoTv.setText(Utils.formatPersonNumber2(count + ""));
							noConmentTv.setVisibility(View.VISIBLE);
							bottomLayout.setVisibility(View.GONE);
							inputMethodManager.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
						}
					});
					} else if ("more".equals(flag)) {
						// An empty page also arrives here. With page 0 loaded, load-more asks for
						// page 1. If it comes back empty, page drops back to 0 and the list stays
						// as it was.
						page--;
						Utils.showToast(MyConmentActivity.this, "没有更多评论哦", false);
					}
				break;
			case 5:// 删除评论
				deleteConment();
				break;
			case 6:// 回复评论
				sendConment((String) msg.obj);
				break;
			case 7:
				// Clears the rows before fetching because the response handler appends to list.
				// Without this, each refresh would duplicate every comment.
				flag = "refresh";
				page = 0;
				list.clear();
				adapter.notifyDataSetChanged();
					if (list.size() < size) {
						listView.hideFooter();
					} else {
						listView.showFooter();
					}
				getMyConmentData();
				break;
			case 8:
				// page is raised before the request so the fetch URL carries the next page. A
				// failure lowers it again through message 4.
				flag = "more";
				page = page + 1;
				getMyConmentData();
				break;
			case 9:// 回复评论
				runOnUiThread(new Runnable() {
					public void run() {
						bottomLayout.setVisibility(View.VISIBLE);
						// Prefills "@name " so the send path can recognise and strip the same
						// prefix.
						chatInputTv.setText("@" + toUserName + " ");
						chatInputTv.requestFocus();
						Editable ed = chatInputTv.getText();
						// Moves the cursor after the prefix so typing continues the reply.
						Selection.setSelection(ed, ed.length());
						inputMethodManager.showSoftInput(chatInputTv, 0);
					}
				});
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_conment);
		// Keeps the keyboard closed when the screen opens, since chatInputTv would otherwise take
		// focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// 添加进列表
		MyApplication app = (MyApplication) getApplicationContext();
		app.add(this);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		chatInputTv = (EditText) findViewById(R.id.chatInputTv);
		chatInputTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int actionId, KeyEvent arg2) {
				// Returns true for every action, so the editor's default action handling never
				// runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					String content = chatInputTv.getText().toString().trim();
					// The reply target's name is removed only when it leads the text. A mention
					// typed later in the text is kept.
					if (content.startsWith("@" + toUserName)) {
						content = content.substring(("@" + toUserName).length());
					}
					// Removes every space, not only the edges, so a reply made of the prefix and
					// spaces counts as empty.
					content = content.replace(" ", "");
					if (Utils.isEmpty(content)) {
						Utils.showToast(MyConmentActivity.this, "回复的内容不能为空哦~", false);
					} else {
						chatInputTv.setText("");
						inputMethodManager.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
						bottomLayout.setVisibility(View.GONE);
						Message msg = hand.obtainMessage();
						msg.what = 6;
						msg.obj = content;
						msg.sendToTarget();
					}
				}
				return true;
			}
		});
		bottomLayout = (RelativeLayout) findViewById(R.id.bottomLayout);
		conmentNoTv = (TextView) findViewById(R.id.conmentNoTv);
		noConmentTv = (TextView) findViewById(R.id.noConmentTv);
		listView = (XListView) findViewById(R.id.listView);
		listView.setXListViewListener(this);
		// The adapter is given hand, so it can post the same message codes as the activity.
		adapter = new MyConmentAdapter(MyConmentActivity.this, list, hand);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
				// Comment rows sit one position after their list index, so position - 1 is the index
				// into list. A tap one row past the last comment counts as the load-more row and
				// fetches the next page instead of opening the menu.
				if (position - 1 == list.size()) {
					hand.sendEmptyMessage(8);
				} else {
					final Dialog operationDialog = new Dialog(MyConmentActivity.this, R.style.dialogStyle);
					View view = LayoutInflater.from(MyConmentActivity.this).inflate(R.layout.my_conment_operation, null);
					TextView responseTv = (TextView) view.findViewById(R.id.responseTv);
					TextView deleteTv = (TextView) view.findViewById(R.id.deleteTv);
					TextView closeTv = (TextView) view.findViewById(R.id.closeTv);
					TextView resourceTv = (TextView) view.findViewById(R.id.resourceTv);
					final Conment conment = list.get(position - 1);
					if (conment != null) {
						conmentId = conment.getId();
						liveRoomId = conment.getLiveRoomId();
						toUserId = conment.getFromUserId();
						roomOwnerId = conment.getRoomOwnerId();
						roomName = conment.getRoomName();
						toUserName = conment.getFromNickName();

						// The reply option is hidden for the user's own comments.
						if (conment.getFromUserId().equals(UserSet.getInstance().getUserId())) {
							responseTv.setVisibility(View.GONE);
						}
						// Delete is offered when the comment's room matches the room returned as
						// myLiveRoomId, or when the user wrote the comment.
						if (conment.getLiveRoomId().equals(conment.getMyLiveRoomId())) {
							deleteTv.setVisibility(View.VISIBLE);
						} else if (conment.getFromUserId().equals(UserSet.getInstance().getUserId())) {
							deleteTv.setVisibility(View.VISIBLE);
						} else {
							deleteTv.setVisibility(View.GONE);
						}
						resourceTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Opens the comment's room list with the room id, owner id and
								// name taken from the tapped comment, then closes this screen.
								startActivity(new Intent(MyConmentActivity.this, ConmentListActivity.class).putExtra("roomId", liveRoomId)
										.putExtra("createrId", roomOwnerId).putExtra("roomName", roomName));
								finish();
							}
						});

						responseTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								operationDialog.dismiss();
								hand.sendEmptyMessage(9);
							}
						});

						deleteTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								hand.sendEmptyMessage(5);
								operationDialog.dismiss();
							}
						});
						closeTv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								operationDialog.dismiss();
							}
						});
						operationDialog.setContentView(view);
						operationDialog.setCanceledOnTouchOutside(true);
						operationDialog.show();
					}
				}
			}
		});
		listView.setAdapter(adapter);
		// The list is empty at start, so no load-more footer is shown until a full page arrives.
		listView.hideFooter();
		dialog = new LoadingDialog(this);
		// The user cannot dismiss the spinner, so it stays until message 0 arrives.
		dialog.setCancelable(false);
		// Queues the first fetch with flag still "". Message 4 relies on that to tell a failed
		// first load from a failed load-more.
		hand.sendEmptyMessage(1);
	}

	/** 获取我发布的评论 */
	public void getMyConmentData() {
		// A new handler per request, created on the calling UI thread, so SendThread's reply is
		// parsed there and can touch list directly.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							JSONObject data = json.optJSONObject("data");
							// The total is stored before the content is checked, so even an empty
							// page updates count.
							count = data.optInt("totalElements");
							JSONArray contents = data.optJSONArray("content");
							// A page with code "1" but no content counts as failure. That is how
							// paging past the end is detected.
							if (contents != null && contents.length() > 0) {
								for (int i = 0; i < contents.length(); i++) {
									JSONObject jo = contents.optJSONObject(i);
									Conment conment = new Conment();
									conment.setId(jo.optString("id"));
									conment.setLiveRoomId(jo.optString("liveRoomId"));
									conment.setRoomOwnerId(jo.optString("liveRoomUserId"));
									conment.setRoomName(jo.optString("liveRoomName"));
									conment.setMyLiveRoomId(jo.optString("myLiveRoomId"));
									conment.setAssociateCommentId(jo.optString("associateCommentId"));
									conment.setAssociateContent(jo.optString("associateContent"));
									conment.setContent(jo.optString("content"));
									conment.setTime(jo.optString("time"));
									conment.setCommentCount(jo.optString("commentCount"));
									JSONObject fromUser = jo.optJSONObject("fromUser");
									if (fromUser != null) {
										conment.setFromUserId(fromUser.optString("id"));
										conment.setFromNickName(fromUser.optString("nickName"));
										String picHead = fromUser.optString("headPath");
										if (!Utils.isEmpty(picHead)) {
											conment.setHeadPath(picHead);
										} else {
											conment.setHeadPath("");
										}
										conment.setSign(fromUser.optString("sign"));
									}
									JSONObject toUser = jo.optJSONObject("toUser");
									if (toUser != null) {
										conment.setToUserId(toUser.optString("id"));
										conment.setToNickName(toUser.optString("nickName"));
									}
									list.add(conment);
								}
								Log.i("msg", "获取评论列表成:" + responseStr);
								hand.sendEmptyMessage(2);
							} else {
								Log.e("msg", "获取我的评论失败:" + responseStr);
								hand.sendEmptyMessage(4);
							}
						} else {
							Log.e("msg", "获取我的评论失败:" + responseStr);
							hand.sendEmptyMessage(4);
						}
					} catch (Exception e) {
						hand.sendEmptyMessage(4);
					}
				} else {
					hand.sendEmptyMessage(4);
					Log.e("msg", "获取我的评论失败:" + msg.obj.toString());
				}
				// Sent in every branch, including the parse-exception path, so the spinner never
				// stays open.
				hand.sendEmptyMessage(0);
			}
		};
		// Only shown if not already up, since a fetch started from the reply or delete flow may
		// run while it is showing.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		// Paging is done by the server from page and size. Rows are appended in response order.
		String url = Params.URLHEAD + "/liveRoom/getCommentsOfMine?userId=" + UserSet.getInstance().getUserId() + "&page=" + page + "&size=" + size + "&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(handler, url, "get").start();
	}

	/** 删除评论 */
	public void deleteConment() {
		// Uses the conmentId and liveRoomId saved by the last tap in the comment menu.
		Handler deleteHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Utils.showToast(MyConmentActivity.this, "删除评论成功", true);
							// Reloads from page 0 instead of removing the row locally, so count
							// and paging stay in step with the server.
							hand.sendEmptyMessage(7);
						} else {
							Utils.showToast(MyConmentActivity.this, "删除评论失败", false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Utils.showToast(MyConmentActivity.this, "删除评论失败", false);
				}
				// This request does not show the loading dialog. Case 0 dismisses it only if some
				// other request left it showing.
				hand.sendEmptyMessage(0);
			}
		};
		// The comment and room ids go into the URL unencoded, and the request is a POST with a
		// null body.
		String url = Params.URLHEAD + "/liveRoom/deleteMyComment?account_id=" + UserSet.getInstance().getAccountId()+"&userId=" + UserSet.getInstance().getUserId() + "&commentId=" + conmentId + "&liveRoomId=" + liveRoomId;
		new SendThread(deleteHandler, url, "post", null).start();
	}

	/** 发送评论 */
	public void sendConment(String content) {
		// Replies to the comment saved by the last tap: its author becomes toUserId and its id
		// becomes associateCommentId.
		Handler sendConmentHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == Params.SUCCESS) {
					// A successful reply triggers message 7, which clears the list as well.
					if ("refresh".equals(flag)) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if ("1".equals(code)) {
							Log.i("msg", "评论发送成功");
							Utils.showToast(MyConmentActivity.this, "评论回复成功", false);
							hand.sendEmptyMessage(7);
						} else {
							Log.e("msg", "发送评论失败：" + responseStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("msg", "处理发送评论结果异常:" + responseStr);
					}
				} else {
					Utils.showToast(MyConmentActivity.this, "评论回复失败", false);
				}
				hand.sendEmptyMessage(0);
			}
		};
		// Shown unconditionally, unlike the fetch, because a reply starts from the input bar with
		// no fetch running.
		dialog.show();
		// Only the reply text and the user's name are URL-encoded, since they are the free-text
		// values in the query string.
		String url = Params.URLHEAD + "/liveRoom/doOneComment?liveRoomId=" + liveRoomId + "&fromUserId=" + UserSet.getInstance().getUserId() + "&toUserId=" + toUserId + "&associateCommentId=" + conmentId
				+ "&content=" + encodeParam(content) + "&account_id="+UserSet.getInstance().getAccountId() + "&fromNikeName=" + encodeParam(UserSet.getInstance().getUserName());
		new SendThread(sendConmentHandler, url, "post", null).start();
	}

	private static String encodeParam(String value) {
		// String.valueOf turns null into the text "null", so a missing user name is sent as that
		// word rather than throwing.
		String text = String.valueOf(value);
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this fallback of sending the
			// raw text is not expected to run.
			return text;
		}
	}

	public void send(View view) {
		String content = chatInputTv.getText().toString().trim();
		if (content.startsWith("@" + toUserName)) {
			content = content.substring(("@" + toUserName).length());
		}
		content = content.replace(" ", "");
		if (Utils.isEmpty(content)) {
			Utils.showToast(MyConmentActivity.this, "回复的内容不能为空哦~", false);
		} else {
			chatInputTv.setText("");
			inputMethodManager.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
			bottomLayout.setVisibility(View.GONE);
			Message msg = hand.obtainMessage();
			msg.what = 6;
			msg.obj = content;
			msg.sendToTarget();
		}
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnBoolean = false;
		// While the reply bar is open, any key press closes it and clears the draft. The key is
		// not passed on, so Back dismisses the bar instead of leaving the screen.
		if (bottomLayout.getVisibility() == View.VISIBLE) {
			chatInputTv.setText("");
			bottomLayout.setVisibility(View.GONE);
			inputMethodManager.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
		} else {
			// With no reply bar open, the default key handling applies.
			returnBoolean = super.onKeyDown(keyCode, event);
		}
		return returnBoolean;
	}

	public void stopAction() {
		// Ends only the animation that matches the running fetch. On the first load flag is "",
		// and the loading dialog is the only indicator.
		if ("refresh".equals(flag)) {
			listView.stopRefresh();
		} else if ("more".equals(flag)) {
			listView.stopLoadMore();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The page is reported to the analytics SDK by name in onResume, and onPause ends it with
		// the same name.
		MobclickAgent.onPageStart("我的评论页面");
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("我的评论页面");
		MobclickAgent.onPause(this);
	}



	@Override
	public void onRefresh() {
		// Pull-to-refresh reuses the same reset-and-reload path as a successful delete or reply.
		hand.sendEmptyMessage(7);
	}

	@Override
	public void onLoadMore() {
		// The footer's load-more runs the same page step as tapping the row after the last
		// comment.
		hand.sendEmptyMessage(8);
	}
}
