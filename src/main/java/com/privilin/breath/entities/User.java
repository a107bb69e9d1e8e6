/*
 * Mutable profile bean holding personal strings, a tag array and an AddressEntity, all stored and
 * returned as given with no checks. Unlike Tags, it does not implement Serializable, so it cannot
 * be put into a Bundle with putSerializable.
 */
package com.privilin.breath.entities;

/**
 * The signed-in user's own profile on the user info screen.
 */
public class User {
	private String id;
	private String nickName;
	private String headPath;
	private String sign;
	private String sex;
	/**
	 * Age and sex are strings, so no range check or arithmetic happens here.
	 */
	private String age;
	private String constellation;
	private String location;
	private String mobileNo;
	private String liveRoomNo;
	private String deviceNo;
	private String status;
	/**
	 * getTags returns the stored array itself, so flipping a tag's selected flag through it
	 * changes this user's tags; the array is null until set.
	 */
	private Tags[] tags;
	/**
	 * Held by reference: the getter hands back the same AddressEntity that was set.
	 */
	private AddressEntity address;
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
	public String getAge() {
		return age;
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
	public String getMobileNo() {
		return mobileNo;
	}
	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}
	public void setLiveRoomNo(String liveRoomNo) {
		this.liveRoomNo = liveRoomNo;
	}
	public void setDeviceNo(String deviceNo) {
		this.deviceNo = deviceNo;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public Tags[] getTags() {
		return tags;
	}
	public void setTags(Tags[] tags) {
		this.tags = tags;
	}
	public AddressEntity getAddress() {
		return address;
	}
	public void setAddress(AddressEntity address) {
		this.address = address;
	}
}
