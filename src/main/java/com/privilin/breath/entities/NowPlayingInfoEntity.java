/*
 * Mutable bean that holds the room's own fields (name, pictures, intro, live flag, stream paths)
 * next to the fields of one programme, so a screen reads both from a single object. Nothing is
 * computed or checked: each value is kept exactly as set and returned as is, and unset fields stay
 * null or false. Unlike ProgramInfo and NowPlayingChatEntity, it does not implement Serializable.
 */
package com.privilin.breath.entities;

import java.util.ArrayList;

/**
 * The room and programme on the now playing screen.
 */
public class NowPlayingInfoEntity {
	private String roomId;
	private String roomName;
	private String picPath;
	private String chatPic;
	private String intro;
	private boolean seeding;	//true 正在直播
	/**
	 * The getter returns the very list that was set, not a copy, so changes made through it show
	 * up here; it is null until setLivePath runs.
	 */
	private ArrayList<String> livePath;
	private String programId;
	/**
	 * A String here, while ProgramInfo keeps programNo as an int, so copying from one to the other
	 * needs a conversion such as String.valueOf.
	 */
	private String programNo;
	private String programName;
	private String presenter;
	private String guest;
	/**
	 * Times are kept as the strings given; no format is parsed or checked, so comparing or
	 * ordering them is left to the caller.
	 */
	private String premiereTime;
	private String liveStartTime;
	private String liveEndTime;
	private String status;
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public String getRoomName() {
		return roomName;
	}
	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getChatPic() {
		return chatPic;
	}
	public void setChatPic(String chatPic) {
		this.chatPic = chatPic;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public boolean isSeeding() {
		return seeding;
	}
	public void setSeeding(boolean seeding) {
		this.seeding = seeding;
	}
	public ArrayList<String> getLivePath() {
		return livePath;
	}
	public void setLivePath(ArrayList<String> livePath) {
		this.livePath = livePath;
	}
	public String getProgramId() {
		return programId;
	}
	public void setProgramId(String programId) {
		this.programId = programId;
	}
	public String getProgramNo() {
		return programNo;
	}
	public void setProgramNo(String programNo) {
		this.programNo = programNo;
	}
	public String getProgramName() {
		return programName;
	}
	public void setProgramName(String programName) {
		this.programName = programName;
	}
	public String getPresenter() {
		return presenter;
	}
	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}
	public String getGuest() {
		return guest;
	}
	public void setGuest(String guest) {
		this.guest = guest;
	}
	public String getPremiereTime() {
		return premiereTime;
	}
	public void setPremiereTime(String premiereTime) {
		this.premiereTime = premiereTime;
	}
	public String getLiveStartTime() {
		return liveStartTime;
	}
	public void setLiveStartTime(String liveStartTime) {
		this.liveStartTime = liveStartTime;
	}
	public void setLiveEndTime(String liveEndTime) {
		this.liveEndTime = liveEndTime;
	}
	public void setStatus(String status) {
		this.status = status;
	}
}
