// Stand-in for the DanmakuFlameMaster renderer: the clock of a DanmakuView, in milliseconds since it started.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {

	public long currMillisecond;

	/**
	 * Returns the new time here; the real timer returns the interval since the last update.
	 */
	public long update(long curr) {
		currMillisecond = curr;
		return currMillisecond;
	}
}
