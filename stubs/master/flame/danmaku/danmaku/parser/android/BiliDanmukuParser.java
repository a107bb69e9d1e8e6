// Stand-in for the DanmakuFlameMaster renderer: reads Bilibili-style XML (<i><d p="time,type,size,color,...">text</d></i>,
// time in seconds, colour as a decimal RGB number) from the loader's data source into danmakus.
package master.flame.danmaku.danmaku.parser.android;

import android.content.res.Resources;
import android.graphics.Color;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.parser.DanmakuFactory;

public class BiliDanmukuParser extends BaseDanmakuParser {

	@Override
	protected Danmakus parse() {
		final Danmakus result = new Danmakus();
		if (mDataSource == null || !(mDataSource.data() instanceof InputStream)) {
			return result;
		}
		final float density = Resources.getSystem().getDisplayMetrics().density;
		try {
			SAXParserFactory.newInstance().newSAXParser().parse((InputStream) mDataSource.data(), new DefaultHandler() {

				private BaseDanmaku current;
				private StringBuilder text;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					String name = localName == null || localName.length() == 0 ? qName : localName;
					if (!"d".equals(name)) {
						return;
					}
					String p = attributes.getValue("p");
					if (p == null) {
						return;
					}
					String[] values = p.split(",");
					if (values.length < 4) {
						return;
					}
					int type = Integer.parseInt(values[1].trim());
					if (type == 2 || type == 3) {
						type = BaseDanmaku.TYPE_SCROLL_RL;
					}
					// Only the four scroll and fixed types are kept in this stub, so any other
					// type is dropped; the library's BiliDanmukuParser also builds special
					// (positioned) danmakus.
					if (type != BaseDanmaku.TYPE_SCROLL_RL && type != BaseDanmaku.TYPE_SCROLL_LR
							&& type != BaseDanmaku.TYPE_FIX_TOP && type != BaseDanmaku.TYPE_FIX_BOTTOM) {
						return;
					}
					current = DanmakuFactory.createDanmaku(type);
					current.time = (long) (Float.parseFloat(values[0].trim()) * 1000);
					current.textSize = Float.parseFloat(values[2].trim()) * density;
					int color = (int) Long.parseLong(values[3].trim()) | 0xFF000000;
					current.textColor = color;
					// Outline in the opposite brightness so the text stays readable.
					current.textShadowColor = Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 128
							? Color.WHITE : Color.BLACK;
					text = new StringBuilder();
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (current != null) {
						text.append(ch, start, length);
					}
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					if (current != null) {
						current.text = text.toString();
						result.addItem(current);
						current = null;
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
