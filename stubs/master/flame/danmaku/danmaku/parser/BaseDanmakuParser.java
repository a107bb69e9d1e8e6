// Stand-in for the DanmakuFlameMaster renderer: a parser turns its data source into danmakus (once) for DanmakuView.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.android.Danmakus;

public abstract class BaseDanmakuParser {

	protected IDataSource<?> mDataSource;
	private Danmakus mDanmakus;

	public BaseDanmakuParser load(IDataSource<?> source) {
		mDataSource = source;
		return this;
	}

	public Danmakus getDanmakus() {
		if (mDanmakus == null) {
			mDanmakus = parse();
		}
		return mDanmakus;
	}

	protected abstract Danmakus parse();
}
