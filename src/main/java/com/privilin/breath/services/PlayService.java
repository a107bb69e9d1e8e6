/*
 * Plays the first URL of a list through one MediaPlayer, driven by "state" commands sent with
 * startService, since onBind returns null. State 1 resets and prepares asynchronously; onPrepared
 * starts playback and a progress broadcast every second. State 3 pauses, 4 resumes, 2 seeks and 0
 * releases the player. playOver records that completion, an error or a close has reset or released
 * the player, so a later seek reloads instead. A partial wake lock is held from onCreate until
 * onDestroy.
 */
package com.privilin.breath.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.privilin.breath.Params;

import java.util.ArrayList;

public class PlayService extends Service {
	
	/**
	 * Only element 0 is ever read.
	 */
	private ArrayList<String> urlList = new ArrayList<String>();
	private MediaPlayer player;
	/**
	 * Set by close, completion, error and the catch block; cleared only in onPrepared.
	 */
	private boolean playOver = false;
	private PowerManager.WakeLock mWakeLock;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Held for the whole life of the service and released in onDestroy.
		acquireWakeLock();
		player = new MediaPlayer();
		player.setOnCompletionListener(completionlistener);
		player.setOnErrorListener(errorListener);
		player.setOnBufferingUpdateListener(buffListener);
		player.setOnPreparedListener(prepareListener);
		player.setOnSeekCompleteListener(seekListener);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored.
		if(intent == null){
			return super.onStartCommand(intent, flags, startId);
		}
		Bundle bd = intent.getExtras();
		if(bd != null){
			// getInt returns 0 when "state" is missing, which is the close command.
			int state = bd.getInt("state");
			try {
				if(state == 1){//播放
					urlList = bd.getStringArrayList("url");
					// The player is null after a close, a completion or the catch block, so it is
					// rebuilt with the same five listeners.
					if (player == null) {
						player = new MediaPlayer();
						player.setOnCompletionListener(completionlistener);
						player.setOnErrorListener(errorListener);
						player.setOnBufferingUpdateListener(buffListener);
						player.setOnPreparedListener(prepareListener);
						player.setOnSeekCompleteListener(seekListener);
					}
					// reset returns the player to idle, so setDataSource is legal even while it is
					// playing.
					player.reset();
					player.setDataSource(urlList.get(0));
					// Returns at once; playback starts in prepareListener.
					player.prepareAsync();
				}else if(state == 0){//关闭播放器
					// Stops the progress loop first, so message 1 never queries a released player.
					handler.removeMessages(1);
					player.reset();
					player.release();
					player = null;
					playOver = true;
					System.gc();
				}else if(state == 3){//暂停
					player.pause();
					handler.removeMessages(1);
					handler.sendEmptyMessage(3);
				}else if(state == 4){//播放
					player.start();
					// Restarts the progress loop and broadcasts the playing state.
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(2);
				}else if(state == 2){//拖动
					// After completion, an error or a close the player has been reset or released. A
					// seek then reloads the first URL instead of seeking, and the "progress" value is
					// ignored.
					if(playOver){
						urlList = bd.getStringArrayList("url");
						if (player == null) {
							player = new MediaPlayer();
							player.setOnCompletionListener(completionlistener);
							player.setOnErrorListener(errorListener);
							player.setOnBufferingUpdateListener(buffListener);
							player.setOnPreparedListener(prepareListener);
							player.setOnSeekCompleteListener(seekListener);
						}
						player.reset();
						player.setDataSource(urlList.get(0));
						player.prepareAsync();
					}else{
						// In seconds: case 5 multiplies by 1000, so 90 seeks to 90000 ms.
						int progress = bd.getInt("progress");
						Message msg = handler.obtainMessage();
						msg.what = 5;
						msg.arg1 = progress;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				// Any failure, such as setDataSource throwing or a call in the wrong player state,
				// tears down the player and broadcasts "play_error".
				handler.removeMessages(1);
				if (player != null) {
					player.reset();
					player.release();
				}
				playOver = true;
				player = null;
				System.gc();
				sendBroadcast(new Intent("play_error"));
				e.printStackTrace();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
		if (player != null) {
			handler.removeMessages(1);
			player.stop();
			player.release();
			player = null;
			playOver = true;
			Log.i("msg", "PlayService关闭");
			System.gc();
		}
	}
	
	Handler handler = new Handler() {// handler接收到消息后就会执行此方法
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Both values are milliseconds cut to whole seconds; 125400 ms becomes 125.
				int position = player.getCurrentPosition() / 1000;
				int totalLength = player.getDuration() / 1000;
				sendBroadcast(new Intent("progress").putExtra("position", position).putExtra("totalLength", totalLength));
				// Reposts itself, so the loop runs until removeMessages(1).
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			case 2:
				sendBroadcast(new Intent(Params.CHANGEPLAYSTATE).putExtra("flag", 1));
				break;
			case 3:
				sendBroadcast(new Intent(Params.CHANGEPLAYSTATE).putExtra("flag", 0));
				break;
			case 4:
				// Sent only by errorListener.
				sendBroadcast(new Intent("playOver").putExtra("flag", 0));
				break;
			case 5:
				// Halts the progress loop, seeks, starts playback again and restarts the loop.
				handler.removeMessages(1);
				if (player.isPlaying()) {
					player.pause();
				}
				int progress = msg.arg1;
				player.seekTo(progress*1000);
				player.start();
				handler.sendEmptyMessage(1);
				break;
			}
		}
	};
	MediaPlayer.OnBufferingUpdateListener buffListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		}
	};
	MediaPlayer.OnCompletionListener completionlistener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			handler.removeMessages(1);
			player.reset();
			player.release();  
			player = null;
			playOver = true;
			System.gc();
			// Sent without extras, unlike the flagged "playOver" from case 4.
			sendBroadcast(new Intent("playOver"));
		}
	};
	MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			handler.removeMessages(1);
			// Only reset here; the release and null happen in completionlistener.
			player.reset();
			playOver = true;
			sendBroadcast(new Intent("playOver"));
			handler.sendEmptyMessage(4);
			// Returning false makes MediaPlayer call the completion listener next, which releases
			// the player and sends a second "playOver".
			return false;
		}
	};
	MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
		public void onSeekComplete(MediaPlayer player) {
			Log.i("msg", "拖动到："+ player.getCurrentPosition());
		}
	};
	MediaPlayer.OnPreparedListener prepareListener = new MediaPlayer.OnPreparedListener() {
		//准备完成
		@Override
		public void onPrepared(MediaPlayer mp) {
			// The player holds a loaded source again, so seeks go through case 5 instead of
			// reloading.
			playOver = false;
			player.start();
			handler.sendEmptyMessage(1);
			handler.sendEmptyMessage(2);
		}
	};
	
	private void acquireWakeLock()
	{
		// The null check makes repeated calls harmless.
		if (null == mWakeLock)
		{
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			// PARTIAL_WAKE_LOCK keeps the CPU running with the screen off.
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
