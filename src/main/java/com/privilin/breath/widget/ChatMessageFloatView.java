/*
 * Wraps one TextView together with a has-content flag that callers set and read; attaching a view
 * centers its text and stops it from taking focus.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class ChatMessageFloatView {

	private Context context;
	private TextView tv;

	private boolean hasContent = false;

	public ChatMessageFloatView(Context context) {
		this.context = context;
	}

	public TextView getTv() {
		return tv;
	}

	/**
	 * Calls initTv straight away, so initTv must not be called before a view has been set here, or
	 * tv is still null.
	 */
	public void setTv(TextView tv) {
		this.tv = tv;
		initTv();
	}

	public boolean isHasContent() {
		return hasContent;
	}

	public void setHasContent(boolean hasContent) {
		this.hasContent = hasContent;
	}

	public void initTv() {
		tv.setGravity(Gravity.CENTER);
		tv.setFocusable(false);
	}

}
