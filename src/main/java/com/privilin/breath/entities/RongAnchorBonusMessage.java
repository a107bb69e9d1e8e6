/*
 * Rong IM message content under tag "HX:CR-60" that carries eight string fields. The count-like
 * and amount fields are kept as text and are never parsed here. encode writes all eight as a UTF-8
 * JSON object and the byte[] constructor reads them back by the same keys. writeToParcel and the
 * Parcel constructor move them through a Parcel in a fixed order, and CREATOR connects that
 * constructor to Android's Parcelable machinery.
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

@MessageTag(value = "HX:CR-60", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class RongAnchorBonusMessage  extends MessageContent {
	/**
	 *直播id
	 */
	private String programId;
	/**
	 * 互动表id
	 */
	private String interactId;
	/**
	 *冠名奖名称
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
	 * 奖金（人民币/现金）
	 */
    private String amount;
	/**
	 * 获奖日期
	 */
	private String sendTime;


	public RongAnchorBonusMessage() {
		super();
	}


	/**
	 * Reads in the same eight-field order that writeToParcel writes; a new field must go at the
	 * same position in both.
	 */
	public RongAnchorBonusMessage(Parcel in){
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
	 * Android uses this creator to rebuild the message; createFromParcel delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<RongAnchorBonusMessage> CREATOR = new Parcelable.Creator<RongAnchorBonusMessage>() {

		@Override
		public RongAnchorBonusMessage createFromParcel(Parcel source) {
			return new RongAnchorBonusMessage(source);
		}

		@Override
		public RongAnchorBonusMessage[] newArray(int size) {
			return new RongAnchorBonusMessage[size];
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
	 * Stores each argument as given, null included, without checks.
	 */
	public RongAnchorBonusMessage(String programId, String interactId,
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
	 * Every exception is caught, so null data or malformed JSON prints a trace and leaves all
	 * fields null; missing keys become "", so for {"amount":"5"} only amount is "5" and the other
	 * seven are empty strings.
	 */
	public RongAnchorBonusMessage(byte[] data){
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
		// Null fields are omitted from the object, so a message with a null winnerNum decodes back
		// with winnerNum "" rather than null.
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
			return jsonObj.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only if UTF-8 encoding throws.
		return null;
	}

	public String getProgramId() {
		return programId;
	}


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
	 * Any string is stored; nothing checks that it is numeric.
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
