/*
 * Rong IM message content under tag "HX:CR-20" with the same six string fields, JSON keys and
 * Parcel order as RongAnchorAnnouncementMessage. encode renders the fields as UTF-8 JSON and the
 * byte[] constructor parses them back. writeToParcel and the Parcel constructor, reached through
 * CREATOR, copy them by position through a Parcel. Nothing here reads or checks content, so any
 * string it holds is passed through unchanged.
 */
package com.privilin.breath.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.sea_monster.common.ParcelUtils;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片
 */
@MessageTag(value = "HX:CR-20", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class RongAnchorPictrueMessage extends MessageContent {

	/**
	 * 节目ID
	 */
	private String programId;
	/**
	 * 唯一ID
	 */
	private String lirmId;
	/**
	 * 用户ID
	 */
	private String userId;
	/**
	 * 昵称
	 */
	private String userNickName;
	/**
	 * 内容
	 */
	private String content;
	/**
	 * 消息发送时间
	 */
	private String sendTime;

	public RongAnchorPictrueMessage() {
		super();
	}

	/**
	 * Reads in the same order that writeToParcel writes; the two lists must change together.
	 */
	public RongAnchorPictrueMessage(Parcel in) {
		programId = ParcelUtils.readFromParcel(in);
		lirmId = ParcelUtils.readFromParcel(in);
		userId = ParcelUtils.readFromParcel(in);
		userNickName = ParcelUtils.readFromParcel(in);
		content = ParcelUtils.readFromParcel(in);
		sendTime = ParcelUtils.readFromParcel(in);

	}

	/**
	 * Android rebuilds instances through this field; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RongAnchorPictrueMessage> CREATOR = new Parcelable.Creator<RongAnchorPictrueMessage>() {

		@Override
		public RongAnchorPictrueMessage createFromParcel(Parcel source) {
			return new RongAnchorPictrueMessage(source);
		}

		@Override
		public RongAnchorPictrueMessage[] newArray(int size) {
			return new RongAnchorPictrueMessage[size];
		}
	};

	/**
	 * 写入到parcel的方法
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel(dest, programId);// 该类为工具类，对消息中属性进行序列化
		ParcelUtils.writeToParcel(dest, lirmId);
		ParcelUtils.writeToParcel(dest, userId);
		ParcelUtils.writeToParcel(dest, userNickName);
		ParcelUtils.writeToParcel(dest, content);
		ParcelUtils.writeToParcel(dest, sendTime);
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * @param programId
	 * @param lirmId
	 * @param userId
	 * @param userNickName
	 * @param content
	 * @param sendTime
	 */
	public RongAnchorPictrueMessage(String programId, String lirmId,
									String userId, String userNickName, String content, String sendTime) {
		// Stores the arguments unchanged; encode later drops any null fields.
		super();
		this.programId = programId;
		this.lirmId = lirmId;
		this.userId = userId;
		this.userNickName = userNickName;
		this.content = content;
		this.sendTime = sendTime;
	}

	public RongAnchorPictrueMessage(byte[] data) {
		// Null only if decoding throws, which is not expected because every Java platform must
		// support UTF-8.
		String jsonStr = null;
		try {
			jsonStr = new String(data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("msg", "RoogAnchorTextMessage异常:" + e.getMessage());
		}
		try {
			// Missing keys read as "": for {"userId":"7","content":"x"}, the other four fields
			// become "". If parsing fails, the error is logged and all fields stay null.
			JSONObject json = new JSONObject(jsonStr);

			setProgramId(json.optString("programId"));
			setLirmId(json.optString("lirmId"));
			setUserId(json.optString("userId"));
			setUserNickName(json.optString("userNickName"));
			setContent(json.optString("content"));
			setSendTime(json.optString("sendTime"));
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see io.rong.imlib.model.MessageContent#encode()
	 */
	@Override
	public byte[] encode() {
		// Keys must match the byte[] constructor; a null field is left out, so it decodes back as
		// "" rather than null.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("programId", programId);
			jsonObj.put("lirmId", lirmId);
			jsonObj.put("userId", userId);
			jsonObj.put("userNickName", userNickName);
			jsonObj.put("content", content);
			jsonObj.put("sendTime", sendTime);
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}

		try {
			// Returns the UTF-8 JSON bytes; the null below is reached only if encoding throws.
			return jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * @return the programId
	 */
	public String getProgramId() {
		return programId;
	}

	/**
	 * @param programId
	 *            the programId to set
	 */
	public void setProgramId(String programId) {
		// The byte[] constructor also calls this setter, so any logic added here runs during
		// decoding.
		this.programId = programId;
	}

	/**
	 * @return the lirmId
	 */
	public String getLirmId() {
		return lirmId;
	}

	/**
	 * @param lirmId
	 *            the lirmId to set
	 */
	public void setLirmId(String lirmId) {
		this.lirmId = lirmId;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the userNickName
	 */
	public String getUserNickName() {
		return userNickName;
	}

	/**
	 * @param userNickName
	 *            the userNickName to set
	 */
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}

	/**
	 * @return the content
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * @return the sendTime
	 */
	public String getSendTime() {
		return sendTime;
	}

	/**
	 * @param sendTime
	 *            the sendTime to set
	 */
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
