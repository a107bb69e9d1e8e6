/*
 * Carries one comment along with the context needed to show it: the room, the comment it answers,
 * and the users on both sides. Every field is a String as received, including the time and the
 * comment count, so callers must parse before doing arithmetic. commentCount and sign can be set,
 * but neither has a getter here.
 */
package com.privilin.breath.entities;

/**
 * One comment in a room's comment list or in the user's own comment list. Times are the
 * millisecond strings the server sends.
 */
public class Conment {
	private String id;
	private String liveRoomId;
	/**
	 * Can differ from liveRoomId, because the comment may belong to someone else's room.
	 */
	private String myLiveRoomId;	//当前用户自己的直播间
	private String roomOwnerId;
	private String roomName;
	private String associateCommentId;	//被回复的评论
	private String associateContent;
	private String content;
	/**
	 * Text, not a number; parse it with Long.parseLong before formatting. For example, "60000" is
	 * one minute after the epoch.
	 */
	private String time;
	/**
	 * Write-only here: setCommentCount is the only access.
	 */
	private String commentCount;
	private String fromUserId;
	private String fromNickName;
	private String headPath;
	private String sign;
	/**
	 * toUserId and toNickName name the receiving user and are set independently of fromUserId and
	 * fromNickName.
	 */
	private String toUserId;
	private String toNickName;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLiveRoomId() {
		return liveRoomId;
	}
	public void setLiveRoomId(String liveRoomId) {
		this.liveRoomId = liveRoomId;
	}
	public String getMyLiveRoomId() {
		return myLiveRoomId;
	}
	public void setMyLiveRoomId(String myLiveRoomId) {
		this.myLiveRoomId = myLiveRoomId;
	}
	public String getRoomOwnerId() {
		return roomOwnerId;
	}
	public void setRoomOwnerId(String roomOwnerId) {
		this.roomOwnerId = roomOwnerId;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public String getAssociateCommentId() {
		return associateCommentId;
	}
	public void setAssociateCommentId(String associateCommentId) {
		this.associateCommentId = associateCommentId;
	}
	public String getAssociateContent() {
		return associateContent;
	}
	public void setAssociateContent(String associateContent) {
		this.associateContent = associateContent;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public void setCommentCount(String commentCount) {
		this.commentCount = commentCount;
	}
	public String getFromUserId() {
		return fromUserId;
	}
	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}
	public String getFromNickName() {
		return fromNickName;
	}
	public void setFromNickName(String fromNickName) {
		this.fromNickName = fromNickName;
	}
	public String getHeadPath() {
		return headPath;
	}
	public void setHeadPath(String headPath) {
		this.headPath = headPath;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public String getToUserId() {
		return toUserId;
	}
	public void setToUserId(String toUserId) {
		this.toUserId = toUserId;
	}
	public String getToNickName() {
		return toNickName;
	}
	public void setToNickName(String toNickName) {
		this.toNickName = toNickName;
	}
}
