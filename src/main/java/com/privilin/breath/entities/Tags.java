/*
 * Serializable label bean; selected is not transient, so it is written out with id and classify,
 * and a cached tag comes back with its last picker state. It starts as false.
 */
package com.privilin.breath.entities;

import java.io.Serializable;

/**
 * One label; selected is the state in the tag picker. Cached with the discover data.
 */
public class Tags implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String classify;	//标签名
	private boolean selected;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getClassify() {
		return classify;
	}
	public void setClassify(String classify) {
		this.classify = classify;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
