/*
 * Carries a live-progress update as chat message content: a program id, a status text, a
 * description and a send time. It can be sent as UTF-8 JSON or passed between Android components
 * as a Parcelable. encode and the byte-array constructor share the four JSON keys, while
 * writeToParcel and the Parcel constructor must keep the same field order.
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
 * Uses its own tag string so that decoding produces this class and not one of the text message
 * classes tagged HX:CR-00 or HX:CR-10.
 */
@MessageTag(value = "HX:CR-40",flag=MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class RongLiveProgressMessage extends MessageContent {
	private String programId; //节目Id
	private String currLiveStatus; //当前直播进度信息
	private String content; //文字描述
	private String sendTime;

	@Override
	public int describeContents() {
		return 0;
	}
	public RongLiveProgressMessage() {
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		ParcelUtils.writeToParcel(dest, programId);
		ParcelUtils.writeToParcel(dest, currLiveStatus);
		ParcelUtils.writeToParcel(dest, content);
		ParcelUtils.writeToParcel(dest, sendTime);
		
	}
	/**
	 * Android looks up this public static CREATOR field to rebuild instances from a Parcel, and it
	 * simply delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<RongLiveProgressMessage> CREATOR = new Parcelable.Creator<RongLiveProgressMessage>() {
		public RongLiveProgressMessage createFromParcel(Parcel source) {
			return new RongLiveProgressMessage(source);
		}

		public RongLiveProgressMessage[] newArray(int size) {
			return new RongLiveProgressMessage[size];
		}
	};
	/**
	 * The four reads must follow the write order in writeToParcel: programId, currLiveStatus,
	 * content, sendTime.
	 */
	public RongLiveProgressMessage(Parcel in) {
		programId = ParcelUtils.readFromParcel(in);
		currLiveStatus = ParcelUtils.readFromParcel(in);
		content =ParcelUtils.readFromParcel(in);
		sendTime =ParcelUtils.readFromParcel(in);
	}
	public RongLiveProgressMessage(
			String programId, String currLiveStatus,
			String content,String sendTime) {

		this.programId = programId;
		this.currLiveStatus = currLiveStatus;
		this.content = content;
		this.sendTime = sendTime;
	}
	/**
	 * Each field is looked up by the key that encode writes. For example, the input
	 * {"programId":"7"} yields programId "7", and currLiveStatus, content and sendTime all become
	 * empty strings. If parsing fails, the error is only logged and the fields stay null.
	 */
	public RongLiveProgressMessage(byte[] data) {   
	    String jsonStr = null;   
	    try {   
	        jsonStr = new String(data, "UTF-8");   
	    } catch (UnsupportedEncodingException e) {   
	    	Log.e("msg", "RoogAnchorTextMessage异常:" + e.getMessage());
	    }   
	    try {   
	        JSONObject json = new JSONObject(jsonStr); 
	        setProgramId(json.optString("programId"));
	        setCurrLiveStatus(json.optString("currLiveStatus"));
	        setContent(json.optString("content"));
	        setSendTime(json.optString("sendTime"));
	    } catch (JSONException e) {   
	    	Log.e("JSONException", e.getMessage());
	    }   
	}
	/**
	 * A null field is dropped from the JSON because putting null removes the key, so after a round
	 * trip it reads back as an empty string.
	 */
	@Override
	public byte[] encode() {
		JSONObject jsonObj=new JSONObject();
		try {
			jsonObj.put("programId", programId);
			jsonObj.put("currLiveStatus", currLiveStatus);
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
	public String getCurrLiveStatus() {
		return currLiveStatus;
	}
	public void setCurrLiveStatus(String currLiveStatus) {
		this.currLiveStatus = currLiveStatus;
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
