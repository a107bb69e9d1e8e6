/*
 * Touch events drive two small state machines, one for the header and one for the footer, each
 * moving between NORMAL, READY and LOADING. While the finger moves, the drag changes the header
 * content's layout height, or an upward pull distance is added up at the end of the list. When the
 * gesture ends, the state it reached decides whether onRefresh or onLoadMore fires. The refreshing
 * and loadingMore flags block a second request until stopRefresh or stopLoadMore clears them.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privilin.breath.R;

/**
 * ListView with a pull-down refresh header (always row 0) and a "load more" footer row after the
 * last item. Pulling the header past its full height and letting go calls onRefresh; pulling up at
 * the end of the list, or tapping the footer, calls onLoadMore. The callers stop each indicator with
 * stopRefresh / stopLoadMore, and hide the footer when there is nothing more to load.
 */
public class XListView extends ListView {

	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;

	// Finger movement is divided by this, so the header follows the finger at a slower rate.
	private final static float OFFSET_RADIO = 1.8f;
	// Pulling up this far (in px) beyond the end of the list starts loading more.
	private final static int PULL_LOAD_MORE_DELTA = 50;

	private IXListViewListener listener;
	/**
	 * -1 means no gesture is being tracked; onTouchEvent then takes the current y as the start, so
	 * the first move gives a delta of 0 instead of a jump.
	 */
	private float lastY = -1;

	private View headerView;
	private View headerContent;
	private View headerArrow;
	private ProgressBar headerProgressBar;
	private TextView headerHintTv;
	/**
	 * The full height from the layout: the threshold for READY and the height held while a refresh
	 * runs. The current height is read from the layout params instead.
	 */
	private int headerHeight;
	private int headerState = STATE_NORMAL;
	private boolean refreshing = false;

	private View footerView;
	private View footerContent;
	private ProgressBar footerProgressBar;
	private TextView footerHintTv;
	private int footerState = STATE_NORMAL;
	private boolean loadingMore = false;
	private boolean footerShown = true;
	private float pullUpDistance = 0;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgressBar = (ProgressBar) headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHintTv = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		// The content's height in the layout is the full header; it starts at 0 and grows while the
		// list is pulled down (the row wraps it, since ListView ignores a row height of 0).
		headerHeight = headerContent.getLayoutParams().height;
		setHeaderHeight(0);
		addHeaderView(headerView, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHintTv = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// The footer row stays in the list even when hidden, because hideFooter only hides its
		// content, so getCount always counts it as the last row.
		addFooterView(footerView);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void showFooter() {
		footerShown = true;
		footerContent.setVisibility(View.VISIBLE);
	}

	public void hideFooter() {
		footerShown = false;
		footerContent.setVisibility(View.GONE);
	}

	/**
	 * For lists on a dark background: the hint texts turn white.
	 */
	public void setHitColorWhite() {
		headerHintTv.setTextColor(Color.WHITE);
		footerHintTv.setTextColor(Color.WHITE);
	}

	/**
	 * Acts only while a refresh runs, so a repeated call does nothing; the header collapses to 0
	 * at once, with no animation.
	 */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			setFooterState(STATE_NORMAL);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pullUpDistance = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves down; a 36 px drag changes the header by 36 / 1.8 =
			// 20 px.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header branch takes the move whenever row 0 is visible and the header is open or
			// the drag goes down, so an upward drag shrinks an open header before any pull-up is
			// counted.
			if (getFirstVisiblePosition() == 0 && !refreshing
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// Pulling down at the top grows the header.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				// READY only above the full height: with a full height of 100, a header of 100
				// stays NORMAL, while 101 turns the arrow and changes the hint.
				setHeaderState(getHeaderHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
				setSelection(0);
			} else if (getLastVisiblePosition() == getCount() - 1 && footerShown && !loadingMore
					&& (pullUpDistance > 0 || deltaY < 0)) {
				// Pulling up at the end of the list.
				pullUpDistance = Math.max(0, pullUpDistance - deltaY / OFFSET_RADIO);
				// deltaY is negative when pulling up, so subtracting it adds distance: 100 px of
				// upward travel gives 100 / 1.8 ≈ 55.6, which is past 50, so the ready hint shows;
				// getCount() - 1 is the footer row.
				setFooterState(pullUpDistance > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
			}
			break;
		// Every action other than DOWN and MOVE ends the gesture, including UP, CANCEL and a
		// second finger lifting, so a cancelled drag past a threshold still triggers.
		default:
			lastY = -1;
			if (getHeaderHeight() > 0 && !refreshing) {
				if (getHeaderHeight() > headerHeight) {
					// Set before onRefresh, so a stopRefresh called from inside the listener finds
					// it true and takes effect.
					refreshing = true;
					setHeaderState(STATE_LOADING);
					setHeaderHeight(headerHeight);
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					setHeaderHeight(0);
				}
			}
			if (pullUpDistance > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			} else if (!loadingMore) {
				setFooterState(STATE_NORMAL);
			}
			pullUpDistance = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		if (loadingMore || !footerShown) {
			return;
		}
		// Set before onLoadMore, so a stopLoadMore called from inside the callback takes effect.
		loadingMore = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private int getHeaderHeight() {
		// This is the value setHeaderHeight last stored, not a measured height, so it is correct
		// even before the next layout pass.
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		lp.height = height;
		headerContent.setLayoutParams(lp);
	}

	private void setHeaderState(int state) {
		// Move events set the same state again and again; the early return keeps the views and
		// text from being reset each time.
		if (state == headerState) {
			return;
		}
		headerState = state;
		if (state == STATE_LOADING) {
			headerArrow.setVisibility(View.INVISIBLE);
			headerProgressBar.setVisibility(View.VISIBLE);
			headerHintTv.setText(R.string.xlistview_header_hint_loading);
		} else {
			headerArrow.setVisibility(View.VISIBLE);
			headerProgressBar.setVisibility(View.INVISIBLE);
			// The arrow points down while pulling and flips up once letting go would refresh.
			headerArrow.setRotation(state == STATE_READY ? 180 : 0);
			headerHintTv.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		if (state == footerState) {
			return;
		}
		footerState = state;
		if (state == STATE_LOADING) {
			footerProgressBar.setVisibility(View.VISIBLE);
			footerHintTv.setVisibility(View.INVISIBLE);
		} else {
			footerProgressBar.setVisibility(View.INVISIBLE);
			footerHintTv.setVisibility(View.VISIBLE);
			footerHintTv.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}
	}

	/**
	 * Called from onTouchEvent or the footer's click, so on the UI thread; a callback is not
	 * called again until its matching stop method has run.
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
