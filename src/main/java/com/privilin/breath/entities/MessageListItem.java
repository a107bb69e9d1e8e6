/*
 * One row of the private letter list: the other user's id, name and avatar, the last letter with
 * its time, and how many letters are unread. Plain holder with no logic; the counter defaults to
 * 0.
 */
package com.privilin.breath.entities;

/**
 * One row of the private letter list: the other user and the last letter.
 */
public class MessageListItem {
	private String id;
	private String nickName;
	private String headPath;
	private int privateLetterTipCounter;	//未读数
	private String lastPriveteContent;
	/**
	 * Text as received, so callers parse or format it.
	 */
	private String time;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public int getPrivateLetterTipCounter() {
		return privateLetterTipCounter;
	}
	public void setPrivateLetterTipCounter(int privateLetterTipCounter) {
		this.privateLetterTipCounter = privateLetterTipCounter;
	}
	public String getLastPriveteContent() {
		return lastPriveteContent;
	}
	public void setLastPriveteContent(String lastPriveteContent) {
		this.lastPriveteContent = lastPriveteContent;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
