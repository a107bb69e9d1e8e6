// Stand-in for the DanmakuFlameMaster renderer: holds the callback through which DanmakuView reports that it is
// prepared and how far its clock has run.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {

	public interface Callback {
		void prepared();

		void updateTimer(DanmakuTimer timer);
	}
}
