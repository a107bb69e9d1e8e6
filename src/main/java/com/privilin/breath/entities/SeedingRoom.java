/*
 * Holds one live room's display data as a Java-serializable bean with getters and setters and no
 * logic of its own. That data covers names, image paths, counters, flags, the creator's details
 * and the most recent program. Every field is serialized except the creator's decoded avatar
 * bitmap, which is transient.
 */
package com.privilin.breath.entities;

import android.graphics.Bitmap;

import java.io.Serializable;

public class SeedingRoom implements Serializable {
	/**
	 * A fixed version id keeps previously serialized rooms readable after compatible field
	 * changes. Changing it makes older serialized data fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String livingRoomName;
	private String picPath;      //直播间图片路径
	private boolean liveFlag;    //ture播，false预约
	private String premiereTime;    //试播时间
	private String liveStartTime;   //开始播放时间
	/**
	 * The counters are held as strings, so they must be parsed before any arithmetic or ordering.
	 * Compared as text, "9" sorts after "10".
	 */
	private String fansCounter;   //粉丝数
	private String lisenterCounter;    //听过人数
	private String remarkCounter;    //评论统计
	private String programPicPath;      //节目图片路径
	private String createrPicPath;    //主持人头像的路径
	/**
	 * Marked transient because it is excluded from serialization, so it is null after a room is
	 * deserialized and any code that shows it has to handle null.
	 */
	private transient Bitmap createrBitmap;    //主持人头像
	private boolean order;      //是否预约了该直播间
	/**
	 * Serializing a room with a non-null program requires ProgramInfo to be serializable as well,
	 * otherwise writeObject throws NotSerializableException.
	 */
	private ProgramInfo program;  //对应的最近进行直播的节目
	private String createrId;
	private String nickName;
	private String intro;
	private String programIntro;
	private String lastTime;
	private String cardStatus;
	private boolean isPremie;    //true试播，false直播
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLivingRoomName() {
		return livingRoomName;
	}
	public void setLivingRoomName(String livingRoomName) {
		this.livingRoomName = livingRoomName;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public boolean getLiveFlag() {
		return liveFlag;
	}
	public void setLiveFlag(boolean liveFlag) {
		this.liveFlag = liveFlag;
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
	public String getFansCounter() {
		return fansCounter;
	}
	public void setFansCounter(String fansCounter) {
		this.fansCounter = fansCounter;
	}
	public String getLisenterCounter() {
		return lisenterCounter;
	}
	public void setLisenterCounter(String lisenterCounter) {
		this.lisenterCounter = lisenterCounter;
	}
	public String getRemarkCounter() {
		return remarkCounter;
	}
	public void setRemarkCounter(String remarkCounter) {
		this.remarkCounter = remarkCounter;
	}
	public String getProgramPicPath() {
		return programPicPath;
	}
	public void setProgramPicPath(String programPicPath) {
		this.programPicPath = programPicPath;
	}
	public String getCreaterPicPath() {
		return createrPicPath;
	}
	public void setCreaterPicPath(String createrPicPath) {
		this.createrPicPath = createrPicPath;
	}
	public Bitmap getCreaterBitmap() {
		return createrBitmap;
	}
	public void setCreaterBitmap(Bitmap createrBitmap) {
		this.createrBitmap = createrBitmap;
	}
	public boolean isOrder() {
		return order;
	}
	public void setOrder(boolean order) {
		this.order = order;
	}
	public ProgramInfo getProgram() {
		return program;
	}
	public void setProgram(ProgramInfo program) {
		this.program = program;
	}
	
	public String getCreaterId() {
		return createrId;
	}
	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getIntro() {
		return intro;
	}
	public void setIntro(String intro) {
		this.intro = intro;
	}
	public String getProgramIntro() {
		return programIntro;
	}
	public void setProgramIntro(String programIntro) {
		this.programIntro = programIntro;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public String getCardStatus() {
		return cardStatus;
	}
	public void setCardStatus(String cardStatus) {
		this.cardStatus = cardStatus;
	}
	/**
	 * The getter and setter drop the field's is prefix, so bean introspection sees a property
	 * named premie rather than isPremie.
	 */
	public boolean isPremie() {
		return isPremie;
	}
	public void setPremie(boolean isPremie) {
		this.isPremie = isPremie;
	}
	
	
	
}
