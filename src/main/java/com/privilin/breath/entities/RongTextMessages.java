/*
 * Carries an ordinary chat text message tied to a live session, with the same six string fields
 * and JSON keys as the anchor text message but a different tag. The bytes from encode are read
 * back by the byte-array constructor. The Parcel constructor, reached through CREATOR, reads
 * values in the order writeToParcel writes them. Changing a key or a field position on one side
 * only breaks the other side silently.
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
 * The tag string is what separates these messages from the anchor messages, whose fields and JSON
 * layout are otherwise identical.
 */
@MessageTag(value = "HX:CR-00",flag=MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)//可计数可存储
public class RongTextMessages extends MessageContent {
	private String programId; 
	private String lirmId;//直播
	private String userId;
	private String userNickName;
	private String content;
	private String sendTime;

	public RongTextMessages() {
	}
	public RongTextMessages(
			String programId, String lirmId, String userId,
			String userNickName, String content,String sendTime) {

		this.programId = programId;
		this.lirmId = lirmId;
		this.userId = userId;
		this.userNickName = userNickName;
		this.content = content;
		this.sendTime = sendTime;
	}
	/**
	 * Mirrors the order in writeToParcel line for line; any field added there must be read here at
	 * the same position.
	 */
	public RongTextMessages(Parcel in) {
		programId = ParcelUtils.readFromParcel(in);
		lirmId = ParcelUtils.readFromParcel(in);
		userId = ParcelUtils.readFromParcel(in);
		userNickName = ParcelUtils.readFromParcel(in);
		content = ParcelUtils.readFromParcel(in);
		sendTime =ParcelUtils.readFromParcel(in);
	}
	
	/**
	 * Missing JSON keys become empty strings through optString. So a message encoded with a null
	 * nickname arrives with userNickName set to an empty string, not null. A JSON error is logged
	 * and leaves all fields null.
	 */
	public RongTextMessages(byte[] data) {   
	    String jsonStr = null;   
	    try {   
	        jsonStr = new String(data, "UTF-8");   
	    } catch (UnsupportedEncodingException e) {   
	    	Log.e("msg", "RoogAnchorTextMessage异常:" + e.getMessage());
	    }   
	    try {   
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

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		ParcelUtils.writeToParcel(dest, programId);
		ParcelUtils.writeToParcel(dest, lirmId);
		ParcelUtils.writeToParcel(dest, userId);
		ParcelUtils.writeToParcel(dest, userNickName);
		ParcelUtils.writeToParcel(dest, content);
		ParcelUtils.writeToParcel(dest, sendTime);

	}

	/**
	 * Android uses this static CREATOR field to recreate instances from a Parcel, through the
	 * Parcel constructor.
	 */
	public static final Parcelable.Creator<RongTextMessages> CREATOR = new Parcelable.Creator<RongTextMessages>() {
		public RongTextMessages createFromParcel(Parcel source) {
			return new RongTextMessages(source);
		}

		public RongTextMessages[] newArray(int size) {
			return new RongTextMessages[size];
		}
	};

	/**
	 * The keys written here must match the names read in the byte-array constructor. Null fields
	 * are omitted because putting null removes the key.
	 */
	@Override
	public byte[] encode() {
		JSONObject jsonObj=new JSONObject();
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
		byte[] bytes=null;
		try {
			bytes = jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	

	
	public String getProgramId() {
		return programId;
	}
	public void setProgramId(String programId) {
		this.programId = programId;
	}
	public String getLirmId() {
		return lirmId;
	}
	public void setLirmId(String lirmId) {
		this.lirmId = lirmId;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserNickName() {
		return userNickName;
	}
	public void setUserNickName(String userNickName) {
		this.userNickName = userNickName;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	
}
