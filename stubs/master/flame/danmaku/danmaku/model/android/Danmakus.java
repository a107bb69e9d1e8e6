// Stand-in for the DanmakuFlameMaster renderer: the danmakus a parser produced, in document order.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus {

	/**
	 * Items are kept in insertion order in this stub, unlike the library's Danmakus, which keeps
	 * them sorted by time.
	 */
	private final List<BaseDanmaku> items = new ArrayList<BaseDanmaku>();

	public void addItem(BaseDanmaku item) {
		items.add(item);
	}

	public List<BaseDanmaku> getItems() {
		return items;
	}
}
