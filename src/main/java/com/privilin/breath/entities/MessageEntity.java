/*
 * Holds one private letter or system message, with every field a String as received. id and userId
 * have setters but no getters here. Because it is Serializable, it can ride in a broadcast extra.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * One private letter or system message. flowType "20" marks a letter the user sent.
 * Sent in the SECRETMESSAGE broadcast.
 */
public class MessageEntity implements Serializable {
	/**
	 * The fixed UID keeps sent or stored instances readable after compatible changes.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String userId;
	private String assUserId;	//对方用户
	private String content;
	/**
	 * date and createdTime are kept separately, and nothing here derives one from the other.
	 */
	private String date;
	private String createdTime;
	/**
	 * A String, so compare it with equals; == on a parsed value would not match.
	 */
	private String flowType;
	public void setId(String id) {
		this.id = id;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getAssUserId() {
		return assUserId;
	}
	public void setAssUserId(String assUserId) {
		this.assUserId = assUserId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(String createdTime) {
		this.createdTime = createdTime;
	}
	public String getFlowType() {
		return flowType;
	}
	public void setFlowType(String flowType) {
		this.flowType = flowType;
	}
}
