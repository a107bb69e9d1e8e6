// Stand-in for the DanmakuFlameMaster renderer: reads danmaku input into a data source for a parser.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {

	void load(InputStream stream) throws IllegalDataException;

	IDataSource<?> getDataSource();
}
