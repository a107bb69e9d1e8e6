// Stand-in for the DanmakuFlameMaster renderer: a plain View that keeps the danmakus it is given (from the parser on
// prepare, and from addDanmaku), runs a clock once started, and in onDraw draws the text of each danmaku whose time has
// come (scrolling across, or fixed at the top/bottom) with its textColor and textSize. getDanmakus() returns the list
// onDraw draws from.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.android.DanmakuGlobalConfig;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class DanmakuView extends View {

	private static final long FRAME_MS = 16;

	private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();
	private final Map<BaseDanmaku, Float> rowTops = new IdentityHashMap<BaseDanmaku, Float>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final DanmakuTimer timer = new DanmakuTimer();
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint();

	private DrawHandler.Callback callback;
	private volatile boolean prepared;
	private boolean started;
	private boolean paused;
	private long baseUptime;
	private long pausedTime;
	private float nextTopRow;
	private float nextBottomRow;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			timer.update(getCurrentTime());
			if (callback != null) {
				callback.updateTimer(timer);
			}
			invalidate();
			mainHandler.postDelayed(this, FRAME_MS);
		}
	};

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	/** Takes the parser's danmakus, then reports prepared() to the callback on the main looper. */
	public void prepare(BaseDanmakuParser parser) {
		Danmakus danmakus = parser.getDanmakus();
		if (danmakus != null) {
			synchronized (items) {
				items.addAll(danmakus.getItems());
			}
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				prepared = true;
				if (callback != null) {
					callback.prepared();
				}
			}
		});
	}

	public boolean isPrepared() {
		return prepared;
	}

	public void start() {
		started = true;
		paused = false;
		baseUptime = SystemClock.uptimeMillis();
		schedule();
	}

	public void pause() {
		if (started && !paused) {
			pausedTime = getCurrentTime();
			paused = true;
			mainHandler.removeCallbacks(tick);
		}
	}

	public void resume() {
		if (paused) {
			baseUptime = SystemClock.uptimeMillis() - pausedTime;
			paused = false;
			schedule();
		}
	}

	public boolean isPaused() {
		return paused;
	}

	/** Time on the view's clock in ms: 0 before start, frozen while paused. */
	public long getCurrentTime() {
		if (!started) {
			return 0;
		}
		if (paused) {
			return pausedTime;
		}
		return SystemClock.uptimeMillis() - baseUptime;
	}

	public void addDanmaku(BaseDanmaku item) {
		synchronized (items) {
			if (DanmakuGlobalConfig.DEFAULT.duplicateMergingEnabled) {
				for (BaseDanmaku d : items) {
					if (d.text != null && d.text.equals(item.text) && item.time >= d.time
							&& item.time < d.time + durationOf(d)) {
						return;
					}
				}
			}
			items.add(item);
		}
		postInvalidate();
	}

	/** The danmakus this view holds and draws, in the order added. */
	public List<BaseDanmaku> getDanmakus() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * Does nothing in this stub, unlike the library's DanmakuView, which draws a frame-rate
	 * counter when this is enabled.
	 */
	public void showFPS(boolean show) {
	}

	/**
	 * In this stub this only switches the View's own drawing cache; the library's DanmakuView uses
	 * the flag for its own cache of rendered danmakus.
	 */
	public void enableDanmakuDrawingCache(boolean enable) {
		setDrawingCacheEnabled(enable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		schedule();
	}

	@Override
	protected void onDetachedFromWindow() {
		mainHandler.removeCallbacks(tick);
		super.onDetachedFromWindow();
	}

	private void schedule() {
		mainHandler.removeCallbacks(tick);
		if (started && !paused) {
			mainHandler.post(tick);
		}
	}

	private static long durationOf(BaseDanmaku d) {
		return d.duration != null && d.duration.value > 0 ? d.duration.value : DanmakuFactory.DEFAULT_DURATION;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		long now = getCurrentTime();
		int width = getWidth();
		int height = getHeight();
		DanmakuGlobalConfig config = DanmakuGlobalConfig.DEFAULT;
		synchronized (items) {
			for (BaseDanmaku d : items) {
				long duration = durationOf(d);
				if (d.text == null || now < d.time || now >= d.time + duration) {
					continue;
				}
				fillPaint.setTextSize(d.textSize);
				float textWidth = fillPaint.measureText(d.text);
				float boxHeight = fillPaint.descent() - fillPaint.ascent() + 2 * d.padding;
				float boxWidth = textWidth + 2 * d.padding;
				Float top = rowTops.get(d);
				if (top == null) {
					if (d.getType() == BaseDanmaku.TYPE_FIX_BOTTOM) {
						if (nextBottomRow + boxHeight > height) {
							nextBottomRow = 0;
						}
						top = height - nextBottomRow - boxHeight;
						nextBottomRow += boxHeight;
					} else {
						if (nextTopRow + boxHeight > height) {
							nextTopRow = 0;
						}
						top = nextTopRow;
						nextTopRow += boxHeight;
					}
					rowTops.put(d, top);
				}
				float progress = (now - d.time) / (float) duration;
				float left;
				if (d.getType() == BaseDanmaku.TYPE_SCROLL_RL) {
					left = width - progress * (width + boxWidth);
				} else if (d.getType() == BaseDanmaku.TYPE_SCROLL_LR) {
					left = -boxWidth + progress * (width + boxWidth);
				} else {
					left = (width - boxWidth) / 2;
				}
				float x = left + d.padding;
				float baseline = top + d.padding - fillPaint.ascent();
				if (config.danmakuStyle == DanmakuGlobalConfig.DANMAKU_STYLE_STROKEN && d.textShadowColor != 0) {
					strokePaint.setTextSize(d.textSize);
					strokePaint.setStrokeWidth(config.styleValue);
					strokePaint.setColor(d.textShadowColor);
					canvas.drawText(d.text, x, baseline, strokePaint);
				}
				fillPaint.setColor(d.textColor);
				canvas.drawText(d.text, x, baseline, fillPaint);
				if (d.borderColor != 0) {
					borderPaint.setColor(d.borderColor);
					canvas.drawRect(left, top, left + boxWidth, top + boxHeight, borderPaint);
				}
			}
		}
	}
}
