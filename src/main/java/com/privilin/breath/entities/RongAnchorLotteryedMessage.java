/*
 * Rong IM message content under tag "HX:CR-70" with eight string fields. It uses the same JSON
 * keys and Parcel order as RongAnchorBonusMessage, so the two payloads have the same shape and
 * only the registered tag tells them apart. encode and the byte[] constructor form the UTF-8 JSON
 * round trip. writeToParcel, the Parcel constructor and CREATOR form the Parcel round trip, which
 * depends on positional order.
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

@MessageTag(value = "HX:CR-70", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class RongAnchorLotteryedMessage  extends MessageContent {
	/**
	 *直播id
	 */
	private String programId;
	/**
	 * 互动表id
	 */
	private String interactId;
	/**
	 *奖品名称
	 */
	private String interactName;
	/**
	 * 获奖方案
	 */
	private String optionNo;
	/**
	 * 参与人数
	 */
	private String optionNum;
	/**
	 * 中奖人数
	 */
	private String winnerNum;
	/**
	 * 奖金（实物）
	 */
    private String amount;
	/**
	 * 获奖日期
	 */
	private String sendTime;


	public RongAnchorLotteryedMessage() {
		super();
	}


	/**
	 * Field order must match writeToParcel; a mismatch does not fail but shifts values into the
	 * wrong fields.
	 */
	public RongAnchorLotteryedMessage(Parcel in){
		programId = ParcelUtils.readFromParcel(in);
		interactId = ParcelUtils.readFromParcel(in);
		interactName=ParcelUtils.readFromParcel(in);
		optionNo=ParcelUtils.readFromParcel(in);
		optionNum=ParcelUtils.readFromParcel(in);
		winnerNum=ParcelUtils.readFromParcel(in);
		amount=ParcelUtils.readFromParcel(in);
		sendTime=ParcelUtils.readFromParcel(in);
	}

	/**
	 * Static creator that Parcelable requires; createFromParcel builds through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RongAnchorLotteryedMessage> CREATOR = new Parcelable.Creator<RongAnchorLotteryedMessage>() {

		@Override
		public RongAnchorLotteryedMessage createFromParcel(Parcel source) {
			return new RongAnchorLotteryedMessage(source);
		}

		@Override
		public RongAnchorLotteryedMessage[] newArray(int size) {
			return new RongAnchorLotteryedMessage[size];
		}
	};


	/**
	 * 写入到parcel的方法
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelUtils.writeToParcel( dest,programId);//该类为工具类，对消息中属性进行序列化
		ParcelUtils.writeToParcel( dest,interactId);
		ParcelUtils.writeToParcel( dest,interactName);
		ParcelUtils.writeToParcel( dest,optionNo);
		ParcelUtils.writeToParcel( dest,optionNum);
		ParcelUtils.writeToParcel( dest,winnerNum);
		ParcelUtils.writeToParcel( dest,amount);
		ParcelUtils.writeToParcel( dest,sendTime);
	}

	@Override
	public int describeContents() {
		// Zero: the parcel holds no file descriptors.
		return 0;
	}

	/**
	 * Keeps each argument as given, nulls included; encode later leaves the null ones out.
	 */
	public RongAnchorLotteryedMessage(String programId, String interactId,
									  String interactName, String optionNo, String optionNum,
									  String winnerNum, String amount, String sendTime) {
		super();
		this.programId = programId;
		this.interactId = interactId;
		this.interactName = interactName;
		this.optionNo = optionNo;
		this.optionNum = optionNum;
		this.winnerNum = winnerNum;
		this.amount = amount;
		this.sendTime = sendTime;
	}

	/**
	 * A single catch covers decoding, parsing and the setters, so null data or bad JSON prints a
	 * stack trace and leaves fields null; a key that is absent becomes "" via optString.
	 */
	public RongAnchorLotteryedMessage(byte[] data){
		try {
			String jsonString=new String(data,"utf-8");
			JSONObject json=new JSONObject(jsonString);
			setProgramId(json.optString("programId"));
			setInteractId(json.optString("interactId"));
			setInteractName(json.optString("interactName"));
			setOptionNo(json.optString("optionNo"));
			setOptionNum(json.optString("optionNum"));
			setWinnerNum(json.optString("winnerNum"));
			setAmount(json.optString("amount"));
			setSendTime(json.optString("sendTime"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public byte[] encode() {
		// Keys must stay equal to those read in the byte[] constructor; a null value is not
		// stored, so that key is absent from the output.
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("programId", programId);
			jsonObj.put("interactId", interactId);
			jsonObj.put("interactName", interactName);
			jsonObj.put("optionNo", optionNo);
			jsonObj.put("optionNum", optionNum);
			jsonObj.put("winnerNum", winnerNum);
			jsonObj.put("amount", amount);
			jsonObj.put("sendTime", sendTime);
		} catch (JSONException e) {
			Log.e("JSONException", e.getMessage());
		}

		try {
			// Normal result; the null return below happens only if UTF-8 encoding throws.
			return jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}

	public String getProgramId() {
		return programId;
	}


	/**
	 * The byte[] constructor calls the setters, so any change made here affects decoding.
	 */
	public void setProgramId(String programId) {
		this.programId = programId;
	}


	public String getInteractId() {
		return interactId;
	}


	public void setInteractId(String interactId) {
		this.interactId = interactId;
	}


	public String getInteractName() {
		return interactName;
	}


	public void setInteractName(String interactName) {
		this.interactName = interactName;
	}


	public String getOptionNo() {
		return optionNo;
	}


	public void setOptionNo(String optionNo) {
		this.optionNo = optionNo;
	}


	public String getOptionNum() {
		return optionNum;
	}


	public void setOptionNum(String optionNum) {
		this.optionNum = optionNum;
	}


	public String getWinnerNum() {
		return winnerNum;
	}


	public void setWinnerNum(String winnerNum) {
		this.winnerNum = winnerNum;
	}


	public String getAmount() {
		return amount;
	}


	/**
	 * Stored as text, with no parsing or range check.
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}


	public String getSendTime() {
		return sendTime;
	}


	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

}
