/*
 * Mutable holder for five string values (two names, an amount, a request time and a flag), read
 * and written only through paired getters and setters, with no checks or conversion.
 */
package com.privilin.breath.entities;

public class Docashdetals {
	private String alipay_account_name;
	private String  alipay_real_name;
	/**
	 * Held as text; nothing here parses or validates it, so callers must convert it themselves.
	 */
	private String  money;
	private String  reqCreateTime;
	private String  flag;
	
	public String getAlipay_account_name() {
		return alipay_account_name;
	}
	public void setAlipay_account_name(String alipay_account_name) {
		this.alipay_account_name = alipay_account_name;
	}
	public String getAlipay_real_name() {
		return alipay_real_name;
	}
	public void setAlipay_real_name(String alipay_real_name) {
		this.alipay_real_name = alipay_real_name;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getReqCreateTime() {
		return reqCreateTime;
	}
	public void setReqCreateTime(String reqCreateTime) {
		this.reqCreateTime = reqCreateTime;
	}
	public String getFlag() {
		return flag;
	}
	public void setFlag(String flag) {
		this.flag = flag;
	}
	
	
	

}
