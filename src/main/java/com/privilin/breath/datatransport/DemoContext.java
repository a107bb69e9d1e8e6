/*
 * Keeps one process-wide object that holds the RongIM client, an application context and the app
 * object, and turns incoming RongIM messages into local broadcasts. init must run before the
 * listener receives a message, because the listener sends through mContext and reads app. Each
 * message type becomes a "roog_message" intent whose "what" integer tells receivers how to handle
 * it. Live-progress messages carry a JSON map and also fill the shared VoteData store.
 */
package com.privilin.breath.datatransport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.privilin.breath.MyApplication;
import com.privilin.breath.Params;
import com.privilin.breath.entities.NowPlayingChatEntity;
import com.privilin.breath.entities.Option;
import com.privilin.breath.entities.RongAnchorAnnouncementMessage;
import com.privilin.breath.entities.RongAnchorBonusMessage;
import com.privilin.breath.entities.RongAnchorLotteryedMessage;
import com.privilin.breath.entities.RongAnchorPictrueMessage;
import com.privilin.breath.entities.RongAnchorTextMessage;
import com.privilin.breath.entities.RongLiveProgressMessage;
import com.privilin.breath.entities.RongTextMessages;
import com.privilin.breath.entities.VoteItemData;
import com.privilin.breath.utils.Utils;
import com.google.gson.Gson;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

import java.util.HashMap;

public class DemoContext {
	private static DemoContext self;
	public RongIMClient mRongIMClient;
	private MyApplication app;
	public String userId;
	public Context mContext;

	/**
	 * Creates an instance only when none exists, but the Context constructor also overwrites the
	 * shared instance, so getInstance returns whichever object was set last.
	 */
	public static DemoContext getInstance() {
		if (self == null) {
			self = new DemoContext();
		}
		return self;
	}

	public DemoContext() {
	}

	public DemoContext(Context context) {
		self = this;
	}

	/**
	 * The cast requires the application object to be a MyApplication.
	 */
	public void init(Context context) {
		mContext = context;
		app = (MyApplication) mContext.getApplicationContext();
	}

	public void setRongIMClient(RongIMClient rongIMClient) {
		mRongIMClient = rongIMClient;
	}

	/**
	 * The listener field is set when the object is built, so it already exists when this registers
	 * it.
	 */
	public void registerReceiveMessageListener() {
		RongIMClient.setOnReceiveMessageListener(onReceiveMessageListener);
	}

