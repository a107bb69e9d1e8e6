/*
 * Turns push broadcasts with action 10001 into one status-bar notification, and only when the
 * saved news-order preference is on. The payload bytes are parsed as a JSON object whose "type"
 * field picks one of four branches. Each branch sets the title and text and puts routing extras on
 * an Intent that opens IndexActivity. A private message is also rebroadcast inside the app as a
 * MessageEntity, and a program-start push sends an ORDEROPEN broadcast. The notification is posted
 * after the JSON step whether or not parsing worked, always under id 10000, so a newer push
 * replaces the one before it.
 */
package com.privilin.breath.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.privilin.breath.Params;
import com.privilin.breath.R;
import com.privilin.breath.activities.IndexActivity;
import com.privilin.breath.datatransport.SharedPreferenceHelper;
import com.privilin.breath.datatransport.UserSet;
import com.privilin.breath.entities.MessageEntity;

import org.json.JSONObject;

public class MyPushReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// 判断是否接收新闻推送
		if (SharedPreferenceHelper.getOrderNews(context)) {
			// getInt gives 0 when "action" is absent, which falls through to default and posts
			// nothing.
			switch (bundle.getInt("action")) {
			case 10001:
				// 获取透传数据
				byte[] payload = bundle.getByteArray("payload");
				if (payload != null) {
					// Decoded with the platform default charset.
					String payloadData = new String(payload);
					Log.i("msg", "收到个推推送消息:" + payloadData);
					// These empty defaults remain if the type matches no branch or parsing throws,
					// and the notification below is still posted with them.
					String title = "", content = "";
					Bundle bd = new Bundle();
					// Filled inside the try block but read after it by the PendingIntent, so it
					// must be declared out here.
					final Intent it = new Intent(context, IndexActivity.class);
					try {
						JSONObject jsonObj = new JSONObject(payloadData);
						final String type = jsonObj.optString("type");
						if(Params.SECRETMESSAGE.equals(type)) {//推送消息
							// The nickname is read from the key "formNikeName" exactly as spelled;
							// optString returns "" when the key is missing.
							String fromNickName = jsonObj.optString("formNikeName");
							title = "收到来自"+fromNickName + "的私信";
							content = jsonObj.optString("content");
							String fromUserId = jsonObj.optString("fromUserId");
							String toUserId = jsonObj.optString("toUserId");//用户
							bd.putString("type", Params.SECRETMESSAGE);
							bd.putString("fromUserId", fromUserId);
							bd.putString("toUserId", toUserId);
							it.putExtras(bd);
							//发送私信广播
							MessageEntity messageEntity = new MessageEntity();
							messageEntity.setAssUserId(fromUserId);
							messageEntity.setUserId(toUserId);
							messageEntity.setContent(content);
							// Device time plus UserSet's difference times 1000, so the difference
							// is counted in seconds; for example, a difference of 5 adds 5000 ms.
							// The result is kept as a decimal string.
							String nowTime = System.currentTimeMillis() + UserSet.getInstance().getTimeDifference()*1000L + "";
							messageEntity.setDate(nowTime);
							// setPackage limits delivery to receivers in this app.
							context.sendBroadcast(new Intent(Params.SECRETMESSAGE).setPackage(context.getPackageName()).putExtra("entity", messageEntity));
						}else if(Params.CONMENT.equals(type)) {//推送评论
							String fromNickName = jsonObj.optString("formNikeName");
							title = "收到来自"+fromNickName + "的评论";
							content = jsonObj.optString("content");
							String fromUserId = jsonObj.optString("fromUserId");
							String toUserId = jsonObj.optString("toUserId");
							bd.putString("type", Params.CONMENT);
							bd.putString("fromUserId", fromUserId);
							bd.putString("toUserId", toUserId);
							it.putExtras(bd);
						}else if(Params.SUBJECTOPEN.equals(type)) {//推送节目开始
							String liveRoomId = jsonObj.optString("liveRoomId");
							String programId = jsonObj.optString("programId");
							title = jsonObj.optString("liveRoomName");
							content = jsonObj.optString("programName");
							bd.putString("type", Params.SUBJECTOPEN);
							bd.putString("liveRoomId", liveRoomId);
							bd.putString("programId", programId);
							it.putExtras(bd);
							// This broadcast carries no extras and is not limited to this package.
							context.sendBroadcast(new Intent(Params.ORDEROPEN));
						}else if(Params.SYSTEMMESSAGE.equals(type)) {//系统消息
							title = "呼吸live系统消息";
							content = jsonObj.optString("content");
							bd.putString("type", Params.SYSTEMMESSAGE);
							it.putExtras(bd);
						}
					} catch (Exception e) {
						// Any exception is only logged; fields set before the failure stay as they
						// are and the notification is still built.
						Log.e("msg", "处理推送消息异常："+payloadData);
					}
					NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed request code 100 with FLAG_UPDATE_CURRENT means every push shares
					// one PendingIntent, and its extras are replaced by the latest push's.
					final PendingIntent pIntent = PendingIntent.getActivity(context, 100, it, PendingIntent.FLAG_UPDATE_CURRENT);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
					mBuilder.setContentTitle(title) //设置通知栏标题
					.setContentText(content) //设置通知栏显示内容
					.setContentIntent(pIntent) //设置通知栏点击意图
					.setTicker("来自呼吸live消息") //通知首次出现在通知栏，带上升动画效果的
					.setWhen(System.currentTimeMillis()) //通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
					.setPriority(Notification.PRIORITY_DEFAULT) //设置该通知优先级
					.setAutoCancel(true)//设置这个标志当用户单击面板就可以让通知将自动取消
					.setOngoing(false)//ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
					.setDefaults(Notification.DEFAULT_VIBRATE)//向通知添加声音、闪灯和振动效果的最简单、最一致的方式是使用当前的用户默认设置，使用defaults属性，可以组合
					.setSmallIcon(R.drawable.logo);//设置通知小ICON
					// Cancelling first and then notifying with the same id keeps at most one of
					// these notifications visible.
					nManager.cancel(10000);
					nManager.notify(10000, mBuilder.build());
				}
				break;
			default:
				break;
			}
		}
	}
}
