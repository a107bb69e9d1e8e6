/*
 * Holds a user's profile, for the current user or someone else, as strings and unread counters.
 * Because it is Serializable, a whole profile can be cached and read back as one object. name,
 * picPath, age, liveRoomNo and currProgramId have setters but no getters here.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * The profile shown on the mine page and on another user's page. Cached as an object.
 */
public class Mine implements Serializable {
	/**
	 * The fixed UID lets a cached Mine written earlier still deserialize after compatible changes;
	 * changing a field's type still breaks it.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * Kept separately from id, and nothing here ties the two together.
	 */
	private String userId;
	private String name;
	private String nickName;
	private String headPath;
	private String picPath;
	private String sign;
	private String sex;
	private String age;
	private String constellation;
	private String location;
	private String liveRoomNo;
	private String currProgramId;
	private String currLiveStatus;
	/**
	 * The unread counters start at 0 and are only replaced through their setters; nothing here
	 * increments them.
	 */
	private int remarkTipsCounter;
	private int systemTipsCounter;
	private int letterCounter;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getHeadPath() {
		return headPath;
	}
	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public void setAge(String age) {
		this.age = age;
	}
	public String getConstellation() {
		return constellation;
	}
	public void setConstellation(String constellation) {
		this.constellation = constellation;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	public void setLiveRoomNo(String liveRoomNo) {
		this.liveRoomNo = liveRoomNo;
	}
	public void setCurrProgramId(String currProgramId) {
		this.currProgramId = currProgramId;
	}
	/**
	 * A String, so test it with equals.
	 */
	public String getCurrLiveStatus() {
		return currLiveStatus;
	}
	public void setCurrLiveStatus(String currLiveStatus) {
		this.currLiveStatus = currLiveStatus;
	}
	public int getRemarkTipsCounter() {
		return remarkTipsCounter;
	}
	public void setRemarkTipsCounter(int remarkTipsCounter) {
		this.remarkTipsCounter = remarkTipsCounter;
	}
	public int getSystemTipsCounter() {
		return systemTipsCounter;
	}
	public void setSystemTipsCounter(int systemTipsCounter) {
		this.systemTipsCounter = systemTipsCounter;
	}
	public int getLetterCounter() {
		return letterCounter;
	}
	public void setLetterCounter(int letterCounter) {
		this.letterCounter = letterCounter;
	}
}
