/*
 * Downloads one program's audio into a ".mp3.temp" file in the app's save directory, resumes from
 * the byte count stored on the item, and renames the file to ".mp3" once that count equals the
 * recorded size. MyApplication's downloading flag, program id and thread reference mark the active
 * download. They are set when streaming starts and cleared when it ends, fails, or finds no
 * storage. The Handler is bound to the Looper of the thread that constructs this object; it posts
 * progress every 3 seconds and does the completion work. Stopping is cooperative, through the
 * download flag.
 */
package com.privilin.breath.datatransport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.entities.DownloadItemEntity;
import com.privilin.breath.entities.DownloadRoomInfo;
import com.privilin.breath.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread extends Thread implements Runnable {
	private Context context;
	private DownloadItemEntity item;
	private MyApplication app;
	private DownloadRoomInfo roomInfo;
	public boolean download = true;
	Handler hand = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				//向广播通知下载进度
				long hasDownload = item.getHasDownload();
				long audioSize = item.getAudioSize();
				int percent = (int) (hasDownload*100/audioSize);
				context.sendBroadcast(new Intent(Params.downloadProgress).putExtra("programId", item.getId()).putExtra("percent", percent));
				hand.sendEmptyMessageDelayed(0, 3000);
				break;
			case 1:
				// What 1 follows a finished download; what 2, sent right after it, starts any
				// other unfinished downloads through Utils.
				Utils.updateDownloadRoomInfo(context, roomInfo);
				context.sendBroadcast(new Intent(Params.downloadOver));
				app.setDownloading(false);
				app.setDownloadProgramId("");
				app.setDownloadThread(null);
				break;
				case 2:
					Utils.startUnFinishDownload(context);
					break;
			default:
				break;
			}
		};
	};

	public DownloadThread(Context context, DownloadItemEntity item,DownloadRoomInfo roomInfo) {
		this.context = context;
		this.item = item;
		this.roomInfo = roomInfo;
		app = (MyApplication) context.getApplicationContext();
	}

	@SuppressLint("InlinedApi")
	public void run() {

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			try {
				// When another download is active, this item is not fetched: it is saved with its
				// byte count reset to 0 and a new download time shifted by the stored time
				// difference.
				if (!app.isDownloading()) {

					String urlStr = item.getAudioPaths();
					URL downUrl = new URL(urlStr);
					HttpURLConnection conn = (HttpURLConnection) downUrl
							.openConnection();
					File tempFile = new File(app.getFileSaveDir(), fileName() + ".mp3.temp");
					

					RandomAccessFile file = new RandomAccessFile(tempFile,
							"rwd");

					// 设置RANGE参数
					// 如果已经下载过，则可以在RANGE这个头中加入已经下载的数据位置
					// 这样服务器将返回数据的位置将不包含已经下载的数据
					if (item.getHasDownload() == 0) {
						// With no bytes yet, the server's content length becomes the item's size;
						// on a resume, seek places new bytes after those already written.
						item.setAudioSize(conn.getContentLength());
					} else {
						conn.setRequestProperty("RANGE", "bytes="
								+ item.getHasDownload() + "-"
								+ item.getAudioSize());
						file.seek(item.getHasDownload());
					}
					conn.connect();

					// 设置输入流
					BufferedInputStream inStream = new BufferedInputStream(
							conn.getInputStream());
					byte[] buffer = new byte[1024 * 1024];
					int size;
					app.setDownloading(true);
					app.setDownloadProgramId(item.getId());
					app.setDownloadThread(this);
					// A continued download is no longer paused by the user.
					item.setPauseByUser(0);
					hand.sendEmptyMessage(0);
					context.sendBroadcast(new Intent(Params.startNewDownload));
					Utils.saveDownload(context, item);
					// download is checked before each read, so stopDownload or stopByUser ends the
					// loop after at most one more buffer of up to 1 MB.
					while (download
							&& (size = inStream.read(buffer)) != -1) {
						file.write(buffer, 0, size);
						// 累加已下载的字节数
						item.setHasDownload(item.getHasDownload() + size);
						
						sleep(0);
					}

					
					// Progress is saved before the active-download fields are cleared, so a
					// stopped download can resume later from hasDownload.
					Utils.saveDownload(context, item);
					file.close();
					inStream.close();
					app.setDownloading(false);
					app.setDownloadProgramId("");
					app.setDownloadThread(null);
					hand.removeMessages(0);
					
					// Only a nonzero count equal to the recorded size counts as finished; a paused
					// download keeps its .temp file.
					if (item.getHasDownload() == item.getAudioSize()&&item.getHasDownload()!=0) {
						Log.i("msg", "下载完成");
						
						tempFile.renameTo(new File(app.getFileSaveDir(), fileName() + ".mp3"));
						hand.sendEmptyMessage(1);
						hand.sendEmptyMessage(2);
					}
					
				} else {
					item.setDownloadTime(System.currentTimeMillis()+UserSet.getInstance().getTimeDifference());
					item.setHasDownload(0);
					Utils.saveDownload(context, item);
				}
			} catch (Exception e) {
				// On failure, a temp file with no counted bytes is deleted; otherwise the progress
				// is saved for a later resume.
				stopDownload();
				hand.removeMessages(0);
				interrupt();
				if (item!=null&&item.getHasDownload() == 0) {
					File tempFile = new File(app.getFileSaveDir(), fileName() + ".mp3.temp");
					
					tempFile.delete();
				} else {

					Utils.saveDownload(context, item);
				}
				Log.i("msg", "下载出错了");
				app.setDownloading(false);
				app.setDownloadProgramId("");
				app.setDownloadThread(null);
			}
		} else {
			Utils.showToast(context, "未检测到存储卡", false);
			app.setDownloading(false);
			app.setDownloadProgramId("");
			app.setDownloadThread(null);
			hand.removeMessages(0);
		}

	}

	/** "<name>_<userId>": names read back from downloadInfo already carry the suffix. */
	private String fileName() {
		String suffix = "_" + UserSet.getInstance().getUserId();
		return item.getName().contains(suffix) ? item.getName() : item.getName() + suffix;
	}

	public void stopDownload() {
		download = false;
	}
	/**
	 * Unlike stopDownload, this also sets pauseByUser to 1, which the save after the loop stores
	 * with the item.
	 */
	public void stopByUser(){
		item.setPauseByUser(1);
		
		download =false;
	}
}
