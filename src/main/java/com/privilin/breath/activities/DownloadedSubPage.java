/*
 * Lists the downloaded items for the room given by the "roomId" extra, loading them from
 * Utils.getDownloadedSubjectByRoomId through message 0 of the main-thread handler. Tapping an item
 * opens NowPlayingActivity with that item and the playHistory flag. Long-pressing an item asks,
 * through one reused confirmation dialog, whether to delete it. A receiver for
 * Params.SUBJECTDELETE clears the list and repeats the load, and that is how the screen refreshes
 * after a deletion.
 */
package com.privilin.breath.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.adapter.DownloadedSubpageAdapter;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.utils.Utils;
import com.privilin.breath.widget.MyDialog;

import java.util.ArrayList;

public class DownloadedSubPage extends Activity{

	/**
	 * The adapter holds this same list object, so it is changed in place with addAll and clear and
	 * never replaced.
	 */
	private ArrayList<DownloadItemEntity> list=new ArrayList<DownloadItemEntity>();
	private DownloadedSubpageAdapter adapter;
	private ListView listView;
	private TextView noDataView;
	private TextView titleTv;
	private String roomId;
	private String roomName;
	private SubjectDeleteReceiver deleteReceiver;
	
	/**
	 * This is the item from the latest long press. The OK listener reads this field instead of a
	 * captured value because the dialog and its listeners are built only once.
	 */
	private DownloadItemEntity item;
	private MyDialog dialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloaded_subpage);
		
		roomId=getIntent().getStringExtra("roomId");
		roomName=getIntent().getStringExtra("roomName");
		
		
		titleTv=(TextView)findViewById(R.id.titleTv);
		titleTv.setText(roomName);
		listView=(ListView)findViewById(R.id.listView);
		noDataView=(TextView)findViewById(R.id.noDataView);
		adapter=new DownloadedSubpageAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(DownloadedSubPage.this,NowPlayingActivity.class)
				.putExtra("roomId", list.get(position).getRoomId())
				.putExtra("playHistory", true)
				.putExtra("item", list.get(position)));
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showDialog(list.get(position));
				return true;
			}
		});
		
		deleteReceiver=new SubjectDeleteReceiver();
		registerReceiver(deleteReceiver, new IntentFilter(Params.SUBJECTDELETE));
		
		// The first load goes through message 0, the same path the delete receiver uses.
		hand.sendEmptyMessage(0);
	}
	
	public void showDialog(DownloadItemEntity item) {
		this.item = item;
		// The dialog and its listeners are created on first use only. Later calls just update item
		// and show the dialog again.
		if(dialog==null){
			dialog=new MyDialog(this, "删除下载的节目吗？");
			dialog.setOkListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This call leaves list untouched. The list here is only reloaded when a
					// SUBJECTDELETE broadcast reaches SubjectDeleteReceiver.
					Utils.deleteDownItem(DownloadedSubPage.this, DownloadedSubPage.this.item);
					dialog.dismiss();
				}
			});
			dialog.setCancleListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(true);
		}
		dialog.show();
	}
	
	
	public void goBack(View view){
		finish();
	}
	
	Handler hand=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				ArrayList<DownloadItemEntity> tempList= Utils.getDownloadedSubjectByRoomId(DownloadedSubPage.this, roomId);
				// A null or empty result shows the no-data label and adds nothing, so after a
				// clear the list stays empty.
				if(tempList==null||tempList.size()==0){
					noDataView.setVisibility(View.VISIBLE);
				}else{
					list.addAll(tempList);
				}
				adapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This undoes the registerReceiver call in onCreate.
		unregisterReceiver(deleteReceiver);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class SubjectDeleteReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is cleared first so that the reload in message 0 replaces the old entries
			// instead of appending to them.
			list.clear();
			hand.sendEmptyMessage(0);
		}
	}
}
