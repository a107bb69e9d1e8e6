/*
 * Shows a paged list of private-message conversations from the server, with pull-to-refresh,
 * load-more and delete. UI updates go through the main-thread Handler hand, keyed by codes 0 to 7.
 * Each request runs on a SendThread and reports to its own handler, which posts codes back to
 * hand. The fields page, size and flag are shared between these steps. flag records whether the
 * request is the first load (empty), a refresh or a load-more, and both the result codes and
 * stopAction read it.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.MessageAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.MessageListItem;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.privilin.breath.widget.MyDialog;
import com.privilin.breath.widget.XListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecretMessageListActivity extends Activity implements XListView.IXListViewListener{
	
	private XListView messageListView;
	private TextView noMessageTv,titleTv;
	private ArrayList<MessageListItem> list = new ArrayList<MessageListItem>();
	private MessageAdapter adapter;
	private String tag;

	private LoadingDialog dialog;
	private MyDialog alertDialog;
	 
	/**
	 * Position in list of the conversation to delete, set by code 5 from msg.arg1 before the
	 * confirm dialog can call deleteMessage.
	 */
	private int index;
	/**
	 * page is the zero-based page number sent in the query; size is the page size and also the
	 * footer threshold in case 1.
	 */
	private int page=0,size=10;
	private String flag="";
	
    /**
     * Codes come from onCreate (2), the refresh and load-more callbacks (6, 7) and the request
     * handlers (0, 1, 3); code 5 carries an index in arg1.
     */
    Handler hand = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:			//关闭等待框
            	if(dialog.isShowing()){
            		dialog.dismiss();
            	}
            	stopAction();			//停止刷新
				break;
			case 1:			//加载更新ListView,根据数量判断是否显示更多用语
				noMessageTv.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				// Compares the whole accumulated list, not the last page: a first page of 7 items
				// gives 7 < 10 and hides the footer, while 10 items show it.
				if(list.size()<size){
					messageListView.hideFooter();
				}else{
					messageListView.showFooter();
				}
				break;
			case 2:			//下载获取消息会话列表
				getListData();
				break;
			case 3:			//下载失败或无数据提示
				if("more".equals(flag)){
					// Undoes the page++ from case 7, so the next load-more asks for the same page
					// again.
					page--;
					messageListView.hideFooter();
					Utils.showToast(SecretMessageListActivity.this, "没有更多私信哦~", false);
				}else if(Utils.isEmpty(flag) || "refresh".equals(flag)){
					noMessageTv.setVisibility(View.VISIBLE);
				}
				break;
			case 4:			//无数据提示
				if(flag.equals("")){
					noMessageTv.setVisibility(View.VISIBLE);
				}else if("more".equals(flag)){
					Utils.showToast(SecretMessageListActivity.this, "没有更多私信哦~", false);
				}
				break;
			case 5:			//弹出删除消息提示框
		      	index = msg.arg1;
		      	alertDialog.show();
				break;
			case 6:			//下拉刷新
				// Resets the page and empties the list before fetching, so a refresh replaces the
				// rows instead of appending to them.
				page=0;
				flag="refresh";
				list.clear();
				adapter.notifyDataSetChanged();
				getListData();
				break;
			case 7:			//上拉加载
				page++;
				flag="more";
				getListData();
				break;
			}
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_list);
		
		MyApplication app = (MyApplication)getApplicationContext();
		app.add(this);
		
		noMessageTv = (TextView)findViewById(R.id.noMessageTv);
		noMessageTv.setText("还没有人和你悄悄话哦～\n快去给TA发私信吧");
		titleTv = (TextView)findViewById(R.id.titleTv);
		titleTv.setText("私信");
		tag = getIntent().getStringExtra("tag");
		messageListView = (XListView) findViewById(R.id.messageListView);
		messageListView.setXListViewListener(this);
		adapter = new MessageAdapter(SecretMessageListActivity.this, list,hand);
		messageListView.setAdapter(adapter);
		messageListView.hideFooter();
		
		dialog = new LoadingDialog(this);
		dialog.setCancelable(false);
		
		alertDialog = new MyDialog(SecretMessageListActivity.this,"确定要删除跟TA的私信吗");
	    alertDialog.setOkListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				alertDialog.dismiss();
				deleteMessage();				//删除该条消息
			}
		});
		alertDialog.setCancleListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				alertDialog.dismiss();
			}
	    });
		alertDialog.setCancelable(true);
		
		// The first load runs with flag still empty, so an empty result shows noMessageTv through
		// code 3.
		hand.sendEmptyMessage(2);
	}
    
	//下载获取消息会话列表
    public void getListData(){
    	// Created on the UI thread, so parsing and list.add run there; items are appended to list,
    	// which the adapter shares.
    	Handler dataHandler = new Handler(){
		 	public void handleMessage(Message msg) {
       			if(msg.what==Params.SUCCESS){
       				String responseStr = msg.obj.toString();
 					try {
 						JSONObject json = new JSONObject(responseStr);
 						String code = json.optString("code");
						if("1".equals(code)){
							JSONObject data = json.optJSONObject("data");
							if(data!=null){
								JSONArray array = data.optJSONArray("content");
								// A missing or empty content array counts as no more data and goes
								// to code 3.
								if(array!=null && array.length()!=0){
									for (int i = 0; i < array.length(); i++) {
										MessageListItem item = new MessageListItem();
										JSONObject jo = array.optJSONObject(i);
										String headPic = jo.optString("headPath");
										// An empty or missing headPath is stored as an empty
										// string.
										if(!Utils.isEmpty(headPic)){
											item.setHeadPath(headPic);
										}else{
											item.setHeadPath("");
										}
										item.setId(jo.optString("id"));
										item.setNickName(jo.optString("nickName"));
										item.setPrivateLetterTipCounter(jo.optInt("privateLetterTipCounter"));
										item.setLastPriveteContent(jo.optString("lastPriveteContent"));
										item.setTime(jo.optString("lastPrivateLetterTime"));
										list.add(item);
									}
									hand.sendEmptyMessage(1);
									Log.i("msg", "获取私信列表成功："+responseStr);
								}else{
									hand.sendEmptyMessage(3);
								}
		                     }
						}else{
							hand.sendEmptyMessage(3);
							Log.e("msg", "获取"+tag+"消息失败："+responseStr);
					 	}
					} catch (Exception e) {
						hand.sendEmptyMessage(3);
				    	e.printStackTrace();
				    	Log.e("msg", "处理"+tag+"信息异常："+e.getMessage()+","+msg.obj.toString());
					}
       			}else{
       				hand.sendEmptyMessage(3);
       				Log.e("msg", "获取"+tag+"消息失败："+msg.obj.toString());
       			}
       			// Queued after code 1 or 3, so the dialog closes and the refresh animation stops
       			// after the list update is handled.
       			hand.sendEmptyMessage(0);
        	}
    	};
    	
    	dialog.show();
    	// Asks for page page with size rows, for example page=1&size=10 for rows 10 to 19.
    	String url = Params.URLHEAD + "/privateLetter/getPrivateLetterUsers?userId=" + UserSet.getInstance().getUserId() + "&page=" + page + "&size=" + size + "&account_id=" + UserSet.getInstance().getAccountId();
    	new SendThread(dataHandler, url, "get").start();
    }

    //删除该条消息
    public void deleteMessage(){
    	Handler deleteHandler = new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
        		if(msg.what==Params.SUCCESS){
        			String responseStr = msg.obj.toString();
        			try {
						JSONObject json = new JSONObject(responseStr);
						String code = json.optString("code");
						if("1".equals(code)){
							// On success the list is cleared and reloaded from page 0 through code
							// 2; flag keeps its last value, which stopAction and code 3 then use.
							page=0;
							list.clear();
							adapter.notifyDataSetChanged();
							hand.sendEmptyMessage(2);
							Log.i("msg", "删除私信会话成功");
						}else{
							Log.e("msg", "删除消息失败："+responseStr);
					 	}
					} catch (Exception e) {
						Log.e("msg", "处理删除消息异常："+e.getMessage()+","+responseStr);
					}
        		}else{
        			Log.e("msg", "删除消息失败："+msg.obj.toString());
        		}
        		hand.sendEmptyMessage(0);
    		}
    	};
    	
    	dialog.show();
    	// list.get(index) is read when the request is built, so index must still match the row
    	// that was confirmed.
    	String url = Params.URLHEAD + "/privateLetter/deletePrivateLetterUser?userId=" + UserSet.getInstance().getUserId() + "&letterUserId=" + list.get(index).getId() + "&account_id=" + UserSet.getInstance().getAccountId();
    	new SendThread(deleteHandler, url, "post").start();
    }
    
    //当前页面返回事件
    public void goBack(View view){
    	finish();
    }
    
    //停止上拉下拉刷新效果
    private void stopAction() {
    	// Stops only the animation that matches flag; when flag is empty there is none to stop.
    	if ("refresh".equals(flag)) {
			messageListView.stopRefresh();
		} else if ("more".equals(flag)) {
			messageListView.stopLoadMore();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	MobclickAgent.onPageStart("私信列表页面");
    	MobclickAgent.onResume(this);
    }
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("私信列表页面");
    	MobclickAgent.onPause(this);
	}

    //下拉加载刷新列表
    @Override
	public void onRefresh() {
		// Routed through hand so that the page reset and the fetch run in the same order as other
		// list changes.
		hand.sendEmptyMessage(6);
	}

    //上拉加载更多
	@Override
	public void onLoadMore() {
		// Case 7 increments page before fetching, and code 3 rolls it back if that page turns out
		// empty.
		hand.sendEmptyMessage(7);
	}
}
