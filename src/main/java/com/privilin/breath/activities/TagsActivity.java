/*
 * Lets the user pick interest tags from the server's list and saves the choice. onCreate reads the
 * tags the user already holds from the application and calls getTags, which fetches all tags. Its
 * reply handler fills list, marks entries whose id matches a held tag as selected, and asks hand
 * to refresh the grid. skip and save both call postTags when list is non-empty; on success, hand
 * case 2 either opens the next screen on first launch or returns RESULT_OK. Case 1 dismisses the
 * loading dialog after each request.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.GridAdapter;
import com.privilin.breath.datatransport.SendThread;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.Tags;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsActivity extends Activity {
	private MyApplication app;
	private TextView skipTv;
	private GridView grideView;
	private GridAdapter adapter;
	private ArrayList<Tags> list=new ArrayList<Tags>();
	private Tags[] tags;//原有的标签
	private LoadingDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags);
		app=(MyApplication)getApplicationContext();
		app.add(this);
		tags=app.getTags();
		skipTv=(TextView)findViewById(R.id.skipTv);
		// fromUser hides the skip option; without the extra it defaults to false and skip is
		// shown.
		boolean fromUser=getIntent().getBooleanExtra("fromUser", false);
		if(fromUser){
			skipTv.setVisibility(View.GONE);
		}else{
			skipTv.setVisibility(View.VISIBLE);
		}
		grideView=(GridView)findViewById(R.id.gridView);
		// list starts empty and is filled in place once tags arrive; case 0 notifies the adapter
		// after parsing.
		adapter=new GridAdapter(list, this);
		grideView.setAdapter(adapter);
		dialog=new LoadingDialog(this);
		dialog.setCancelable(false);
		getTags();//获取标签

	}
	
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adapter.notifyDataSetChanged();
				break;
			case 1:
				//完成加载圈
				if(dialog.isShowing()){
					dialog.dismiss();
				}
				break;
			case 2:
				// On first launch the flag is cleared and the user goes to the activity recorded
				// in app, or to IndexActivity when none is recorded; REORDER_TO_FRONT brings an
				// existing instance forward instead of stacking a new one. Otherwise the caller
				// just receives RESULT_OK.
				if(SharedPreferenceHelper.isFirstIn(TagsActivity.this)){
					SharedPreferenceHelper.setFirstIn(TagsActivity.this, false);
					if(app.getLastActivity()==null){
						startActivity(new Intent(TagsActivity.this,IndexActivity.class));
					}else{
						startActivity(new Intent(TagsActivity.this,app.getLastActivity()).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
						// Cleared so the recorded activity is used only once.
						app.setLastActivity(null);
					}
				}else{
					setResult(RESULT_OK);
				}
				finish();
				break;
			case 3:
				Utils.showToast(TagsActivity.this, "提交失败", false);
				break;
			}
		}
	};

	public void getTags(){
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String response=msg.obj.toString();
					try {
						JSONObject json=new JSONObject(response);
						String code=json.optString("code");
						if("1".equals(code)){
							Log.i("msg", "获取标签成功："+response);
							JSONArray data=json.optJSONArray("data");
							// Each entry yields a Tags carrying its classify text and id.
							for(int i=0;i<data.length();i++){
								JSONObject j=data.optJSONObject(i);
								Tags tag=new Tags();
								tag.setClassify(j.optString("classify"));
								tag.setId(j.optString("id"));
								list.add(tag);
							}
							markHeldTags();
						}else{
							Log.e("msg", "获取标签失败："+response);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("msg", "获取标签失败："+response);
					}
				}else{
					Log.e("msg", "获取标签失败："+msg.obj.toString());
				}
				hand.sendEmptyMessage(1);
			}
		};
		dialog.show();
		String url=Params.URLHEAD+"/label/findAll?account_id="+UserSet.getInstance().getAccountId();
		new SendThread(handler,url,"get").start();
	}
	//将已有的标签标记为选中
	public void markHeldTags(){
		// With no held tags nothing is marked, but the grid is still refreshed.
		if(tags==null||tags.length==0){
			hand.sendEmptyMessage(0);
			return;
		}else{
			// The nested scan compares every held id with every fetched id, e.g. held {3} against
			// fetched {1,3,5} selects only the second entry.
			for(int i=0;i<tags.length;i++){
				for(int j=0;j<list.size();j++){
					if(tags[i].getId().equals(list.get(j).getId())){
						list.get(j).setSelected(true);
					}
				}
			}
		}
		hand.sendEmptyMessage(0);
	}
	//跳过
	public void skip(View view){
		// With an empty list there is nothing to post, so the screen completes directly through
		// case 2.
		if(list.size()>0){
			postTags(true);
		}else{
			hand.sendEmptyMessage(2);//设置为不是第一次进入
		}
	}
	//保存
	public void save(View view){
		if(list.size()>0){
			postTags(false);
		}else{
			hand.sendEmptyMessage(2);//设置为不是第一次进入
		}
	}
	//提交标签
	public void postTags(boolean isSkip){
		Handler tagsHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==Params.SUCCESS){
					String responseStr=msg.obj.toString();
						try {
							JSONObject json=new JSONObject(responseStr);
							String code=json.optString("code");
							if("1".equals(code)){
								Log.i("msg", "提交标签成功");
								hand.sendEmptyMessage(2);
							}else{
								hand.sendEmptyMessage(3);
								Log.e("msg", "提交标签失败"+responseStr);
							}
						} catch (Exception e) {
							hand.sendEmptyMessage(3);
							e.printStackTrace();
						}
				}else{
					hand.sendEmptyMessage(3);
					Log.e("msg", "提交标签失败"+msg.obj.toString());
				}
				// Sent after every reply, success or not, so the dialog closes; case 2, queued
				// before it, may already have finished the activity.
				hand.sendEmptyMessage(1);
			}
		};
		// ids is built as a comma-joined string, e.g. selected ids 2 and 7 give "2,7,"; the
		// trailing comma is removed from the URL below.
		String ids="";
		JSONObject jobj=null;
		try {
			jobj=new JSONObject();
			if(!isSkip){
				//手动选择标签
				for(int i=0;i<list.size();i++){
					if(list.get(i).isSelected()){
						ids+=list.get(i).getId()+",";
					}
				}
				// When Utils.isEmpty reports that nothing was selected, the first fetched tag is
				// sent instead.
				if(Utils.isEmpty(ids)){
					ids=list.get(0).getId();
				}
				jobj.put("ids", ids);
			}else{
				// Skipping submits the first fetched tag's id.
				ids=list.get(0).getId();//勾选第一个标签ID
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Shown only if it is not already visible.
		if(!dialog.isShowing()){
			dialog.show();
		}
		String url=Params.URLHEAD+"/label/saveLabels?ids="+ids;
		//去除最后一个逗号
		if(url.endsWith(",")){
			url=url.substring(0, url.length()-1);
		}
		url+="&userId="+UserSet.getInstance().getUserId()+"&account_id="+UserSet.getInstance().getAccountId();
		new SendThread(tagsHandler,url,"post",jobj).start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("标签页面");
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("标签页面");
		MobclickAgent.onPause(this);
	}

}
