/*
 * Shows a room's comments in pages loaded from the server, and lets a signed-in user post a
 * comment, reply to someone else's comment, or delete their own. UI callbacks and the network
 * result handlers do not change the screen directly. They post numbered messages to the shared
 * handler `hand`, which dispatches them: 1 shows loaded rows, 2 handles a load failure, 4 sends, 5
 * clears and reloads from page 0, 6 handles an empty page, 7 sets a reply target, 8 deletes, 9
 * raises the keyboard, and 0 dismisses the loading dialog. `page` and `flag` must be set before
 * `getConmentList` is called, because the URL and the result handling read them.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.ConmentListAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Conment;
import com.privilin.breath.entities.NowPlayingInfoEntity;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalBitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论列表页
 */
public class ConmentListActivity extends Activity implements XListView.IXListViewListener{
	private TextView conmentTitle;//标题
	private EditText chatInputTv;//输入框
	private TextView conmentNoTv;//评论数
	private TextView noConmentTv;//暂无评论
	private XListView conmentListView;//评论列表
	private LoadingDialog dialog;//等待框
	private ImageView musicImg;//播放动画
	private AnimationDrawable musicAnim;
	private String roomId;//房间id
	private String roomName;//房间名称
	private String createrId;//创建者id
	private ArrayList<Conment> list = new ArrayList<Conment>();//评论列表
	private ConmentListAdapter adapter;//评论适配器
	/**
	 * Starts at 0. Load-more increments it, message 2 steps it back when a load-more fails, and
	 * message 5 resets it to 0.
	 */
	private int page = 0;//列表页码
	private int pageSize = 10;//列表页容量
	/**
	 * Holds "", "refresh" or "more". Only refresh and load-more assign it, so "" marks the first
	 * load of the screen.
	 */
	private String flag = "";//刷新标识
	private Conment conment;//评论实体
	private MyDialog myDialog;//删除确认框
	private InputMethodManager imm;//软键盘
	private String resToUserName;//回复人名
	private String resToUserId;//回复人id
	private String resAccid;//回复的评论id
	private int count = 0;//评论总数
	private Dialog inputDialog;//评论对话框
	private boolean isResponsing = false;//是否需要回复
	private MyApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conment_list);
		//设置输入法模式
		this.getWindow()
	    .setSoftInputMode(
	        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);//从系统服务中获取输入法管理器
		app = (MyApplication) getApplicationContext();
		app.add(this);
		roomId = getIntent().getStringExtra("roomId");
		createrId = getIntent().getStringExtra("createrId");
		roomName = getIntent().getStringExtra("roomName");
		conmentTitle = (TextView) findViewById(R.id.conmentTitle);
		conmentTitle.setText(roomName);
		chatInputTv = (EditText) findViewById(R.id.chatInputTv);
		chatInputTv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every branch returns true, so the editor action is always consumed.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Anonymous or empty login types are sent to LoginActivity, and this class is
					// recorded as the screen to return to.
					if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) || Utils.isEmpty(UserSet.getInstance().getLoginType())){
						startActivity(new Intent(ConmentListActivity.this, LoginActivity.class));
						app.setLastActivity( ConmentListActivity.class ) ;
						return true;
					}
					String content = chatInputTv.getText().toString();
					if(Utils.isEmpty(content)){
						Utils.showToast(ConmentListActivity.this, "请输入评论内容", false);
						return true;
					}else {
						if(isResponsing){
							// Strips the "@name" prefix and every space after it. With
							// resToUserName "Ann", "@Ann hi there" becomes "hithere". If the user
							// erased the prefix, the text is sent as a top-level comment to the
							// room creator instead.
							if (content.startsWith("@"+resToUserName)) {
								content = content.substring(("@"+resToUserName).length()).replaceAll(" ", "");
							}else {
								isResponsing = false;
							}
						}
						// Needed because text that was only "@Ann " becomes empty once the prefix
						// is stripped.
						if(Utils.isEmpty(content)){
							Utils.showToast(ConmentListActivity.this, "请输入评论内容", false);
							return true;
						}
						// Routes through message 4 so that the keyboard send action and send() use
						// the same reply-or-creator choice.
						Message msg = hand.obtainMessage();
						msg.what = 4;
						msg.obj = content;
						msg.sendToTarget();
						return true;
					}
				}
				return true;
			}
		}) ;
		conmentNoTv = (TextView) findViewById(R.id.conmentNoTv);
		noConmentTv = (TextView) findViewById(R.id.noConmentTv);
		conmentListView = (XListView) findViewById(R.id.conmentListView);
		// The adapter is given this same list and the handler, so later changes to the list need
		// notifyDataSetChanged.
		adapter = new ConmentListAdapter(this, list, hand, createrId);
		conmentListView.setXListViewListener(this);
		conmentListView.setAdapter(adapter);
		// The footer stays hidden until a loaded page decides whether more can follow.
		conmentListView.hideFooter();
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false); 
		musicImg = (ImageView) findViewById(R.id.musicImg);
		musicImg.setBackgroundDrawable(app.getWaveblack_anim());
		musicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NowPlayingInfoEntity room = app.getRoom();
				if(app.isPlaying() && app.getRoom() != null){
					startActivity(new Intent(ConmentListActivity.this, NowPlayingActivity.class).putExtra("roomId", room.getRoomId()));
				}else{
					Utils.showToast(ConmentListActivity.this, "您没有播放任何节目哦", false);
				}
			}
		});
		conmentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//点击更多
				if (position-1 == list.size()) {
					page++;
					flag = "more";
					conmentNoTv.setVisibility(View.GONE);
					getConmentList();
				}
				//点击评论
				else {
					conment = list.get(position-1);
					if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) || Utils.isEmpty(UserSet.getInstance().getLoginType())){
						startActivity(new Intent(ConmentListActivity.this, LoginActivity.class));
						app.setLastActivity( ConmentListActivity.class ) ;
					}else{
						if (!UserSet.getInstance().isLogin()) {//未登录
							app.setLastActivity( ConmentListActivity.class ) ;
							startActivity(new Intent(ConmentListActivity.this, LoginActivity.class));
							
						}
						//点击自己的评论
						else if(UserSet.getInstance().getUserId().equals(conment.getFromUserId())){
							if(myDialog == null){
								myDialog = new MyDialog(ConmentListActivity.this, "确定要删除此条评论吗？");
								myDialog.setOkListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										Message msg = hand.obtainMessage();
										msg.what = 8;
										msg.obj = conment.getId();
										msg.sendToTarget();
										myDialog.dismiss();
									}
								});
								myDialog.setCancleListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										myDialog.dismiss();
									}
								});
								myDialog.setCancelable(false);
							}
							myDialog.show();
						}
						//点击别人的评论
						else{
							// Another user's comment: the reply target is packed into JSON for
							// message 7. Exceptions from put are ignored, so a missing field reads
							// back as "" through optString.
							Message msg = hand.obtainMessage();
							msg.what = 7;
							JSONObject data = new JSONObject();
							try {
								data.put("toUserId", conment.getFromUserId());
								data.put("toUserName", conment.getFromNickName());
								data.put("accid", conment.getId());
								data.put("liveRoomId", conment.getLiveRoomId());
							} catch (Exception e) {
							}
							msg.obj = data;
							msg.sendToTarget();
						}
					}
				}
			}
		});
		musicAnim = (AnimationDrawable) musicImg.getBackground();
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.clearMemoryCache();  //清除缓存
		// The first load runs with page 0 and flag "", then message 9 asks for the keyboard.
		getConmentList();
		hand.sendEmptyMessage(9);
	}
	
	//获取评论列表
	public void getConmentList(){
		Handler getConmentHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//成功，失败，超时***********************************************************
				if (msg.what == Params.SUCCESS){
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if("1".equals(code)){
							JSONObject data = json.optJSONObject("data");
							// Total across all pages, not the page size; message 1 shows it in the
							// count label.
							count = data.optInt("totalElements");
							JSONArray contents = data.optJSONArray("content");   
							if(contents != null && contents.length() > 0){
								for(int i=0; i<contents.length(); i++){
									JSONObject jo = contents.optJSONObject(i);
									Conment conment = new Conment();
									conment.setId(jo.optString("id"));
									conment.setLiveRoomId(jo.optString("liveRoomId"));
									conment.setAssociateCommentId(jo.optString("associateCommentId"));
									conment.setContent(jo.optString("content"));
									conment.setTime(jo.optString("time"));
									conment.setCommentCount(jo.optString("commentCount"));
									JSONObject fromUser = jo.optJSONObject("fromUser");
									if(fromUser != null){
										conment.setFromUserId(fromUser.optString("id"));
										conment.setFromNickName(fromUser.optString("nickName"));
										String picPath = fromUser.optString("headPath");
										// A missing avatar path is stored as "" so the comment
										// never holds an empty value from elsewhere.
										if(!Utils.isEmpty(picPath))
											conment.setHeadPath(picPath);
										else {
											conment.setHeadPath("");
										}
										conment.setSign(fromUser.optString("sign"));
									}
									JSONObject toUser = jo.optJSONObject("toUser");
									if(toUser != null){
										conment.setToUserId(toUser.optString("id"));
										conment.setToNickName(toUser.optString("nickName"));
									}
									list.add(conment);
								}
								Log.i("msg", "获取评论列表成功:"+responseStr);
								hand.sendEmptyMessage(1);
							}else {
								hand.sendEmptyMessage(6);
							}
						}else {
							hand.sendEmptyMessage(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hand.sendEmptyMessage(2);
					}
				}else {
					hand.sendEmptyMessage(2);
					Utils.showToast(ConmentListActivity.this, "获取评论列失败:"+msg.obj.toString(), false);
					Log.e("msg", "获取评论列失败:"+msg.obj.toString());
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		String url = Params.URLHEAD+"/liveRoom/getLiveRoomComment?"
					+ "page="+page
					+ "&size="+pageSize
					+ "&liveRoomId="+roomId
					+ "&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(getConmentHandler, url, "get").start();
	}
	
	//删除评论
	public void deleteConment(String conmentId){
		Handler conmentHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//成功，失败，超时***********************************************************
				if (msg.what == Params.SUCCESS){
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if("1".equals(code)){
							hand.sendEmptyMessage(5);
							Utils.showToast(ConmentListActivity.this, "删除评论成功", true);
						}else {
							Utils.showToast(ConmentListActivity.this, "删除评论失败", false);
							Log.e("msg", "删除评论失败："+responseStr);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else {
					Utils.showToast(ConmentListActivity.this, "删除评论失败", false);
				}
			}
		};
		String url = Params.URLHEAD+"/liveRoom/deleteMyComment?"
					+ "account_id="+UserSet.getInstance().getAccountId()
					+ "&userId="+UserSet.getInstance().getUserId()
					+ "&commentId="+conmentId
					+ "&liveRoomId="+roomId;
		new SendThread(conmentHandler, url, "post", null).start();
	}
	
	//返回
	public void goBack(View view){
		finish();
	}
	
	//发送评论
	public void send(View view){
		if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) || Utils.isEmpty(UserSet.getInstance().getLoginType())){
			startActivity(new Intent(ConmentListActivity.this, LoginActivity.class));
			app.setLastActivity( ConmentListActivity.class ) ;
		}else {
			String content = chatInputTv.getText().toString();
			if(Utils.isEmpty(content)){
				Utils.showToast(this, "请输入评论内容", false);
			}else {
				if(isResponsing){
					if (content.startsWith("@"+resToUserName)) {
						content = content.substring(("@"+resToUserName).length());
					}else {
						isResponsing = false;
					}
				}
				content = content.replaceAll(" ", "");
				String regEx="[`~@#$%^&*()+=|{}':;'\\[\\].<>/~@#￥%&*（）——+|{}【】‘；：”“’]"; 
				 Pattern p = Pattern.compile(regEx);
				 Matcher m = p.matcher(content);
				 if (Utils.isEmpty(content)) {
					 Utils.showToast(this, "请输入评论内容", false);
				 }else if (m.find()) {
					 Utils.showToast(this, "评论不能包含特殊字符哦~", false);
				 }else {
					 Message msg = hand.obtainMessage();
					 msg.what = 4;
					 msg.obj = content;
					 msg.sendToTarget();
				}
			}
		}
	}
	
	//发送评论
	public void sendConment(final String content, String toUserId, String accid){
		Handler sendConmentHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				//成功，失败，超时***********************************************************
				if (msg.what == Params.SUCCESS){
					// After a pull-to-refresh, the stale rows are dropped before the reload that
					// message 5 will start.
					if ("refresh".equals(flag)) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
					String responseStr = msg.obj.toString();
					try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if("1".equals(code)){
							Log.i("msg", "评论发送成功");
							hand.sendEmptyMessage(5);
						}else {
							Log.e("msg", "发送评论失败："+responseStr);
							Utils.showToast(ConmentListActivity.this, "评论发送失败", false);
							chatInputTv.setText(content);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("msg", "处理发送评论结果异常:"+responseStr);
						Utils.showToast(ConmentListActivity.this, "评论发送失败", false);
						chatInputTv.setText(content);
					}
				}
				hand.sendEmptyMessage(0);
			}
		};
		dialog.show();
		String url = Params.URLHEAD+"/liveRoom/doOneComment?"
					+ "liveRoomId="+roomId
					+ "&fromUserId="+UserSet.getInstance().getUserId()
					+ "&toUserId="+toUserId
					+ "&associateCommentId="+accid
					+ "&content="+Uri.encode(content)
					+ "&account_id="+UserSet.getInstance().getAccountId()
					+ "&fromNikeName="+Uri.encode(UserSet.getInstance().getUserName());
		new SendThread(sendConmentHandler, url, "post", null).start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Page timing starts here and is paired with onPageEnd in onPause.
		MobclickAgent.onPageStart("评论列表页面");
	    MobclickAgent.onResume(this);//统计时长
		try {
			// Keeps the header animation in step with playback each time the screen returns.
			if(app.isPlaying()){
				hand.post(musicStart);
			}else{
				hand.post(musicStop);
			}
		} catch (Exception e) {
		}
		if(Params.WITHOUTNAMELOGIN.equals(UserSet.getInstance().getLoginType()) || Utils.isEmpty(UserSet.getInstance().getLoginType())){
			chatInputTv.setHint("登录后发送评论");
		}else {
			chatInputTv.setHint("发送评论");
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("评论列表页面"); 
	    MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FinalBitmap fbm = FinalBitmap.create(this);
		fbm.clearMemoryCache();  //清除缓存
	}
	
	/**
	 * Created as a field while the activity is constructed, so messages are handled on the main
	 * thread and the runOnUiThread calls below run at once.
	 */
	Handler hand = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://关闭进度框, 停止刷新
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				stopAction();
				break;
			case 1://成功
				conmentListView.setVisibility(View.VISIBLE);
				noConmentTv.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				// The footer appears only once at least a full page has been loaded: 10 comments
				// show it, 7 hide it.
				if(list.size() < pageSize)
					conmentListView.hideFooter();
				else {
					// Shown only when the list holds at least a full page; it appends to an
					// existing list, so its size grows across pages.
					conmentListView.showFooter();
				}
				conmentNoTv.setText("("+count+")");
				runOnUiThread(new Runnable() {
					public void run() {
						imm.showSoftInput(chatInputTv, 0);
					}
				});
				break;
			case 2://获取评论列表失败
				// A failed load-more undoes the page++ so the same page is requested next time. A
				// failed first load shows a count of zero.
				if ("more".equals(flag)) {
					page--;
					conmentListView.hideFooter();
				}else if(Utils.isEmpty(flag)){
					conmentNoTv.setText("(0)");
				}
				imm.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
				break;
			case 3://关闭评论对话框
				chatInputTv.setText("");
				chatInputTv.clearFocus();
				imm.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
				inputDialog.setOnKeyListener(null);
				inputDialog.dismiss();
				break;
			case 4://发送按钮
				String contents = msg.obj.toString();
				if(isResponsing){
					// A reply goes to the tapped comment's author and id. Otherwise the comment
					// goes to the room creator with no associated comment.
					sendConment(contents,resToUserId, resAccid);
				}else {
					sendConment(contents,createrId,null);
				}
				chatInputTv.setText("");
				// Cleared so the next message is top-level unless another comment is tapped.
				isResponsing = false;
				break;
			case 5://刷新
				// Resets all paging state before reloading. The list is empty after the clear, so
				// the footer check that follows always hides it.
				page = 0;
				flag = "refresh";
				count = 0;
				list.clear();
				adapter.notifyDataSetChanged();
				if(list.size() < pageSize)
					conmentListView.hideFooter();
				else {
					conmentListView.showFooter();
				}
				getConmentList();
				break;
			case 6://暂无评论
				// Only the first load switches to the "no comments" view. For "more", an empty
				// page means the last page was already shown.
				if (flag.equals("")) {
					conmentListView.setVisibility(View.GONE);
					noConmentTv.setVisibility(View.VISIBLE);
					imm.hideSoftInputFromWindow(chatInputTv.getWindowToken(), 0);
				}else if ("more".equals(flag)) {
					conmentListView.hideFooter();
					Utils.showToast(ConmentListActivity.this, "没有更多评论哦", false);
				}
				break;
			case 7://添加回复
				JSONObject data = (JSONObject) msg.obj;
				resToUserId = data.optString("toUserId");
				resToUserName = data.optString("toUserName");
				resAccid = data.optString("accid");
				isResponsing = true;
				// The trailing space after the name is later removed along with the prefix by the
				// send paths.
				chatInputTv.setText("@"+resToUserName+" ");
				chatInputTv.requestFocus();
				runOnUiThread(new Runnable() {
					public void run() {
						imm.showSoftInput(chatInputTv, 0);
						//获得文本框中的文本数据，是为了让光标始终处于文本框中文本的末尾
	    				Editable ea = chatInputTv.getText();
	    				Selection.setSelection(ea,ea.length());
					}
				});
				break;
			case 8://删除评论
				deleteConment((String) msg.obj);
				break;
			case 9://弹出软键盘
				runOnUiThread(new Runnable() {
					public void run() {
						imm.showSoftInput(chatInputTv, 0);
					}
				});
				break;
			default:
				break;
			}
		}
	};
	
	Runnable musicStart=new Runnable() {
		@Override
		public void run() {
			if(!musicAnim.isRunning())
				musicAnim.start();
		}
	};
	
	Runnable musicStop=new Runnable() {
		@Override
		public void run() {
			if(musicAnim.isRunning())
				musicAnim.stop();
		}
	};
	
	/**
	 * Ends only the spinner that matches `flag`; the first load with "" ends neither. It then
	 * restores the count label that onRefresh and onLoadMore hide.
	 */
	private void stopAction(){
		if ("refresh".equals(flag)) {
			conmentListView.stopRefresh();
		}
		else if ("more".equals(flag)) {
			conmentListView.stopLoadMore();
		}
		conmentNoTv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRefresh() {
		// Delegates to message 5, which resets paging and sets `flag` to "refresh" before loading.
		hand.sendEmptyMessage(5);
		conmentNoTv.setVisibility(View.GONE);
	}

	@Override
	public void onLoadMore() {
		// Must set `page` and `flag` before getConmentList, because the URL and the failure
		// handling in message 2 read them.
		page++;
		flag = "more";
		conmentNoTv.setVisibility(View.GONE);
		getConmentList();
	}
	
}
