/*
 * Rong IM message content under tag "HX:CR-50" that carries two strings, lirmId and sendTime. They
 * travel as UTF-8 JSON through encode and the byte[] constructor, and by position through
 * writeToParcel and the Parcel constructor.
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

@MessageTag(value = "HX:CR-50", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class RongAnchorBanMessage extends MessageContent {

	private String lirmId;
	private String sendTime;//禁言时间
	public RongAnchorBanMessage(){
		super();
	}
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order is lirmId then sendTime and must match the reads in the Parcel constructor.
		ParcelUtils.writeToParcel( dest,lirmId);
		ParcelUtils.writeToParcel( dest,sendTime);
	}
	public RongAnchorBanMessage(Parcel in){
		lirmId = ParcelUtils.readFromParcel(in);
		sendTime = ParcelUtils.readFromParcel(in);
	}
	/**
	 * Static creator that Android uses to rebuild this message from a Parcel.
	 */
	public static final Parcelable.Creator<RongAnchorBanMessage> CREATOR = new Parcelable.Creator<RongAnchorBanMessage>() {
		@Override
		public RongAnchorBanMessage createFromParcel(Parcel in){
			return new RongAnchorBanMessage(in);
		}
		@Override
		public RongAnchorBanMessage[] newArray(int size){
			return new RongAnchorBanMessage[size];
		}
	};

	/**
	 * @param lirmId
	 * @param sendTime
	 */
	public RongAnchorBanMessage(String lirmId,String sendTime) {
		this.lirmId=lirmId;
		this.sendTime=sendTime;
	}

	/**
	 * One catch covers every failure, including null data and malformed JSON; it prints the trace
	 * and leaves both fields null, while a missing key yields "" through optString.
	 */
	public RongAnchorBanMessage(byte[] data){
		try {
			String jsonString=new String(data,"utf-8");
			JSONObject json=new JSONObject(jsonString);
			setLirmId(json.optString("lirmId"));
			setSendTime(json.optString("sendTime"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public byte[] encode() {
		// A null field is omitted from the JSON, so decoding it back gives "" rather than null.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("lirmId", lirmId);
			jsonObj.put("sendTime", sendTime);
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}
		try {
			return jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only if UTF-8 encoding throws.
		return null;
	}

	public String getLirmId() {
		return lirmId;
	}

	public void setLirmId(String lirmId) {
		this.lirmId = lirmId;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
}
