// Stand-in for the DanmakuFlameMaster renderer: one comment (danmaku) with the fields DanmakuView draws it from.
package master.flame.danmaku.danmaku.model;

public class BaseDanmaku {

	public static final int TYPE_SCROLL_RL = 1;
	public static final int TYPE_FIX_BOTTOM = 4;
	public static final int TYPE_FIX_TOP = 5;
	public static final int TYPE_SCROLL_LR = 6;

	/** Time on the view's clock (ms) at which it appears. */
	public long time;
	public String text;
	public int textColor;
	public int textShadowColor;
	public float textSize;
	public int borderColor;
	public int padding;
	public int priority;
	public boolean isLive;
	public Duration duration;

	private final int type;

	/**
	 * Made directly from its type here; the real class is abstract, and its instances come from
	 * DanmakuFactory.
	 */
	public BaseDanmaku(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}
}
