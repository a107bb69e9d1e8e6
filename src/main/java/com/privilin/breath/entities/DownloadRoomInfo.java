/*
 * One row of the downloaded page: a room, its picture address and the number of programmes
 * downloaded from it. Plain holder with no logic, and number defaults to 0.
 */
package com.privilin.breath.entities;

/**
 * A room that has downloaded programmes, with how many it has.
 */
public class DownloadRoomInfo {
	private String roomId;
	private String roomName;
	private String picUrl;
	private int number;	//节目数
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
	public String getPicUrl() {
		return picUrl;
	}
	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}
	public int getNumber() {
		return number;
	}
	public void setNumber(int number) {
		this.number = number;
	}
}
