// Stand-in for the DanmakuFlameMaster renderer: drawing settings that DanmakuView reads (text style and whether equal
// texts on screen are merged).
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {

	/** Style value for text drawn with an outline (stroke) in the danmaku's textShadowColor. */
	public static final int DANMAKU_STYLE_STROKEN = 2;

	public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

	public int danmakuStyle;
	/** For the stroke style, the stroke width in pixels. */
	public float styleValue;
	public boolean duplicateMergingEnabled;

	public DanmakuGlobalConfig setDanmakuStyle(int style, float value) {
		danmakuStyle = style;
		styleValue = value;
		return this;
	}

	public DanmakuGlobalConfig setDuplicateMergingEnabled(boolean enable) {
		duplicateMergingEnabled = enable;
		return this;
	}
}
