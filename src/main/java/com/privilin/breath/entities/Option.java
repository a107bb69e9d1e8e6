/*
 * Plain bean for one vote choice; counter and percent are set separately, so nothing here keeps
 * percent in step with counter.
 */
package com.privilin.breath.entities;

/**
 * One choice of a vote, with its vote count and percent.
 */
public class Option {
	private String content;
	private int counter;
	private int percent;
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public int getCounter() {
		return counter;
	}
	public void setCounter(int counter) {
		this.counter = counter;
	}
	public int getPercent() {
		return percent;
	}
	public void setPercent(int percent) {
		this.percent = percent;
	}
}
