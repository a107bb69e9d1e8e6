/*
 * A HorizontalScrollView whose scrolling can be switched off: while the flag is false it neither
 * intercepts its children's touches nor handles touches itself. Overscroll effects are always
 * turned off.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class LockableScrollView extends HorizontalScrollView {

	// true if we can scroll (not locked)
	// false if we cannot scroll (locked)
	private boolean mScrollable = true;

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	public void setIsScrollable(boolean isScrollable) {
		mScrollable = isScrollable;
	}

	public boolean getIsScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		return mScrollable ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false leaves the gesture unconsumed, so it goes back to the parent.
		return mScrollable ? super.onTouchEvent(ev) : false;
	}

}
