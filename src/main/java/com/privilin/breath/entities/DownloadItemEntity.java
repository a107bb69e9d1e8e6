/*
 * Describes one programme for downloading, tracking its progress and playing it offline. Because
 * it is Serializable, it can travel as an Intent extra and be stored whole. Byte counts and times
 * are long, so files larger than 2 GB and millisecond times fit without overflow. programIntro has
 * a setter but no getter here.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * One programme that can be or has been downloaded. Sizes are bytes, duration seconds and
 * downloadTime milliseconds. Passed as an Intent extra.
 */
public class DownloadItemEntity implements Serializable {
	/**
	 * The fixed UID keeps stored instances readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String roomId;
	private String name;
	private String programNo;
	private String presenter;
	private String guest;
	private String programIntro;
	private String audioPaths;	//音频地址
	/**
	 * audioSize is the total file size in bytes. For example, with audioSize 10,000,000 and
	 * hasDownload 2,500,000, a quarter of the file is on disk.
	 */
	private long audioSize;
	private long hasDownload;	//已下载字节数
	private long duration;
	/**
	 * downloadTime is 0 until set.
	 */
	private long downloadTime;
	private int pauseByUser;	//1 用户暂停
	/**
	 * getId() is the value DownloadingFragment matches against the "programId" of progress
	 * broadcasts.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getRoomId() {
		return roomId;
	}
	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getProgramNo() {
		return programNo;
	}
	public void setProgramNo(String programNo) {
		this.programNo = programNo;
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
	public void setProgramIntro(String programIntro) {
		this.programIntro = programIntro;
	}
	public String getAudioPaths() {
		return audioPaths;
	}
	public void setAudioPaths(String audioPaths) {
		this.audioPaths = audioPaths;
	}
	public long getAudioSize() {
		return audioSize;
	}
	public void setAudioSize(long audioSize) {
		this.audioSize = audioSize;
	}
	public long getHasDownload() {
		return hasDownload;
	}
	public void setHasDownload(long hasDownload) {
		this.hasDownload = hasDownload;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public long getDownloadTime() {
		return downloadTime;
	}
	public void setDownloadTime(long downloadTime) {
		this.downloadTime = downloadTime;
	}
	public int getPauseByUser() {
		return pauseByUser;
	}
	public void setPauseByUser(int pauseByUser) {
		this.pauseByUser = pauseByUser;
	}
}
