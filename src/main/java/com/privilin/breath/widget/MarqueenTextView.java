/*
 * Only the two-argument constructor exists, so the view can be inflated from layout XML but cannot
 * be built from a context alone.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself focused, so a marquee set in its layout keeps running
 * without the view having real focus.
 */
public class MarqueenTextView extends TextView {

	public MarqueenTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		return true;
	}
}
