/*
 * Defines a chat message content type that carries six string fields about a live session and its
 * sender, and converts them between two forms. For the messaging library, encode writes the fields
 * as a UTF-8 JSON object and the byte-array constructor reads them back by the same keys. For
 * Android parceling, writeToParcel and the Parcel constructor, reached through CREATOR, move the
 * same fields in a fixed order. Each pair must list the fields identically, or values end up in
 * the wrong field.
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
 * The tag string identifies this content type when messages are encoded and decoded, and it is
 * kept apart from the HX:CR-00 and HX:CR-40 tags of the sibling classes. The two flags are
 * combined with bitwise OR.
 */
@MessageTag(value = "HX:CR-10",flag=MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class RongAnchorTextMessage extends MessageContent {
	private String programId; //直播主持人发送文本
	private String lirmId;//直播
	private String userId;
	private String userNickName;
	private String content;
	private String sendTime;

	@Override
	public int describeContents() {
		return 0;
	}
	public RongAnchorTextMessage() {
	}
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Swapping two lines here
	 * without also swapping them there would, for example, put the nickname into userId.
	 */
	public RongAnchorTextMessage(Parcel in) {
		programId = ParcelUtils.readFromParcel(in);
		lirmId = ParcelUtils.readFromParcel(in);
		userId = ParcelUtils.readFromParcel(in);
		userNickName = ParcelUtils.readFromParcel(in);
		content = ParcelUtils.readFromParcel(in);
		sendTime =ParcelUtils.readFromParcel(in);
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
	public static final Parcelable.Creator<RongAnchorTextMessage> CREATOR = new Parcelable.Creator<RongAnchorTextMessage>() {
		public RongAnchorTextMessage createFromParcel(Parcel source) {
			return new RongAnchorTextMessage(source);
		}

		public RongAnchorTextMessage[] newArray(int size) {
			return new RongAnchorTextMessage[size];
		}
	};
	
	public RongAnchorTextMessage(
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
	 * optString returns an empty string for a missing key rather than null. So a field that was
	 * null when encoded, and therefore left out of the JSON, decodes as an empty string. If
	 * parsing throws, the failure is only logged and every field stays null.
	 */
	public RongAnchorTextMessage(byte[] data) {   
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
	/**
	 * Builds a JSON object keyed by the names the byte-array constructor reads. Putting a null
	 * value removes the key, so null fields are absent from the output rather than written as JSON
	 * null.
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
