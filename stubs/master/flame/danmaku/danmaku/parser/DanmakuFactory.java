// Stand-in for the DanmakuFlameMaster renderer: makes danmakus of a given type with the default on-screen time.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.Duration;

public class DanmakuFactory {

	/** Default time on screen (ms) of a danmaku. */
	public static final long DEFAULT_DURATION = 4000;

	public static BaseDanmaku createDanmaku(int type) {
		BaseDanmaku danmaku = new BaseDanmaku(type);
		danmaku.setDuration(new Duration(DEFAULT_DURATION));
		return danmaku;
	}
}
