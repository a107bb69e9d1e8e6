/*
 * Plays a list of URLs through a DualSpectraPlayer, driven by "state" commands sent with
 * startService: 1 loads the whole list and plays, 0 stops and 2 seeks. handler runs the progress
 * broadcast every second and reports the play state with CHANGEPLAYSTATE flag 1 or 0. hand
 * restarts playback 2 seconds after an event whose name ends in "ERROR", unless a PLAYING event
 * comes first or stopByHand is set. The wake lock is taken on creation and on each play, and
 * released on stop and destroy.
 */
package com.privilin.breath.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.privilin.breath.Params;

import java.util.ArrayList;

import rui.lin.spectra.DualSpectraPlayer;
import rui.lin.spectra.Spectra;

public class QPlayService extends Service {
	
	private ArrayList<String> urlList = new ArrayList<String>();
	private DualSpectraPlayer player;
	private PowerManager.WakeLock mWakeLock;
	/**
	 * Set by a stop command or destroy to block the error restart; cleared on each play command.
	 */
	private boolean stopByHand = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		acquireWakeLock();
		player = new DualSpectraPlayer();
		player.addEventListener(new MySpectraEventListener());
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null)
			return super.onStartCommand(intent, flags, startId);
		Bundle bd = intent.getExtras();
		if (bd != null) {
			// Replaced on every command, so the error restart resends the list from the latest
			// intent.
			urlList = bd.getStringArrayList("url");
			int state = bd.getInt("state");
			try {
				if(state == 1){
					// Takes the lock again after a stop released it; it does nothing if a lock is
					// still held.
					acquireWakeLock();
					// Stops the current stream and the progress loop before the new list is
					// loaded.
					player.stop();
					handler.removeMessages(1);
					player.load(urlList);
					player.play();
					stopByHand = false;
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(2);
				}else if(state == 0){
					releaseWakeLock();
					stopByHand = true;
					player.stop();
					handler.removeMessages(1);
					handler.sendEmptyMessage(3);
				}else if(state == 2){//拖动
					handler.removeMessages(1);
					int progress = bd.getInt("progress");
					player.seek(progress);
					handler.sendEmptyMessage(1);
				}
			} catch (Exception e) {
				// Any failure is logged and reported as stopped and "play_error"; the player
				// object is kept.
				Log.e("msg", "播放异常："+urlList.toArray().toString()+","+e.getMessage());
				handler.removeMessages(1);
				handler.sendEmptyMessage(3);
				sendBroadcast(new Intent("play_error"));
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopByHand = true;
		releaseWakeLock();
		// Drops any pending restart; stopByHand, set above, would also block it.
		hand.removeMessages(0);
		if (player != null) {
			handler.removeMessages(1);
			handler.sendEmptyMessage(3);
			player.stop();
			player = null;
			Log.i("player", "QPlayservice关闭");
			System.gc();
		}
	}
	
	Handler handler = new Handler() {// handler接收到消息后就会执行此方法
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Sent as returned, with no unit conversion.
				int position = player.queryPosition();
				int totalLength = player.queryDuration();
				sendBroadcast(new Intent("progress").putExtra("position", position).putExtra("totalLength", totalLength));
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			case 2:
				sendBroadcast(new Intent(Params.CHANGEPLAYSTATE).putExtra("flag", 1));
				break;
			case 3:
				sendBroadcast(new Intent(Params.CHANGEPLAYSTATE).putExtra("flag", 0));
				break;
			}
		}
	};
	class MySpectraEventListener implements Spectra.SpectraEventListener {

		@Override
		public void onSpectraEvent(Spectra spectra, Spectra.SpectraEvent event) {
			// Each error event schedules a restart in 2000 ms; a PLAYING event in that window
			// removes all pending restarts.
			if (event.name().endsWith("ERROR")) {
				hand.sendEmptyMessageDelayed(0, 2000);
			} else if (event.name().equals("PLAYING")) {
				hand.removeMessages(0);
			}
		    if(player != null){
		    	Log.i("player", "播放器进程："+event.name()+",播放器："+player.queryState());
		    }
		}
	}
	Handler hand = new Handler() {// 出错后重新启动播放
		@Override
		public void handleMessage(Message msg) {
			// The restart is a play command to this same service with the current urlList.
			if(!stopByHand)
				startService(new Intent(QPlayService.this,
						QPlayService.class).putExtra("state", 1).putExtra(
								"url", urlList));
		}
	};
	
	private void acquireWakeLock()
	{
		if (null == mWakeLock)
		{
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|PowerManager.ON_AFTER_RELEASE, "");
			if (null != mWakeLock)
			{
				mWakeLock.acquire();
			}
		}
	}
	//释放设备电源锁
	private void releaseWakeLock()
	{
		if (null != mWakeLock)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}
}
