/*
 * Mutable bean with no logic: every field starts as null or 0 until its setter runs, and
 * implementing Serializable is what lets a filled instance be put into a Bundle and read back.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * One chat room message handed from the chat listener to the now playing screen in a
 * Bundle.
 */
public class NowPlayingChatEntity implements Serializable {
	/**
	 * Fixed at 1 so serialization does not fall back to an id computed from the class shape, which
	 * would change whenever a field is added.
	 */
	private static final long serialVersionUID = 1L;
	private String dataType;
	private String content;
	private String receiverId;
	private String senderId;
	private long time;
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setReceiverId(String receiverId) {
		this.receiverId = receiverId;
	}
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}
	public void setTime(long time) {
		this.time = time;
	}
}
