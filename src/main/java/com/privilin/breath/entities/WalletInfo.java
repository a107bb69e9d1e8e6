/*
 * Plain bean for one wallet entry; money and time stay strings, so turning them into a number or a
 * date is left to whoever shows them.
 */
package com.privilin.breath.entities;

/**
 * One bonus received into the wallet. time is milliseconds as a string.
 */
public class WalletInfo {
	private String name;
	private String money;
	private String time;
	private String picPath;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getMoney() {
		return money;
	}
	public void setMoney(String money) {
		this.money = money;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getPicPath() {
		return picPath;
	}
}
