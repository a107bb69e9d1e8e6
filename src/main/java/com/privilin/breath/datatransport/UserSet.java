/*
 * Holds the current user's session state in one process-wide instance, created on the first
 * getInstance call and then shared by every caller. The fields are plain values with getters and
 * setters and no checks. userName and userId start at "-1", login at false and newUser at true
 * until they are set. The class is Serializable, so an instance can be passed to
 * SharedPreferenceHelper.saveObject.
 */
package com.privilin.breath.datatransport;

import java.io.Serializable;

public class UserSet implements Serializable {

	private static final long serialVersionUID = 1L;
	private String accountId;// 账号
	private String userName = "-1"; // 用户名
	private String userId = "-1"; // 用户id
	private boolean login = false;
	/**
	 * Static, so it is not part of the serialized form; a deserialized copy does not replace the
	 * shared instance.
	 */
	private static UserSet user;
	private String rongToken;
	private boolean newUser = true;
	private String picPath;
	private long timeDifference;
	private String loginType;
	private boolean isBind = false;
	private String totalMoney;
	
	/**
	 * Creates the instance lazily and never resets it, so values last until a setter overwrites
	 * them.
	 */
	public static UserSet getInstance(){
		if(user == null){
			user = new UserSet();
		}
		return user;
	}
	public String getAccountId(){
		return accountId;
	}
	
	public void setAccountId(String accountId){
		this.accountId = accountId;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public String getRongToken() {
		return rongToken;
	}

	public void setRongToken(String rongToken) {
		this.rongToken = rongToken;
	}

	public boolean isNewUser() {
		return newUser;
	}

	public void setNewUser(boolean newUser) {
		this.newUser = newUser;
	}
	
	public String getPicPath(){
		return picPath;
	}
	
	public void setPicPath(String picPath){
		this.picPath = picPath;
	}
	public long getTimeDifference() {
		return timeDifference;
	}
	public void setTimeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}
	public String getLoginType(){
		return this.loginType;
	}
	
	public void setLoginType(String loginType){
		this.loginType = loginType;
	}
	public boolean isBind() {
		return isBind;
	}
	public void setBind(boolean isBind) {
		this.isBind = isBind;
	}
	public String getTotalMoney() {
		return totalMoney;
	}
	public void setTotalMoney(String totalMoney) {
		this.totalMoney = totalMoney;
	}
	
}