	/**
	 * 获取消息监听
	 */
	RongIMClient.OnReceiveMessageListener onReceiveMessageListener = new RongIMClient.OnReceiveMessageListener() {

		@Override
		public boolean onReceived(Message message, int left) {

			if (message.getContent() instanceof RongTextMessages) {
				RongTextMessages textMessage = (RongTextMessages) message
						.getContent();
				// Plain chat text becomes dataType "10" with what=1.
				NowPlayingChatEntity chat = new NowPlayingChatEntity();
				chat.setDataType("10");
				chat.setContent(textMessage.getContent());
				chat.setReceiverId(message.getTargetId());
				chat.setSenderId(message.getSenderUserId());
				chat.setTime(message.getReceivedTime());

				Bundle bd = new Bundle();
				bd.putInt("what", 1);
				bd.putSerializable("chat", chat);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));
			} else if (message.getContent() instanceof RongAnchorPictrueMessage) {

				RongAnchorPictrueMessage pm = (RongAnchorPictrueMessage) message
						.getContent();
				NowPlayingChatEntity chat = new NowPlayingChatEntity();
				// dataType "20" lets receivers tell pictures from text, while "what" stays 1.
				chat.setDataType("20");
				chat.setContent(pm.getContent());
				chat.setReceiverId(message.getTargetId());
				chat.setSenderId(message.getSenderUserId());
				chat.setTime(message.getReceivedTime());

				Bundle bd = new Bundle();
				bd.putInt("what", 1);
				bd.putSerializable("chat", chat);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));
			} else if (message.getContent() instanceof RongAnchorTextMessage) {
				RongAnchorTextMessage tm = (RongAnchorTextMessage) message
						.getContent();
				NowPlayingChatEntity chat = new NowPlayingChatEntity();
				chat.setDataType("10");
				chat.setContent(tm.getContent());
				chat.setReceiverId(message.getTargetId());
				chat.setSenderId(message.getSenderUserId());
				chat.setTime(message.getReceivedTime());

				Bundle bd = new Bundle();
				bd.putInt("what", 1);
				bd.putSerializable("chat", chat);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));
			} else if (message.getContent() instanceof RongAnchorAnnouncementMessage) {
				RongAnchorAnnouncementMessage am = (RongAnchorAnnouncementMessage) message
						.getContent();
				NowPlayingChatEntity chat = new NowPlayingChatEntity();
				chat.setDataType("10");
				chat.setContent(am.getContent());
				chat.setReceiverId(message.getTargetId());
				chat.setSenderId(message.getSenderUserId());
				chat.setTime(message.getReceivedTime());

				Bundle bd = new Bundle();
				// An announcement has the same entity shape as chat, but what=17 routes it
				// separately from ordinary chat (what=1).
				bd.putInt("what", 17);
				bd.putSerializable("chat", chat);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));
			} else if (message.getContent() instanceof RongAnchorBonusMessage) {

				RongAnchorBonusMessage bm = (RongAnchorBonusMessage) message
						.getContent();
				// A bonus message carries only its interact id, with what=19 and no chat entity.
				String interactId = bm.getInteractId();
				Bundle bd = new Bundle();
				bd.putInt("what", 19);
				bd.putSerializable("interactId", interactId);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));
			} else if (message.getContent() instanceof RongAnchorLotteryedMessage) {

				RongAnchorLotteryedMessage lm = (RongAnchorLotteryedMessage) message
						.getContent();
				// A lottery result is broadcast exactly like a bonus, with what=19 and the
				// interact id.
				String interactId = lm.getInteractId();
				Bundle bd = new Bundle();
				bd.putInt("what", 19);
				bd.putSerializable("interactId", interactId);
				mContext.sendBroadcast(new Intent("roog_message")
						.putExtras(bd));

				Log.e("msg", lm.toString());

			} else if (message.getContent() instanceof RongLiveProgressMessage) {

				RongLiveProgressMessage pm = (RongLiveProgressMessage) message
						.getContent();
				String c = pm.getContent();

				Gson gson = new Gson();
				// The raw HashMap.class makes Gson store JSON numbers as Double values, so the
				// numeric fields are passed through String.valueOf and cut before parsing.
				HashMap<String, String> map = gson.fromJson(c, HashMap.class);
				Log.i("msg", "map:" + map.toString());
				String liveStatus = map.get("interactType");
				// interactType of vote, bonus or lottery starts a new interaction item; when
				// app.isOpen() is false, only a "room_open" broadcast is sent and nothing is
				// stored.
				if (Params.VOTE.equals(liveStatus) || Params.BONUS.equals(liveStatus)
						|| Params.LOTTERYED.equals(liveStatus)) {
					if (app.isOpen()) {
						VoteItemData vItem = new VoteItemData();
						vItem.setStatus(liveStatus);
						vItem.setVoteName(map.get("interactName"));
						vItem.setVoteId(map.get("interactId"));
						if (Params.VOTE.equals(liveStatus)) {
							vItem.setType(Params.VOTE);
						} else if (Params.BONUS.equals(liveStatus)) {
							vItem.setType(Params.BONUS);
						} else if (Params.LOTTERYED.equals(liveStatus)) {
							vItem.setType(Params.LOTTERYED);
						}
						// Gson 将数字解析为 Double，例如 "3.0"，取小数点前的部分
						// A message without an option count carries no options.
						String sizeStr = map.containsKey("interactOptionSize") ? String.valueOf(map
								.get("interactOptionSize")) : "0.0";
						String sizeInt = sizeStr.substring(0,
								sizeStr.indexOf("."));
						int voteOptionSize = Integer.parseInt(sizeInt);
						// Each option needs its own key "1" to "n" in the map, so a count above
						// the map's entry count is rejected: a count of 5 in a map of 4 entries
						// drops the message.
						if (voteOptionSize < 0 || voteOptionSize > map.size()) {
							return false;
						}
						// A missing key "i" gives that option null content. setOptions runs inside
						// the loop on the same array, so the item ends up holding the full array;
						// with a count of 0 it is never called.
						Option[] options = new Option[voteOptionSize];
						for (int i = 0; i < voteOptionSize; i++) {
							Option option = new Option();
							option.setContent(map.get(String.valueOf(i + 1)));
							options[i] = option;
							vItem.setOptions(options);
						}

						// The item is added to the shared VoteData list, and what=16 then tells
						// receivers that a new item is waiting.
						VoteData.getInstance().getItemList().add(vItem);
						Bundle bd = new Bundle();
						bd.putInt("what", 16);
						mContext.sendBroadcast(new Intent("roog_message")
								.putExtras(bd));

						return false;
					} else {
						mContext.sendBroadcast(new Intent("room_open"));
					}

				} else if (Utils.isEmpty(liveStatus)) {
					if (map.containsKey("interactName")) {
						VoteData.getInstance().getNowVoteInfo()
								.setStatus(liveStatus);
						VoteData
								.getInstance()
								.getNowVoteInfo()
								.setVoteName(map.get("interactName"));
						VoteData
								.getInstance()
								.getNowVoteInfo()
								.setVoteId(map.get("interactId"));
						String sizeStr = String.valueOf(map
								.get("interactOptionSize"));
						int voteOptionSize = Integer.parseInt(sizeStr.substring(
								0, sizeStr.indexOf(".")));
						if (voteOptionSize < 0 || voteOptionSize > map.size()) {
							return false;
						}

						Option options[] = new Option[voteOptionSize];
						for (int i = 0; i < voteOptionSize; i++) {

							Option option = new Option();
							option.setContent(map.get(String.valueOf(i + 1)));
							// Option i (counting from 1) reads "percent_i" and "counter_i"; for
							// example, percent_2 of 40.0 becomes "40.0", then "40", then 40.
							String p = "percent_" + (i + 1);

							String percentStr = String.valueOf(map.get(p));
							option.setPercent(Integer.parseInt(percentStr
									.substring(0, percentStr.indexOf("."))));
							String ct = "counter_" + (i + 1);
							String ctStr = String.valueOf(map.get(ct));
							option.setCounter(Integer.parseInt(ctStr.substring(
									0, ctStr.indexOf("."))));
							options[i] = option;
							VoteData.getInstance().getNowVoteInfo()
									.setOptions(options);
						}
						Bundle bd = new Bundle();
						// what=15 tells receivers that the current vote's figures have changed.
						bd.putInt("what", 15);
						mContext.sendBroadcast(new Intent("roog_message")
								.putExtras(bd));
						return false;
					} else if (map.containsKey("programName")) {
						Bundle bd = new Bundle();
						bd.putInt("what", 18);
						mContext.sendBroadcast(new Intent("roog_message")
								.putExtras(bd));
					}
				}
			}
			return false;
		}
	};
}
