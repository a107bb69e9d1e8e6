/*
 * Serializable bean for one programme whose values are only stored and returned, never derived;
 * every field is written out when it is serialized.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * One programme of a live room. Cached with the room lists.
 */
public class ProgramInfo implements Serializable {
	/**
	 * Fixed at 1 so copies cached by an earlier build still read back; without it the JVM derives
	 * the id from the class shape, and any change would make old caches fail to load.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	/**
	 * An int, so an unset number reads as 0 rather than null.
	 */
	private int programNo;
	private String presenter;
	private String guest;
	private String programIntro;
	/**
	 * A string code that is null until set, so a check against it has to use equals.
	 */
	private String status;	//"20" 正在直播
	private String premiereTime;
	private String liveStartTime;
	private String liveEndTime;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getProgramNo() {
		return programNo;
	}
	public void setProgramNo(int programNo) {
		this.programNo = programNo;
	}
	public void setPresenter(String presenter) {
		this.presenter = presenter;
	}
	public void setGuest(String guest) {
		this.guest = guest;
	}
	public void setProgramIntro(String programIntro) {
		this.programIntro = programIntro;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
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
}
