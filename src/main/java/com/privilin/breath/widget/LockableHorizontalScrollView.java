/*
 * A horizontal scroll view that snaps fully left or fully right once a finger drag settles. Each
 * horizontal scroll change replaces any pending check with a new one posted 50 ms later, so the
 * snap decision runs only after scrolling has paused. Snapping left turns off touch interception
 * and snapping right turns it back on, with the handler sharing that flag and the touch flag with
 * the touch callbacks.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.privilin.breath.MyApplication;

public class LockableHorizontalScrollView extends HorizontalScrollView {

	private int screenWidth;
	private boolean touchByHand = true;
	private boolean mScrollable = true;

	public LockableHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MyApplication app = (MyApplication) context.getApplicationContext();
		screenWidth = app.getScreenWidth();
		setOverScrollMode(View.OVER_SCROLL_NEVER);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchByHand = true;
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// While locked, touches pass through to the children instead of being taken over for
		// scrolling.
		return mScrollable ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Removing the pending message before posting a new one debounces a stream of scroll
		// changes into one check.
		if (l != oldl) {
			hand.removeMessages(2);
			Message msg = hand.obtainMessage();
			msg.what = 2;
			msg.arg1 = l;
			msg.arg2 = oldl;
			hand.sendMessageDelayed(msg, 50);
		}
	}

	Handler hand = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				fullScroll(HorizontalScrollView.FOCUS_LEFT);
				mScrollable = false;
				break;
			case 1:
				fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				mScrollable = true;
				break;
			case 2:
				// touchByHand is set on each ACTION_DOWN and cleared after one decision, so
				// scrolling caused by fullScroll itself does not trigger another snap.
				if (touchByHand) {
					int left = msg.arg1;
					int oldLeft = msg.arg2;
					// With a screen width of 1080, a rightward drag ending at 300 passes the 270
					// quarter mark and snaps right; a leftward drag ending at 700 is below the 810
					// mark and snaps left.
					if (left > oldLeft) {
						if (left > screenWidth / 4) {
							hand.sendEmptyMessage(1);
						} else {
							hand.sendEmptyMessage(0);
						}
					} else {
						if (left < screenWidth * 0.75) {
							hand.sendEmptyMessage(0);
						} else {
							hand.sendEmptyMessage(1);
						}
					}
					touchByHand = false;
				}
				break;
			default:
				break;
			}
		}

	};

}
