/*
 * Holds one Alipay payout account. id and isDefault have getters but no setters here, so a new
 * instance reports null and false until they are set some other way.
 */
package com.privilin.breath.entities;

/**
 * An Alipay account the cash goes to.
 */
public class AliAcountInfo {
	private String id;
	private String alipayAccount;	//支付宝账号
	private String alipayRealName;	//真实姓名
	private boolean isDefault;	//是否默认账号
	public String getId() {
		return id;
	}
	public String getAlipayAccount() {
		return alipayAccount;
	}
	public void setAlipayAccount(String alipayAccount) {
		this.alipayAccount = alipayAccount;
	}
	public String getAlipayRealName() {
		return alipayRealName;
	}
	public void setAlipayRealName(String alipayRealName) {
		this.alipayRealName = alipayRealName;
	}
	public boolean isDefault() {
		return isDefault;
	}
}
