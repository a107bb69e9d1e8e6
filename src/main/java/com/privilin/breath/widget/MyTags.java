/*
 * Lays out tag labels as checkable text views in horizontal rows that it adds to a caller-supplied
 * container, starting a new row when a tag's measured width no longer fits the space left. Only
 * the first two rows start visible; when there are more, the handler gets message 13 so the owner
 * can offer a toggle, and showOrHide then flips the extra rows. The first tag added starts
 * checked, and tapping any tag moves the check to it and sends message 10 with that tag's id. This
 * LinearLayout holds no tag views itself, since all rows go into the container.
 */
package com.privilin.breath.widget;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.privilin.breath.MyApplication;
import com.privilin.breath.R;
import com.privilin.breath.entities.Tags;

import java.util.ArrayList;

public class MyTags extends LinearLayout {
	/**
	 * Both gaps are raw pixels and are not scaled by density.
	 */
	private final int itemMargins = 20;// 一行中tag之间间隔
	private final int lineMargins = 20;
	private CheckedTextView currentCheckedTv;
	private ArrayList<Tags> tags;
	private Context context;
	private Handler hand;
	private LinearLayout container;
	private int lineNumber = 0;
	private ArrayList<LinearLayout> lineViewList = new ArrayList<LinearLayout>();
	private boolean hide = true;
	private int width;
	private int containerWidth;
	private int normalColor;
	private int checkedColor;

	public MyTags(Context context, ArrayList<Tags> tags, LinearLayout container, Handler hand, int width) {
		super(context);
		this.context = context;
		this.tags = tags;
		this.hand = hand;
		this.container = container;
		this.width = width;
		init();
	}

	public void init() {
		MyApplication app = (MyApplication) context.getApplicationContext();
		// Usable row width is the screen width minus 40 dp minus the caller's width; for example
		// 1080 px at density 3 with width 0 gives 960.
		containerWidth = (int) (app.getScreenWidth() - 40 * app.getDensity() - width);
		Paint paint = new Paint();
		LayoutInflater inflater = LayoutInflater.from(context);
		// The sample item is inflated only to read its text size, so Paint measures text the same
		// way the real items draw it.
		CheckedTextView sampleItem = (CheckedTextView) inflater.inflate(R.layout.item_textview, null);
		int padding = (int) (12 * app.getDensity());
		LinearLayout.LayoutParams itemParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		itemParams.setMargins(0, 0, itemMargins, 0);
		normalColor = getResources().getColor(R.color.conmentText);
		checkedColor = getResources().getColor(R.color.whiteText);
		paint.setTextSize(sampleItem.getTextSize());
		// The first row gets params with no top margin; each later row uses lineParams with a 20
		// px top margin.
		LinearLayout lineLay = new LinearLayout(context);
		LinearLayout.LayoutParams containerParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lineLay.setLayoutParams(containerParams);
		lineLay.setOrientation(HORIZONTAL);
		container.addView(lineLay);
		lineNumber++;
		lineViewList.add(lineLay);
		LinearLayout.LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lineParams.setMargins(0, lineMargins, 0, 0);

		int freeWidth = containerWidth;
		for (int i = 0; i < tags.size(); i++) {
			String text = tags.get(i).getClassify();
			// This local width hides the constructor's width field inside the loop.
			float width = paint.measureText(text) + padding;
			// A tag fits only if the space left is strictly greater than its text width plus 12 dp
			// padding, or it is the first of the row.
			if (freeWidth > width || lineLay.getChildCount() == 0) {
				addItemView(inflater, lineLay, itemParams, tags.get(i));
			} else {
				// Before a new row begins, the full row's last item loses its trailing margin.
				resetTextViewMarginsRight(lineLay);
				lineLay = new LinearLayout(context);
				lineLay.setLayoutParams(lineParams);
				lineLay.setOrientation(HORIZONTAL);
				addItemView(inflater, lineLay, itemParams, tags.get(i));
				container.addView(lineLay);
				lineNumber++;
				// Rows after the second start hidden.
				if (lineNumber > 2) {
					lineLay.setVisibility(View.GONE);
				}
				lineViewList.add(lineLay);
				freeWidth = containerWidth;
			}
			// Subtracts the rounded tag width and the item gap; a new row is first reset to full
			// width, so its first tag is counted too. Example: 960 - 200.3 rounds to 760, minus 20
			// leaves 740.
			freeWidth = (int) (freeWidth - width + 0.5) - itemMargins;
		}
		// The last row also has its trailing margin cleared.
		resetTextViewMarginsRight(lineLay);
		if (lineNumber > 2) {
			hand.sendEmptyMessage(13);
		}
	}

	/**
	 * hide starts as true, so the first call shows the extra rows.
	 */
	public void showOrHide() {
		if (hide) {
			showTags();
		} else {
			hideTags();
		}
		hide = !hide;
	}

	/**
	 * 对于新起的流式布局，需要将最后一个View的右边距设置为0
	 */
	private void resetTextViewMarginsRight(ViewGroup flowLayout) {
		// An empty row has no tag to reset.
		if (flowLayout.getChildCount() == 0) return;
		CheckedTextView reset = (CheckedTextView) flowLayout.getChildAt(flowLayout.getChildCount() - 1);
		// Fresh wrap-content params (-2) are set because every item shares the single itemParams
		// object, and changing that would move all of their margins.
		LinearLayout.LayoutParams lastverParams = new LayoutParams(-2, -2);
		lastverParams.rightMargin = 0;
		reset.setLayoutParams(lastverParams);
	}

	private void addItemView(LayoutInflater inflater, ViewGroup lineview, LinearLayout.LayoutParams params, Tags item) {
		CheckedTextView tvItem = (CheckedTextView) inflater.inflate(R.layout.item_textview, null);
		tvItem.setText(item.getClassify());
		tvItem.setTextColor(normalColor);
		tvItem.setOnClickListener(new MyOnClickListener(item, tvItem));
		lineview.addView(tvItem, params);
		// Only the first tag ever added is checked at start.
		if (currentCheckedTv == null) {
			currentCheckedTv = tvItem;
			currentCheckedTv.setChecked(true);
			currentCheckedTv.setTextColor(checkedColor);
		}
	}

	public void hideTags() {
		if (lineNumber >= 3) {
			// Starting at index 2 skips the two rows that always stay visible; lineNumber matches
			// the size of lineViewList.
			for (int i = 2; i < lineNumber; i++) {
				lineViewList.get(i).setVisibility(View.GONE);
			}
		}
	}

	public void showTags() {
		if (lineNumber >= 3) {
			for (int i = 2; i < lineNumber; i++) {
				lineViewList.get(i).setVisibility(View.VISIBLE);
			}
		}
	}

	class MyOnClickListener implements OnClickListener {
		private Tags item;
		private CheckedTextView checkedTextView;

		public MyOnClickListener(Tags item, CheckedTextView checkedTextView) {
			this.checkedTextView = checkedTextView;
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (currentCheckedTv != null) {
				currentCheckedTv.setChecked(false);
				currentCheckedTv.setTextColor(normalColor);
			}
			currentCheckedTv = checkedTextView;
			currentCheckedTv.setChecked(true);
			currentCheckedTv.setTextColor(checkedColor);
			// what 10 marks a tag selection, as against 13 for overflow, and obj carries the
			// chosen tag's id.
			Message msg = hand.obtainMessage();
			msg.what = 10;
			msg.obj = item.getId();
			msg.sendToTarget();
		}

	}

}
