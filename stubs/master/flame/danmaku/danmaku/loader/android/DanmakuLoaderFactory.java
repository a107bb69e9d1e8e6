// Stand-in for the DanmakuFlameMaster renderer: gives the loader for Bilibili-style XML, which reads the whole stream
// and offers its bytes as an InputStream data source.
package master.flame.danmaku.danmaku.loader.android;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.parser.IDataSource;

public class DanmakuLoaderFactory {

	public static final String TAG_BILI = "bili";

	public static ILoader create(String tag) {
		if (TAG_BILI.equalsIgnoreCase(tag)) {
			return new BiliLoader();
		}
		// Any other tag, such as the real factory's acfun, gives null here.
		return null;
	}

	private static class BiliLoader implements ILoader {

		private IDataSource<InputStream> dataSource;

		@Override
		public void load(InputStream stream) throws IllegalDataException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			try {
				int n;
				while ((n = stream.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				stream.close();
			} catch (IOException e) {
				throw new IllegalDataException(e);
			}
			final byte[] bytes = out.toByteArray();
			dataSource = new IDataSource<InputStream>() {
				@Override
				public InputStream data() {
					return new ByteArrayInputStream(bytes);
				}
			};
		}

		@Override
		public IDataSource<?> getDataSource() {
			return dataSource;
		}
	}
}
