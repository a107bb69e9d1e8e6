/*
 * Holds the state of one vote item as a mutable bean with no logic. That state covers the
 * question, the options, the user's choice and the correct choice, the status, the reward and the
 * lottery flag, plus whether the related chat message has been sent.
 */
package com.privilin.breath.entities;

/**
 * 投票条目数据
 */
public class VoteItemData {

	private String voteId; // 投票的id

	private Option[] options; // 投票的选项

	/**
	 * 选的选项，-1为没有
	 */
	private int userOption = -1;

	/**
	 * 正确的选项，-1为没有
	 */
	private int rightOption = -1;

	/**
	 * 投票状态 voting(0);// voted(1);yet to vote(2);
	 */
	private String status;

	private String voteName;// 投票问题

	private boolean voteAble;// 是否可投票

	private String amount; // 奖励

	private String hasLotteryed;// 是否抽奖 Y/N

	private String type;

	/**
	 * 聊天消息是否已经成功发送，true：成功，false：正在发送
	 */
	private boolean hasSend = false;
	
	public String getVoteId() {
		return voteId;
	}

	public void setVoteId(String voteId) {
		this.voteId = voteId;
	}

	/**
	 * Returns the stored array itself, not a copy, so changing its elements changes this item.
	 * setOptions likewise keeps the caller's array.
	 */
	public Option[] getOptions() {
		return options;
	}

	public void setOptions(Option[] options) {
		this.options = options;
	}

	/**
	 * Reads -1 until setUserOption is called, so a fresh item reports no choice; rightOption
	 * starts the same way.
	 */
	public int getUserOption() {
		return userOption;
	}

	public void setUserOption(int userOption) {
		this.userOption = userOption;
	}

	public int getRightOption() {
		return rightOption;
	}

	public void setRightOption(int rightOption) {
		this.rightOption = rightOption;
	}

	/**
	 * Status is a free string. Nothing here checks it against the documented status codes, so any
	 * value is accepted.
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public String getVoteName() {
		return voteName;
	}

	public void setVoteName(String voteName) {
		this.voteName = voteName;
	}

	public boolean isVoteAble() {
		return voteAble;
	}

	public void setVoteAble(boolean voteAble) {
		this.voteAble = voteAble;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getHasLotteryed() {
		return hasLotteryed;
	}

	/**
	 * Stored as a string, so a check for Y must use equals, not ==.
	 */
	public void setHasLotteryed(String hasLotteryed) {
		this.hasLotteryed = hasLotteryed;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isHasSend() {
		return hasSend;
	}

	public void setHasSend(boolean hasSend) {
		this.hasSend = hasSend;
	}

}
